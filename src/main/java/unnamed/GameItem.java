/*
 * Builds the display data for one game entry whose category is "equp", "prop", "skil", "stone",
 * "lvsk" or "fmla". lookupValue turns raw keys into icons, background marks and names resolved
 * through ChannelType tables. getLabel (full text) and getSubtitle (short text) first check the
 * empty flag, then branch on isTypeOf, and assemble markup with <br/> breaks and colored span
 * tags. They reuse lookupValue and helpers such as wrapColorSpan, formatAttribute and
 * buildDescText. The equipment label compares against PlayerScreen.current, so that must be set
 * first. Unbound attributes are scaled by the "bindv" percentage from MainMIDlet.gameProps.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.IOException;
import java.io.InputStream;

/**
 * 道具类
 */
public final class GameItem extends DataModule {
    public String title;

    /**
     * Starts from a cleared record; ItemSlot.getItem hands out such instances as an empty
     * placeholder when no real item can be found.
     */
    public GameItem() {
        this.clear();
    }

    public GameItem(InputStream in, StringTable table) throws IOException {
        super(in, table);
    }

    /**
     * 引用效果属性列表
     */
    public final RecordList getEffects() {
        // The cast requires the "efcts" sub-module to be a TableReader; its rows are the effect
        // records that describe() later prints one per line.
        TableReader rs = (TableReader) getModule("efcts");
        return rs.getRows();
    }

    /**
     * 重写属性访问方法
     */
    public final Object lookupValue(String key) {
        // The empty-record checks come first, so an empty item still gets an icon and the plain
        // "itbg" mark and never reaches the colour or wear logic below.
        if ("icon".equals(key) && this.empty) {
            return ModelCache.INSTANCE.loadAndCache(getString2("icon") + ".cpng");

        } else if ("_bg".equals(key) && this.empty) {
            return "itbg";
        } else if ("_bg".equals(key)) {
            String mark = getString2("color");

            // Wear overrides colour for equipment: when wearcur is not -1 and is at most a tenth
            // of wearmax (integer division), the mark is "itbgr". Example: wearmax 250 gives a
            // limit of 25, so wearcur 25 yields "itbgr" and wearcur 26 falls through to the colour
            // marks.
            if (isTypeOf("equp") && getInt2("wearcur") != -1 && getInt2("wearcur") <= getInt2("wearmax") / 10) {
                mark = "itbgr";
            } else if ("orage".equals(mark)) {
                mark = "itbgo";
            } else if ("purpl".equals(mark)) {
                mark = "itbgp";
            } else if ("blue".equals(mark)) {
                mark = "itbgb";
            } else if ("green".equals(mark)) {
                mark = "itbgg";
            } else {
                mark = "itbg";
            }
            return mark;

        } else if ("icon".equals(key) && (isTypeOf("equp") || isTypeOf("prop") || isTypeOf("skil") || isTypeOf("stone") || isTypeOf("fmla"))) {
            return ModelCache.INSTANCE.loadAndCache(getString2("icon") + ".cpng");

        } else if ("icon2".equals(key)) {
            // Unlike "icon", this goes through getModel(...).getImage(), and a missing or empty
            // "icon2" gives null instead of an image.
            String icon2 = getString2("icon2");
            if (icon2 == null || "".equals(icon2)) {
                return null;
            }
            return ModelCache.INSTANCE.getModel(icon2 + ".cpng").getImage();

        } else if ("color".equals(key) && (isTypeOf("equp") || isTypeOf("stone") || isTypeOf("prop"))) {
            // The "value" attribute of the colour code becomes the span colour in getLabel and
            // getSubtitle; other categories fall through to the parent lookup for "color".
            return ChannelType.equipType.getAttr(getString2("color"), "value");

        } else if ("work".equals(key)) {
            // "work" holds '|'-separated codes, turned by joinNames into a comma-separated list of
            // globalType names.
            String work = getString2(key); //查询职业
            return joinNames(work, ChannelType.globalType);
        } else if ("attr".equals(key)) {
            String value = getString2(key);
            // A "wear" attribute resolves to "", which makes the stone text skip its "提升" line.
            if ("wear".equals(value)) {
                return "";
            }
            value = ChannelType.globalType.getAttr(getString2(key), "name");
            return value;

        } else if ("bdtp".equals(key) || "apos".equals(key)) {
            return ChannelType.equipType.getAttr(getString2(key), "name");

        } else if ("type".equals(key)) {
            // Each category resolves "type" against its own table; a category not listed here gets
            // "".
            if (isTypeOf("equp")) { //查询武器类型
                return ChannelType.equipType.getAttr(getString2("type"), "name");

            } else if (isTypeOf("prop")) { //查询道具类型
                return ChannelType.popType.getAttr(getString2("type"), "name");

            } else if (isTypeOf("skil")) { //查询技能类型
                return ChannelType.skillType.getAttr(getString2("type"), "name");
            }
            return "";

        } else if ("useob".equals(key)) {
            if (isTypeOf("prop")) { //查询道具用途
                return ChannelType.itemType.getAttr(getString2("useob"), "name");

            } else if (isTypeOf("skil")) { //查询技能用途
                return ChannelType.skillType.getAttr(getString2("useob"), "name");
            }
            return "";

        } else if ("sys".equals(key) && isTypeOf("skil")) {
            // "pslat" resolves to ""; getLabel also skips the workc and wepnc lines for that
            // value.
            String val = getString2(key);
            if ("pslat".equals(val)) {
                return "";
            }
            return ChannelType.skillType.getAttr(val, "name");

        } else if ("bound".equals(key) && isTypeOf("skil")) {
            return ChannelType.skillType.getAttr(getString2(key), "name");

        } else if ("workc".equals(key)) { //查询技能限定职业
            String job = getString2(key);
            return joinNames(job, ChannelType.skillType);

        } else if ("wepnc".equals(key)) { //查询技能限定武器
            String job = getString2(key);
            return joinNames(job, ChannelType.equipType);

        } else if ("stoat".equals(key)) {
            String lvl = getString2(key);
            lvl = ChannelType.globalType.getAttr(lvl, "name");
            return lvl;

        } else if ("matls".equals(key)) {
            // Returns the material rows; buildNumberedNames casts every node in them to GameItem.
            TableReader rs = (TableReader) getModule("matls");
            return rs.getRows();
        } else {
            return super.lookupValue(key);
        }
    }

    /**
     * 获取某个通道中的所有名字，并用“,”连接
     */
    private static String joinNames(String job, ChannelType channel) {
        // An empty code string yields "". Otherwise each '|'-separated code is replaced by its
        // "name" in the channel, and a code with no name is kept as it is, with commas in between.
        // Example: "a|b" where only "a" has the name "Sword" gives "Sword,b".
        if ("".equals(job)) {
            return "";
        }
        String[] list = StringUtil.split(job, '|');
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < list.length; i++) {

            String vs = channel.getAttr(list[i], "name");
            if (vs == null) {
                buf.append(list[i]);
            } else {
                buf.append(channel.getAttr(list[i], "name"));
            }

            if (i != list.length - 1) {
                buf.append(",");
            }
        }
        return buf.toString();
    }

    /**
     * 刷新图标属性
     */
    public final void refresh() {
        // Fires the two keys whose values lookupValue derives from other fields (icon file, colour
        // and wear), so they are re-read after those fields change.
        fireProperty("icon");
        fireProperty("_bg");
    }

    /**
     * 取得道具标签文本
     */
    public final String getLabel() {
        // Empty items give "". A non-empty item whose category is not handled below also ends with
        // "", because nothing is appended.
        if (this.empty) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        if (isTypeOf("equp")) {

            // The name is coloured with the colour code's "value" and gets the code's "color2" as
            // the second span colour.
            buf.append(wrapColorSpan(getString2("name"), (String) lookupValue("color"), ChannelType.equipType.getAttr(getString2("color"), "color2"))).append("<br/>");

            buf.append(lookupValue("type")).append("<br/>");
            buf.append(lookupValue("apos") == null ? "" : (String) lookupValue("apos")).append("<br/>");

            buf.append(isBound() ? "已绑定" : "未绑定").append("<br/>");

            //职业
            String work = (String) lookupValue("work"); //查询职业
            // The job list is red (ff0000) unless it is "全部职业" or contains the player's job as a
            // substring; otherwise it is green (04a004).
            if (!"".equals(work)) {
                String owner = (String) PlayerScreen.current.lookupValue("job"); //查询职业
                String var = !"全部职业".equals(work) && work.indexOf(owner) == -1 ? "ff0000" : "04a004";
                work = wrapColorSpan(work, var, null);
                buf.append(getAttr("work", "name")).append(":").append(work).append("<br/>");
            }

            //等级
            String reqlv = getString2("grade");
            // "grade" must parse as an integer or NumberFormatException is thrown. Example: item
            // grade 30 against player grade 25 is shown red, and grade 25 or lower is shown green.
            int reqlv2 = Integer.parseInt(reqlv);
            if (reqlv2 > PlayerScreen.current.getInt("grade")) {
                reqlv = wrapColorSpan(getString2("grade"), "ff0000", null);
            } else {
                reqlv = wrapColorSpan(getString2("grade"), "04a004", null);
            }
            buf.append(getAttr("grade", "name")).append(":").append(reqlv).append("<br/>");

            //耐久度
            if (getInt2("wearcur") != -1) {
                String var = getInt2("wearcur") + "/" + getInt2("wearmax");
                buf.append(getAttr("wearcur", "name")).append(":").append(wrapColorSpan(var, "04a004", null)).append("<br/>");
            }

            //镶嵌值
            String stmax = ChannelType.equipType.getAttr(getString2("type"), "mstone");
            int stmax2 = Integer.parseInt(stmax);
            if (stmax2 > 0) {
                String stmin = wrapColorSpan(getByte("stonm") + "/" + stmax, "04a004", null);
                buf.append(getAttr("stonm", "name")).append(":").append(stmin).append("<br/>");
            }
            String level = (String) lookupValue("stoat");
            if (level != null) {
                level = wrapColorSpan(level, "04a004", null);
                buf.append(getAttr("stoat", "name")).append(":").append(level).append("<br/>");
            }

            //物理攻击
            Object matt = findNonZero("maatt");
            if (matt != null) {
                buf.append(getAttr("miatt", "name")).append(":");
                String var = getInt2("miatt") + "-" + getInt2("maatt");
                buf.append(wrapColorSpan(var, "04a004", null)).append("<br/>");
            }

            // The "/(绑定后属性)" suffix marks the "scaled/(raw)" format that formatAttribute uses for
            // unbound items.
            buf.append("属性");
            if (!isBound()) {
                buf.append("/(绑定后属性)");
            }
            buf.append("<br/>");
            // Each formatAttribute call returns "" for a zero value, so only non-zero attributes
            // get a line.
            buf.append(formatAttribute("strth")); //力量
            buf.append(formatAttribute("agil")); //敏捷
            buf.append(formatAttribute("habit"));
            buf.append(formatAttribute("gest"));
            buf.append(formatAttribute("luck")); //幸运
            buf.append(formatAttribute("maxhp")); //生命值上限
            buf.append(formatAttribute("maxmp")); //法术值上限
            buf.append(formatAttribute("def")); //防御值
            buf.append(formatAttribute("fastn")); //速度
            buf.append(formatAttribute("power"));

            buf.append(formatAttribute("rblow"));
            buf.append(formatAttribute("atpow")); //攻击力
            buf.append(formatAttribute("dodge")); //闪避

            buf.append(buildDescText());

            //附加属性
            RecordList rs = getEffects();
            if (rs.size() > 0) {
                buf.append(describe(rs));
            }

        } else if (isTypeOf("prop")) {

            buf.append(getString2("name")).append("<br/>");
            buf.append(getAttr("grade", "name")).append(":").append(getInt2("grade")).append("级").append("<br/>");
            buf.append(getAttr("type", "name")).append(":").append(lookupValue("type")).append("<br/>");
            buf.append(isAttributeZero("cntra") ? "已绑定" : "未绑定").append("<br/>");
            buf.append("一组数量").append(":").append(getInt2("numax")).append("个").append("<br/>");

            //是否在战斗中使用
            if (!isAttributeZero("cnubt")) {
                buf.append("可在战斗中使用").append("<br/>");
            }

            buf.append(buildDescText());

            //附加属性
            RecordList rs = getEffects();
            if (rs.size() > 0) {
                buf.append(describe(rs));
            }

        } else if (isTypeOf("skil")) {

            buf.append(getString2("name")).append(",").append("等级").append(":").append(getInt2("lever")).append("<br/>");
            // The grade line is omitted when grade is 0.
            if (getInt2("grade") != 0) {
                buf.append(getAttr("grade", "name")).append(":").append(getInt2("grade")).append("<br/>");
            }

            // Type "bdjn" is labelled passive and shows nothing more; any other type is labelled
            // active and adds cost, target and restriction lines.
            if ("bdjn".equals(getString2("type"))) {
                buf.append("被动技能").append("<br/>");
            } else {
                buf.append("主动技能").append("<br/>");
                // The cost is compared as text, so a cost of 0 produces no line.
                String mpuse = getInt2("mpuse") + "";
                if (!"0".equals(mpuse)) {
                    buf.append(getAttr("mpuse", "name")).append(":").append(mpuse).append("<br/>");
                }
                buf.append(getAttr("bound", "name")).append(":").append(lookupValue("bound")).append("<br/>");
                // Job and weapon restriction lines are skipped for sys "pslat", and each is also
                // skipped when it resolves to "".
                if (!"pslat".equals(getString2("sys"))) {
                    String word = (String) lookupValue("workc");
                    if (!"".equals(word)) {
                        buf.append(getAttr("workc", "name")).append(":").append(word).append("<br/>");
                    }
                    word = (String) lookupValue("wepnc");

                    if (!"".equals(word)) {
                        buf.append(getAttr("wepnc", "name")).append(":").append(word).append("<br/>");
                    }
                }
            }
            buf.append(buildDescText());

            //附加属性
            RecordList rs = getEffects();
            if (rs.size() > 0) {
                buf.append(describe(rs));
            }

        } else if (isTypeOf("stone")) {

            buf.append(wrapColorSpan(getString2("name"), (String) lookupValue("color"), ChannelType.equipType.getAttr(getString2("color"), "color2"))).append("<br/>");

            buf.append(isAttributeZero("cntra") ? "已绑定" : "未绑定").append("<br/>");
            buf.append(getAttr("grade", "name")).append(":").append(getInt2("grade")).append("<br/>");

            // "attr" resolves to "" for "wear", which suppresses the raise line below.
            String attrname = (String) lookupValue("attr");
            if (!"".equals(attrname)) {
                buf.append("提升").append(attrname).append(":").append(getShort("attrv")).append("<br/>");
            }
            buf.append(buildDescText());

        } else if (isTypeOf("lvsk")) {
            // "lvsk" entries use only the shared skill text, with no description or effects.
            buf.append(buildSkillText());

        } else if (isTypeOf("fmla")) {
            buf.append(getString2("name")).append("<br/>"); //名称
            buf.append(getAttr("rlev", "name")).append(":").append(getInt2("rlev")).append("<br/>");
            buf.append(getAttr("llev", "name")).append(":").append(getInt2("llev")).append("<br/>");
            buf.append(getAttr("mnum", "name")).append(":").append(getInt2("mnum")).append("<br/>");
            buf.append(buildDescText());

            //需要材料列表
            RecordList rs = (RecordList) lookupValue("matls");
            if (rs.size() > 0) {
                buf.append(buildNumberedNames(rs));
            }
        }
        return buf.toString();
    }

    /**
     * 取得道具简要文本
     */
    public final String getSubtitle() {
        // Short form of getLabel: equipment delegates to buildEquipText, and the other categories
        // print fewer lines, without player comparisons or effects.
        if (this.empty) {
            return "";
        }
        if (isTypeOf("equp")) {
            return buildEquipText();

        } else if (isTypeOf("prop")) {

            StringBuffer buf = new StringBuffer();
            buf.append(getString2("name")).append("<br/>");
            buf.append(getAttr("grade", "name")).append(":").append(getInt2("grade")).append("级").append("<br/>");
            buf.append(buildDescText()).append("<br/>");

            return buf.toString();

        } else if (isTypeOf("skil")) {

            StringBuffer buf = new StringBuffer();

            if ("bdjn".equals(getString2("type"))) {
                buf.append("被动技能").append("<br/>");
            } else {
                buf.append("主动技能").append("<br/>");
                String mpuse = getInt2("mpuse") + "";
                if (!"0".equals(mpuse)) {
                    buf.append(getAttr("mpuse", "name")).append(":").append(mpuse).append("<br/>");
                }
                buf.append(getAttr("bound", "name")).append(":").append(lookupValue("bound")).append("<br/>");

                // The cooldown line appears only in this short form and only when "usecd" is
                // non-zero.
                int usecd = getInt2("usecd");
                if (usecd != 0) {
                    buf.append("冷却时间:").append(usecd).append("<br/>");
                }
            }
            return buf.toString();

        } else if (isTypeOf("stone")) {

            StringBuffer buf = new StringBuffer();

            buf.append(wrapColorSpan(getString2("name"), (String) lookupValue("color"), ChannelType.equipType.getAttr(getString2("color"), "color2"))).append("<br/>");
            buf.append(getAttr("grade", "name")).append(":").append(getInt2("grade")).append("<br/>");

            String attrname = (String) lookupValue("attr");
            if (!"".equals(attrname)) {
                buf.append("提升").append(attrname).append(":").append(getShort("attrv")).append("<br/>");
            }
            return buf.toString();

        } else if (isTypeOf("lvsk")) {

            return buildSkillText();

        } else if (isTypeOf("fmla")) {

            StringBuffer buf = new StringBuffer();
            buf.append(getString2("name")).append("<br/>"); //名称
            buf.append(getAttr("rlev", "name")).append(":").append(getInt2("rlev")).append("<br/>");
            buf.append(getAttr("llev", "name")).append(":").append(getInt2("llev")).append("<br/>");
            buf.append(getAttr("mnum", "name")).append(":").append(getInt2("mnum")).append("<br/>");

            return buf.toString();
        }
        // Any unhandled category yields "".
        return "";
    }


    /**
     * 取得绑定状态
     */
    public final boolean isBound() {
        // Only a "bind" byte of exactly 1 counts as bound; 0 or any other value is unbound.
        if (1 == getByte("bind")) {
            return true;
        }
        return false;
    }

    /**
     * 构造装备文本
     */
    public final String buildEquipText() {
        // Grade and job are always shown in "0054ff", with no check against the player, so this
        // text does not read PlayerScreen.current.
        StringBuffer buf = new StringBuffer();
        buf.append(wrapColorSpan(getString2("name"), (String) lookupValue("color"), ChannelType.equipType.getAttr(getString2("color"), "color2"))).append("<br/>");

        //等级
        String reqlv = wrapColorSpan(getString2("grade"), "0054ff", null);
        buf.append(getAttr("grade", "name")).append(":").append(reqlv).append("<br/>");

        //职业
        String work = (String) lookupValue("work"); //查询职业
        if (!"".equals(work)) {
            work = wrapColorSpan(work, "0054ff", null);
            buf.append(getAttr("work", "name")).append(":").append(work).append("<br/>");
        }
        return buf.toString();
    }


    /**
     * 构造单条属性文本，未绑定时按比例显示
     */
    private String formatAttribute(String key) {
        // Zero values produce "". A bound item shows the raw value; an unbound one shows bindv
        // percent of it, truncated, before the raw value. Example: bindv "80" and value 50 give
        // 80*50/100 = 40, shown as "40/(50)"; value 3 gives 240/100 = 2.
        Object value = findNonZero(key);
        if (value == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        buf.append(getAttr(key, "name")).append(":");
        String text = null;

        if (isBound()) {
            text = wrapColorSpan((String) value, "04a004", null);
        } else {
            // "bindv" must be numeric or parseInt throws NumberFormatException.
            String var = MainMIDlet.gameProps.getString("bindv");
            int num = Integer.parseInt(var);
            int num1 = Integer.parseInt(value.toString());
            int alter = num * num1 / 100;
            text = wrapColorSpan(alter + "/(" + value + ")", "04a004", null);
        }
        buf.append(text).append("<br/>");

        return buf.toString();
    }

    /**
     * 判断属性是否为0
     */
    public final boolean isAttributeZero(String key) {
        // Compares the byte read for the key with 0 only.
        if (0 == getByte(key)) {
            return true;
        }
        return false;
    }

    /**
     * 构造技能文本
     */
    private String buildSkillText() {
        StringBuffer buf = new StringBuffer();
        String uprop = getString2("uprop");


        buf.append(getString2("name")).append("<br/>"); //名称
        // The "uprop" line is written only when the value is non-null and non-empty; the adept and
        // lname lines are always written.
        if (uprop != null && !"".equals(uprop)) {
            buf.append(getAttr("uprop", "name")).append(":").append(getString2("uprop")).append("<br/>");
        }
        buf.append(getAttr("adept", "name")).append(":").append(getInt2("adept")).append("<br/>");
        buf.append(getAttr("lname", "name")).append(":").append(getString2("lname")).append("<br/>");
        return buf.toString();
    }

    /**
     * 查找不是零的内容
     */
    private Object findNonZero(String key) {
        // Returns the value as decimal text, or null for 0, so callers can test and print it in
        // one step; formatAttribute depends on it being a String.
        int var = getInt2(key);
        if (var == 0) {
            return null;
        }
        return var + "";
    }

    /**
     * 按要求生成带颜色的span标签文本
     */
    public static String wrapColorSpan(String text, String color, String color2) {
        // Example: ("Axe", "ff0000", null) gives <span style="color:#ff0000">Axe</span>. A
        // non-null color2 adds a second declaration before the closing quote.
        StringBuffer buf = new StringBuffer();
        buf.append("<span style=\"color:#").append(color);
        if (color2 != null) {
            buf.append(";").append("border-sizscolor:#").append(color2);
        }
        buf.append("\">").append(text).append("</span>");
        return buf.toString();
    }

    /**
     * 将记录集拼接成文本
     */
    public final String describe(RecordList rs) {
        StringBuffer buf = new StringBuffer();

        // Walks the linked nodes from getFirst; every node must be an EffectEntry, and each
        // contributes its "desc" as one line.
        for (Node node = rs.getFirst(); node != null; node = node.getNext()) {
            EffectEntry effect = (EffectEntry) node;
            buf.append(effect.getString2("desc")).append("<br/>");
        }
        return buf.toString();
    }

    /**
     * 将名称连接起来
     */
    private static String buildNumberedNames(RecordList rs) {
        StringBuffer buf = new StringBuffer();

        // Each node must be a GameItem. Example: a material named "Iron" needing 3 gives
        // "Iron:3<br/>".
        for (Node node = rs.getFirst(); node != null; node = node.getNext()) {
            GameItem item = (GameItem) node;
            buf.append(item.getString2("name"))
                    .append(":").append(item.getInt2("mnum")).append("<br/>");
        }
        return buf.toString();
    }

    /**
     * 获取描述并拼成文本
     */
    private String buildDescText() {
        StringBuffer buf = new StringBuffer();
        // An empty description adds nothing, so no blank line is left in the text.
        String desc = getString2("desc");
        if (!"".equals(desc)) {
            buf.append(desc).append("<br/>");
        }
        return buf.toString();
    }
}
