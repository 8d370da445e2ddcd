/*
 * Drives the game's menu, settings and server-prompt handling headlessly. Keys go through
 * Game.dispatchKey, incoming packets are built with Command2 and given to a handler's accepts or
 * handles method, and sent packets are read back from the HeadlessPhone wire. setUp installs
 * storage and the wire once per class. map rebuilds the frame loop and shows the risk document
 * before every test. Static state such as ChatPanel.showWorld, the MapScreen flags and
 * MainMIDlet.userProps persists across tests, so each test sets the values it relies on.
 */
package unnamed;

import static unnamed.HeadlessPhone.incoming;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.MainMIDlet;

/**
 * The in-game menu of the risk document, the in-game settings, server prompts
 * and the error log, driven by keys and by the packets the server stand-in sends.
 */
public class MenuPromptTest {

    /** Records the actions that reach the handlers and passes them on. */
    static class Recorder implements FrameListener {
        /**
         * Actions are kept in arrival order, so lastElement is the most recent one.
         */
        final Vector names = new Vector();

        public boolean handle(Object event, Object[] data) {
            names.addElement(event);
            return true;
        }

        public void onAdded() {
        }
    }

    private static HeadlessPhone.Wire wire;
    private Recorder recorder;

    @BeforeClass
    public static void setUp() {
        // Storage is installed before the game and before loadUserProperties, so the properties
        // are read from that store.
        HeadlessPhone.installRms();
        wire = HeadlessPhone.game();
        MainMIDlet.loadUserProperties();
    }

    @Before
    public void map() {
        // Clearing the current player screen stops state from an earlier test carrying into this
        // one.
        PlayerScreen.current = null;
        recorder = new Recorder();
        // The loop is emptied and the recorder is added ahead of GameMenuHandler, so every test
        // starts with the same two frames.
        Game.loop().clear();
        Game.loop().addFrame(recorder);
        Game.loop().addFrame(GameMenuHandler.instance);
        show(MainMIDlet.loadDocument("risk", new DataProvider()));
        MainMIDlet.refreshScreen();
    }

    /**
     * Only kind, major and minor vary between replies; the remaining fields are the same for every
     * reply built here.
     */
    static Command2 reply(int kind, int major, int minor) {
        return new Command2((byte) kind, (byte) major, (byte) minor, (byte) 1, -1, -1, (short) 3);
    }

    static void show(RootScreen doc) {
        Game.getInstance().show(doc);
        // Layout runs right after show, so visibility and positions are current before any key or
        // assertion.
        Game.getDesktop().layout();
    }

    static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            Game.getInstance().dispatchKey((byte) 10, codes[i]);
            // Layout runs again after every key, so the next key acts on the updated screen.
            Game.getDesktop().layout();
        }
    }

    /**
     * Returns the name of the first StyledComponent child, or null when there is none.
     */
    static String textOf(Component c) {
        for (Component k = c.getFirstChild(); k != null; k = k.nextSibling) {
            if (k instanceof StyledComponent) return ((StyledComponent) k).getName();
        }
        return null;
    }

    @Test
    public void leftSoftKeyOpensTheMenuWhoseSubMenusOpenOnMnextAndGoplay() {
        RootScreen risk = Game.getRoot();
        keys(new int[] { 32 });
        assertEquals("fstm", recorder.names.lastElement());
        NestedContainer play = (NestedContainer) risk.findByText("play");
        assertTrue(play.isShown());

        // 个人 is the fourth entry; its action goplay passes on and its sub-menu opens
        keys(new int[] { 2, 2, 2, 16 });
        assertEquals("goplay", recorder.names.lastElement());
        Component bag = risk.findByText("rpag");
        assertTrue(bag.isShown());

        // 包裹 (third sub-entry) fires goitem and closes the whole menu
        keys(new int[] { 2, 2, 16 });
        assertEquals("goitem", recorder.names.lastElement());
        assertFalse(bag.isShown());
        assertFalse(play.isShown());
        // Once the menu closes, the panel is the risk document's manager again.
        assertSame(risk.getManager(), Game.getPanel());
    }

    @Test
    public void settingsToggleIsShownSavedAndAppliedOnTheNextStart() {
        ChatPanel.showWorld = true;
        // goset with "sset" makes the settings document the root.
        GameMenuHandler.instance.handle("goset", new Object[] { "sset" });
        RootScreen sset = Game.getRoot();
        assertEquals("sset", sset.getText());

        // cwop turns showWorld off, relabels its entry and saves "false" under uopwlm.
        GameMenuHandler.instance.handle("cwop", null);
        assertFalse(ChatPanel.showWorld);
        assertEquals("世界频道: 关闭", textOf(sset.findByText("cwop")));
        assertEquals("false", MainMIDlet.userProps.getString("uopwlm"));

        // a new start reads the flag back from the saved user properties
        ChatPanel.showWorld = true;
        // Dropping userProps makes loadUserProperties read the saved values again.
        MainMIDlet.userProps = null;
        MainMIDlet.loadUserProperties();
        assertFalse(ChatPanel.showWorld);
    }

    @Test
    public void serverFlagsGoOutTogetherAndAreNotSavedLocally() throws Exception {
        // All three flags start true, so the expected bytes below are independent of earlier
        // tests.
        MapScreen.showFrame = MapScreen.showGrid = MapScreen.showLabels = true;
        GameMenuHandler.instance.handle("goset", new Object[] { "sset" });
        GameMenuHandler.instance.handle("lere", null);

        Command2 sent = wire.last();
        assertEquals(2 * 256 + 21, sent.versionCode());
        assertEquals(1, sent.readByte());
        assertEquals(0, sent.readByte());
        assertEquals(1, sent.readByte());
        // lere sends to the server only: nothing is stored under its key, and its label is held in
        // the screen data as _lere.
        assertNull(MainMIDlet.userProps.getString("lere"));
        assertEquals("关闭", Game.getRoot().getHandler().getValue("_lere"));
    }

    @Test
    public void serverQuestionButtonsRunTheirActionOrSendTheStoredPayloadBack() throws Exception {
        // The packet holds a title, a question, a count of 2, one label/action pair per button,
        // then the int 7 that is later sent back.
        Command2 push = incoming(reply(0, 1, -5).writeString("问答").writeString("打开菜单用哪个键？")
            .writeShort((short) 2).writeString("左软键").writeString("sendpt(0,14,21)")
            .writeString("关闭").writeString("close").writeInt(7));
        assertTrue(GameMain.INSTANCE.accepts(push));

        PageView firm = Game.getRoot().getCurrentPage();
        assertEquals("firm", firm.getText());
        ListContainer buttons = (ListContainer) firm.findByText("btns");
        assertEquals("左软键", textOf(buttons.getFirstChild()));
        assertEquals("close", ((Control) buttons.getLastChild()).getText2());

        // sendpt with 14 and 21 sends a packet whose code is 14*256+21 and whose body carries the
        // stored 7.
        GameMain.INSTANCE.handle("sendpt", new Object[] { "0", "14", "21" });
        Command2 sent = wire.last();
        assertEquals(14 * 256 + 21, sent.versionCode());
        assertEquals(7, sent.readInt());
    }

    @Test
    public void aQueuedPromptPutsItsMarkOnTheScreen() throws Exception {
        GameMenuHandler.instance.riskOptions = new DataProvider();
        // An options cell is bound before the push arrives.
        GameMenuHandler.instance.riskOptions.bindCell("opts", MainMIDlet.buildTagItem("设置", "pset1", "gfrm(goset,sset)"));
        Command2 push = incoming(reply(0, 2, -16).writeShort((short) 1)
            .writeString("gfrm").writeString("pset2").writeString("游戏设置").writeString("goset,sset"));
        assertTrue(GameMenuHandler.instance.accepts(push));
        // A parent shows that the mark was attached to the screen.
        Component mark = Game.getOverlay();
        assertNotNull(mark.parent);

        // a document load shows the wait screen again: the mark keeps its place
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        Game.getInstance().paint(g);
        int x = mark.getAbsoluteX(), y = mark.getAbsoluteY();
        MainMIDlet.loadDocument("sset", new DataProvider());
        Game.getInstance().paint(g);
        assertEquals(x, mark.getAbsoluteX());
        assertEquals(y, mark.getAbsoluteY());
    }

    @Test
    public void statusReplyWithoutButtonsShowsTheNoticePage() throws Exception {
        // A status reply with zero buttons is given to handles instead of accepts.
        Command2 status = incoming(reply(-100, 2, 21).writeString("服务器设置").writeString("已保存")
            .writeShort((short) 0));
        assertTrue(GameMain.INSTANCE.handles(status));

        PageView info = Game.getRoot().getCurrentPage();
        assertEquals("info", info.getText());
        assertEquals("已保存", info.getHandler().getValue("mess"));
    }

    @Test
    public void chainedQuestionsAreAnsweredOneByOneAndSentTogether() throws Exception {
        Command2 survey = incoming(reply(0, 14, -7).writeShort((short) 2)
            .writeInt(301).writeString("玩法？").writeShort((short) 2).writeString("打怪").writeString("宠物")
            .writeInt(302).writeString("时间？").writeShort((short) 1).writeString("1小时"));
        assertTrue(MenuController.INSTANCE.accepts(survey));
        assertEquals("玩法？", Game.getRoot().getCurrentPage().getHandler().getValue("mess"));

        // The first answer is held locally, so the outgoing count stays the same.
        int before = wire.outgoing.size();
        MenuController.INSTANCE.handle("chansw", new Object[] { "301", "宠物" });
        assertEquals(before, wire.outgoing.size());
        assertEquals("时间？", Game.getRoot().getCurrentPage().getHandler().getValue("mess"));

        MenuController.INSTANCE.handle("chansw", new Object[] { "302", "1小时" });
        Command2 sent = wire.last();
        assertEquals(14 * 256 + 19, sent.versionCode());
        // The sent packet begins with the short 2, matching the two questions in the survey.
        assertEquals(2, sent.readShort());
    }

    @Test
    public void errorLogLinesCarryTheTimeAndTheCause() {
        // stderr is swapped for a buffer and restored in finally, so a failing call cannot leave
        // it redirected.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured));
        try {
            DebugConsole.logError("load", new IllegalStateException("boom"));
            DebugConsole.logError("plain");
        } finally {
            System.setErr(err);
        }
        String out = captured.toString();
        // The line starts with > and a time down to milliseconds, then [ERROR], the tag, " : " and
        // the message; (?s) lets .* run over the lines that follow.
        assertTrue(out, out.matches("(?s)>\\d\\d:\\d\\d:\\d\\d:\\d\\d\\d\\[ERROR\\]load : boom.*"));
        // Either line ending is accepted, and the index must be past 0 because the first line
        // comes earlier.
        assertTrue(out, out.indexOf("[ERROR]plain\n") > 0 || out.indexOf("[ERROR]plain\r\n") > 0);
    }
}
