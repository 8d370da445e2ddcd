/*
 * Represents one queued script command. create maps an action name to its index in actionNames,
 * and that index doubles as the type code that perform switches on. Some kinds continue the owning
 * runner at once with runNext. Others leave continuation to a later event: a movement task, a
 * dialog action, or nothing at all.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Vector;

public final class ScriptAction
{
  /**
   * The order must match the byte constants, because the index is both the type and the toString
   * result.
   */
  private static final String actionNames[] = { "opts", "print", "show",
      "msg", "cmove", "showui", "tacce" }; // 动作

  private static final byte AOTPS = 0x0;

  private static final byte APRINT = 0x1;

  private static final byte ASHOW = 0x2;

  private static final byte AMSG = 0x3;

  private static final byte MOVE = 0x4;

  private static final byte UI = 0x5;

  private static final byte ACCEPT = 0x6;

  private ScriptRunner owner;

  private byte type = -1;

  private Vector args; // 参数

  private ScriptAction(ScriptRunner own, byte tp, Vector ag)
  {
    owner = own;
    this.type = tp;
    args = ag;
  }

  public static ScriptAction create(ScriptRunner sruner, String act,
      Vector ag)
  {
    // Unknown names yield null, and ScriptRunner then drops the call.
    for (int i = actionNames.length; --i >= 0;)
    {
      if (actionNames[i].equals(act))
      {
        return new ScriptAction(sruner, (byte) i, ag);
      }
    }
    return null;
  }

  public final void perform()
  {
    switch (type)
    {
    // Does nothing and does not call runNext, so the queue does not advance from here.
    case AOTPS:
      break;
    case MOVE: // 客户端
      GameBoard sc;
      (sc = MapScreen.getBoard()).moveToTile( Integer
          .parseInt(args.elementAt(0).toString()), Integer 
          .parseInt(args.elementAt(1).toString()));
      TaskScheduler.main.schedule(owner, 100);
      break;
    case APRINT:
      System.out.println(args.elementAt(0));
      owner.runNext();
      break;
    case ASHOW: // 客户端:展示提示信息
      Game.getInstance().handle(args.elementAt(0), new Object[]{args.elementAt(1)});
      owner.runNext();
      break;
    case AMSG: // 客户端:显示一个带文字的对话框
      // The single button carries "SAmsg", which ScriptRunner.handle turns into runNext.
      MainMIDlet.buildDialog(args.elementAt(0).toString(),new String[] { "\u8fd4\u56de" }, new String[] { "SAmsg" });
      break;
    case UI: // 显示一个对话框(输入框+按钮)
      // Arguments 0 to 3 are two title strings plus command and subcommand codes, which
      // ScriptRunner.handle parses as bytes when the "shui" document submits.
      String msg = args.elementAt(0).toString();// 标题
      String msg1 = args.elementAt(1).toString();
      // maincmd
      String errCommand = args.elementAt(2).toString();
      // subcmd
      String rightCmd = args.elementAt(3).toString();
      DataProvider dbp;
      (dbp = new DataProvider()).setValue("title", msg);
      dbp.setValue("titl1", msg1);
      dbp.setValue("maincmd", errCommand);
      dbp.setValue("subcmd", rightCmd);
      RootScreen shui;
      (shui = MainMIDlet.loadDocument("shui", dbp)).showDisplay();
      break;
    case ACCEPT: // 客户端
      // Shows formatted text and does not advance the queue.
      String txth = args.elementAt(0).toString();
      Game.showMessage(Game.formatTextFor(txth, (Component) null));
    }
  }

  public final String toString()
  {
    return actionNames[type];
  }

}
