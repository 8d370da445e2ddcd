/*
 * Parses script text into ScriptRunner2 and runs it. During invoke, names starting with "_" return
 * built-in values, and every other name becomes a ScriptAction appended to a queue. execute
 * registers the runner with Game, invokes the procedure to fill the queue, then starts draining it
 * with runNext. Each action either continues at once or waits for a dialog action ("SAmsg") or the
 * movement task (id 100). When the queue is empty, the runner is removed from Game.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Random;
import java.util.Vector;

public final class ScriptRunner
    extends ScriptRunner2
    implements FrameListener, Task
{
  private Object carrier;

  private PlayerScreen player;

  private Vector actions = new Vector();

  public ScriptRunner(String scriptName, Object carrier)
  {
    this.carrier = carrier;
    addText(scriptName);
    try
    {
      this.execute();
    }
    catch (ScriptException exception)
    {
      DebugConsole.logError("解析脚本出错:", exception);
    }
  }

  public final Object callExternal(String fun, Vector vector)
  {
    if (fun.startsWith("_"))
    {// 内置变量
      int rnd;
      String att;
      if ("_random".equals(fun))
      {
        // Masking clears the sign bit so the remainder is non-negative; a bound of 6 gives 0 to 5.
        // A bound of 0 throws ArithmeticException.
        rnd = (new Random().nextInt() & 0x7fffffff)
            % ((Integer) vector.elementAt(0)).intValue();
        return new Integer(rnd);
      }
      if ("_carrier".equals(fun))
      {
        return carrier;
      }
      if ("_player".equals(fun))
      {
        return player;
      }
      if ("_att".equals(fun))
      { // 文本化属性
        att = (String) vector.elementAt(0);
        // Only "name" is supported, and other names return null. The player must have been set
        // through setPlayer.
        if (att.equals("name"))
        {
          return player.getStringAttr(att);
        }
      }
      return null;
    }
    // 添加脚本执行动作队列
    ScriptAction act;
    // Names that are not actions are silently ignored.
    if ((act = ScriptAction.create(this, fun, vector)) != null)
    {
      actions.addElement(act);
    }
    return null;
  }

  public final void runNext()
  {
    if (actions == null || actions.size() == 0)
    {
      Game.getInstance().removeRunner(this);
      return;
    } 
    // The queue is first-in first-out. The action is removed before perform, so an action that
    // calls runNext during perform gets the next entry.
    ScriptAction at = (ScriptAction) actions.elementAt(0);
    actions.removeElement(at);
    at.perform();
  }

  public final void execute(String proc, Vector p)
  {
    try
    {
      // Registered before the queue fills; runNext removes it again once the queue empties.
      Game.getInstance().addRunner(this);
      this.invoke(proc, p);
      this.runNext();
    }
    catch (ScriptException exception)
    {
      DebugConsole.logError("脚本执行出错", exception);
    }
  }

  public final void setPlayer(PlayerScreen player)
  {
    this.player = player;
  }

  public final void onAdded()
  {
  }

  // 监听文字链接动作
  public final boolean handle(Object obj, Object objects[])
  {
    int type;
    if (obj.equals("SAmsg"))
    {
      this.runNext();
      return false;
    }
    // 返回上一面板
    if ("scre".equals(obj))
    {
      ChatPanel.selectedChannel = "world";
      ChatHandler.reopenTalk();
      return true;
    }
    Component textPanel;
    // Applies only while the top layer is the "shui" input document opened by the UI action.
    if ("shui".equals((textPanel = Game.getTopLayer()).getText()))
    {
      if ("shsed".equals(obj))
      {
        // 发送输入的内容
        if (objects != null && objects.length > 0 && objects[0] != null
            && !"".equals(objects[0]))
        {
          DataProvider provider;
          // The codes were stored as strings by ScriptAction. Values outside -128..127 make
          // parseByte throw.
          type = Byte.parseByte((provider = textPanel.getHandler())
              .getString("maincmd"));
          int subType = Byte
              .parseByte(provider.getString("subcmd"));
          MainMIDlet.gameMenu.createCommand((byte) type, (byte) subType)
              .writeString(objects[0].toString()).dispatch();
          GameMenuHandler.instance.handle("!risk", new String[0]);
          return false;
        }
        else
        {
          Game.showMessage(Game.formatText("INPUT_DES", new String[]
          { "\u5185\u5bb9" }));
          return false;
        }
      }
      return true;
    }
    return true;
  }

  public final void onRemoved(int id)
  {
    switch (id)
    {
    case 100: // 移动到指定地点完毕
      this.runNext();
      break;
    }
  }

  public final boolean execute(int what)
  {
    switch (what)
    {
    case 100: // 移动到指定地点,等待玩家移动完毕
      // Task 100 reports true once the player sprite has no path left.
      if (player.getSprite().path.size() == 0)
        return true;
      break;
    }
    return false;
  }

}
