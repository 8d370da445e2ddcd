/*
 * Wraps a DataModule that describes a gathering point and turns it into a clickable scene actor.
 * The constructor builds an animated, anchored sprite with this object as its listener. When the
 * sprite is activated, onAction records this point in GameMenuHandler and opens a dialog. Loot
 * entries collected through addLoot are shown in that dialog by buildInfo, alongside the point's
 * output, mastery value and description. The gatherable flag, set by enable and disable, decides
 * whether refresh offers the gather and return buttons or the return button alone.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Vector;

public final class GatherMenu extends Actor
{

  private DataModule target;

  /**
   * Each element is a two-element String array of name and count. It stays null after the
   * no-argument constructor; addLoot and clearLoot check for that, but buildInfo does not.
   */
  private Vector loot;

  /** Whether the point can still be gathered: the dialog then offers the gather button. */
  private boolean gatherable = true;

  public GatherMenu()
  {

  }

  public GatherMenu(DataModule cursor)
  {
    target = cursor;
    loot = new Vector(); // 物品
    // Every attribute lookup reads through target, so target must be assigned before this line.
    Animation gm = (Animation) ModelCache.INSTANCE.getModel(getStringAttr("amt"));
    sprite = new SceneView(target.getName(), new Animation(gm,
        false));
    sprite.setListener(this);
    sprite.setAnchor(0, -1);
    // The label colour depends on the skill attribute; any other skill value leaves the sprite
    // without a label.
    if ("采药".equals(getStringAttr("skil")))
    {
      sprite.setLabel(target.getName(), 0xff99ff, 0x0);
      return;
    }
    if ("采矿".equals(getStringAttr("skil")))
    {
      sprite.setLabel(target.getName(), 0xffcc00, 0x0);
      return;
    }
  }

  public final Object onAction(int type, Object method)
  {
    // Records this point as the current gather target before the dialog opens.
    GameMenuHandler.currentGather = this;
    showGatherMenu();
    return null;
  }

  public final int getLevel()
  {
    return target.getId();
  }

  public final String getName()
  {
    return target.getName();
  }

  public final String getStringAttr(String name)
  {
    return target.getString2(name);
  }

  public final int getIntAttr(String name)
  {
    return target.getInt2(name);
  }

  public final void addLoot(String name, int num)
  {
    String s[] = new String[2];
    s[0] = name;
    // For example, addLoot("x", 3) stores {"x", "3"}.
    s[1] = String.valueOf(num);
    if (loot != null)
      loot.addElement(s);
  }

  public final void clearLoot()
  {
    if (loot != null)
      loot.removeAllElements();
  }

  public final void enable()
  {
    gatherable = true;
  }

  public final void disable()
  {
    gatherable = false;
  }

  /** Shows the dialog again with the loot so far. */
  public final void refresh()
  {
    if (gatherable)
      showGatherMenu();
    else
      showReturnMenu();
  }

  public final void showGatherMenu()
  {
    // Labels and action ids are parallel arrays: the first label pairs with "colt" and the second
    // with "close".
    String acts[] = { "colt", "close" };
    MainMIDlet.buildDialog(buildInfo(), new String[]
    { "\u91c7\u96c6", "\u8fd4\u56de" }, acts);
  }

  public final void showReturnMenu()
  {
    String acts[] = { "close" };
    MainMIDlet.buildDialog(buildInfo(), new String[]
    { "\u8fd4\u56de" }, acts);
  }

  private String buildInfo()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(target.getName()).append("<br/>");
    sb.append(target.getAttr("oput", "name")).append(":").append(
        target.getString2("oput")).append("<br/>");
    sb.append(target.getAttr("mstr", "name")).append(":").append(
        target.getInt2("mstr")).append("<br/>");
    // The loot header appears only when at least one entry exists.
    if (loot.size() > 0)
    {
      sb.append("\u5f97\u5230\u7269\u54c1:").append("<br/>");
    }
    for (int i = 0; i < loot.size(); i++)
    {
      String s[] = (String[]) loot.elementAt(i);
      sb.append(s[0]).append(":").append(s[1]).append("<br/>");
    }
    sb.append(target.getString2("desc"));
    return sb.toString();
  }

}
