/*
 * Holds a task's data and computes display properties in lookupValue. "dsts", "awds" and "flys"
 * return row lists read from child TableReader modules and cache them in fields. The other keys
 * build HTML-like text for the name, goals, fixed and item awards, and fly links. Goal text, fly
 * text and countSelected use a cached list only if it is already set, while fixa, paym and
 * buildAwardList re-read awards on each call. Each award row's "awsty" value splits plain awards
 * ("award") from selectable ones ("sel").
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class TaskInfo
  extends DataModule
{
  /**
   * These lists stay null until the matching key is looked up.
   */
  private RecordList dstList;
  private RecordList awardList;
  private RecordList flyList;
  
  public TaskInfo() {
    clear();
  }
  
  public TaskInfo(InputStream inputstream, StringTable stringtable)
    throws IOException {
    super(inputstream, stringtable);
  }
  
  
  public final Object lookupValue(String propName) {
  	// "cycle" and "ttalk" return null instead of falling through to the superclass.
  	if ("cycle".equals(propName)) return null;
  	// The stored state code is turned into a display name through the task type channel.
  	if ("state".equals(propName)) return ((ChannelType) ChannelType.taskType).getAttr(
				getString2(propName), "name");
  	if ("dsts".equals(propName)) {
  		return dstList = ((TableReader) getModule("dsts")).getRows();
  	}
  	if ("awds".equals(propName)) {
  		awardList = ((TableReader) getModule("awds")).getRows();
    	return awardList;
    }
    if ("flys".equals(propName)) {
    	return flyList = ((TableReader) getModule("flys")).getRows();
    }
    if ("mesn".equals(propName)) {// 任务名称
      // With label L and name N this yields "L:N<br/>".
      return new StringBuffer().append(this.getAttr("name", "name")).append(":").append(this.getString2("name")).append("<br/>").toString();
    }
    if ("mesd".equals(propName)) {
      return buildDstsText();
    }
    if ("fixa".equals(propName)) {
      StringBuffer stringbuffer;
      (stringbuffer = new StringBuffer())
      	.append(this.buildFixedAwardText());
      awardList = ((RecordList) lookupValue("awds"));
      RecordList reclist;
      // The selectable block, with its header line, is added only when some row is marked "sel".
      if ((reclist = awardList).size() > 0) {
        stringbuffer.append(buildAwardText(reclist, "award"));
        String s;
        if (!(s = buildAwardText(reclist, "sel")).equals("")) {
          stringbuffer.append("\u4ee5\u4e0b\u5956\u52b1\u60a8\u53ef\u4ee5\u4efb\u9009\u4e00\u79cd").append("<br/>");
          stringbuffer.append(s);
        }
      }
      
      return stringbuffer.toString();
    }
    
   if ("ttalk".equals(propName)) {
        return null;
    }

    // Same as "fixa" but without the selectable awards.
    if ("paym".equals(propName)) { 
      StringBuffer buf;
      (buf = new StringBuffer())
      	.append(this.buildFixedAwardText());
      awardList = (RecordList) this.lookupValue("awds");
      RecordList awards;
      if ((awards = awardList).size() > 0) {
        buf.append(buildAwardText(awards, "award"));
      }
      return buf.toString();
    }
    if ("iawds".equals(propName)) {
      RecordList selectable;
      selectable = buildAwardList();
      // Selectable rows are wrapped as DataProviders for iteration.
      return selectable.iterate((Evaluator)null);
    }
    if ("radm".equals(propName)) {
    	// Returns the TASK_SELECT text only when some award is selectable, otherwise an empty
    	// string.
    	if (countSelected() > 0) {
    		return Game.getString("TASK_SELECT");
    	}
      return "";
    }
    if ("tfly".equals(propName)) {
      return buildFlyText();
    }
    return super.lookupValue(propName);
  }
  
  /**
   * 有可选奖励时返回 1,否则返回 0
   */
  public final int countSelected(){
  	if (awardList == null)
  		awardList = (RecordList) this.lookupValue("awds");
  	RecordList arr = awardList;
       int found =0;
        for (Node node = arr.getFirst(); node != null; node = node.getNext()) {
          DataModule dm;
          if ("sel".equals((dm = (DataModule) node).getString2(
          					"awsty"))) {
          found++;
           // Stops at the first match, so the result is only ever 0 or 1.
           break;
          }
        }
    return found;
  }
  
  
  /**
   * 构建选项奖励列表
   */
  private RecordList buildAwardList() {
    RecordList result = new RecordList();
    awardList = (RecordList) this.lookupValue("awds");
    RecordList arr = awardList;
    int j = 0; 
    // j counts every row, not just selectable ones, so "value" is the index in the full award
    // list; rows award, sel, sel give values "1" and "2".
    for (Node node = arr.getFirst(); node != null; node = node.getNext(), j++) {
      DataModule dm;
      if ("sel".equals((dm = (DataModule) node).getString2(
      					"awsty"))) {
        DataProvider pro = new DataProvider();
        pro.setValue("name", dm.getName());
        pro.setInt("num", dm.getInt2("num"));
        String icon = (String) dm.lookupValue("icon");
        // An empty icon value means no picture is set.
        if (!"".equals(icon))
          pro.setValue("pic", new StringBuffer().append(icon).append(".cpng")
          							.toString());
        // Encodes "id,type,awid"; for example id 5, type t and awid 9 give "5,t,9".
        pro.setValue("act", new StringBuffer().append(dm.getInt2("id"))
          										.append(",").append(
          				dm.getString2("type")).append(",").append(
          				dm.getInt2("awid")).toString());
        pro.setValue("value", new StringBuffer().append(j).append("").toString());
        result.add(pro);
      }
    }
    return result;
  }
  
  /**
   * 构建任务目标
   */
  private String buildDstsText() {
    StringBuffer sb = new StringBuffer();
    if (dstList == null){
   	 dstList = (RecordList) this.lookupValue("dsts");
    }
    RecordList dsts =dstList;
    int count ;
    // The section appears only when goals exist. Each goal shows done and required counts, for
    // example "name:2/5".
    if ((count = dsts.size()) > 0) {
      sb.append("<br/>").append(this.getAttr("dsts", "name")).append(":").append(
          "<br/>");
      for (int k = 0; k < count; k++) {
        DataModule dst = (DataModule) dsts.get(k);
        sb.append("\u3000\u3000").append(dst.getName()).append(
            ":").append(dst.getInt2("fnum")).append("/").append(
            dst.getInt2("num"));
        // k <= count - 1 holds for every k in the loop, so each goal line ends with a break.
        if (k <= count - 1)
          sb.append("<br/>");
      }
    }
    return sb.toString();
  }
  
  /**
   * 构建固定奖励
   */
  private String buildFixedAwardText() {
    StringBuffer sb ;
    (sb = new StringBuffer()).append("<br/>").append(
    		this.getAttr("awds", "name")).append("<br/>").append(
        "\u56fa\u5b9a\u5956\u52b1:").append("<br/>");
    int exp ;
    // Zero amounts are left out.
    if ((exp = this.getInt2("exp")) != 0) {
      sb.append("　　").append(this.getAttr("exp", "name")).append(":")
      	.append(exp).append("<br/>");
    }
    int money;
    if ((money = this.getInt2("money")) != 0) {
      sb.append("　　").append(this.getAttr("money", "name")).append(":")
        	.append(money).append("<br/>");
    }
    return sb.toString();
  }
  
  /**
   * 构建奖励物品相应的文字描述
   */
  private static String buildAwardText(RecordList arr, String prop) {
    StringBuffer sb = new StringBuffer();
    for (Node node = arr.getFirst(); node != null; node = node.getNext()) {
      DataModule dm;
      if (prop.equals((dm = (DataModule) node).getString2(
          "awsty"))) {
        sb.append("　　");
        String s = dm.getString2("icon");
        // Rows with an icon get an image and a chos(id,type) link around the name; the closing tag
        // is added only when the link was opened.
        if (!"".equals(s))
          sb.append("<img src=\"").append(s).append(".cpng").append("\"/>")
          	.append("<a href=\"").append("chos(")
          	.append(dm.getInt2("id")).append(",")
          	.append(dm.getString2("type")).append(")")
          	.append("\">");// <a href="">
        sb.append(dm.getString2("name")).append("".equals(s) ? "" : "</a>")
        	.append(":").append(dm.getInt2("num")).append("<br/>");
      }
    }
    return sb.toString();
  }
  
  /**
   * 构建飞行描述
   */
  private String buildFlyText() {
    StringBuffer sb = new StringBuffer();
    // Reuses the cached list; later lookups of "flys" replace it.
    if (flyList == null) {
    	flyList = (RecordList) this.lookupValue("flys");
    }
    int count; //飞行点数量
    if ((count = flyList.size()) > 0) {
      sb.append("<br/>").append("\u4efb\u52a1\u98de\u884c\u70b9:").append(
          "<br/>");
      for (int k = 0; k < count; k++) {
        DataModule fl = (DataModule) flyList.get(k);
        sb.append(fl.getString2("name"));
        //飞行点链接
        sb.append("<a href=\"").append("fls(")
        												.append(
            fl.getInt2("id")).append(","
            							).append(
            fl.getInt2("mapx")).append(",")
            .append(fl.getInt2("mapy")).append(")")
            .append("\">").append(
            fl.getString2("mapn")).append("(").append(
            fl.getInt2("mapx")).append(",").append(
            fl.getInt2("mapy")).append(")").append("</a>").append("<br/>");
        
      }
      // The hint footer follows the list only when fly points exist.
      sb.append("<span style=\"color:#").append("a0ff00").append(
          "\">").append(Game.getString("TASK_INFO_DES")).append("</span>").append(
          "<br/>");
    }
    return sb.toString();
  }
}
