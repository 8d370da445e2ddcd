package unnamed;

import static unnamed.HeadlessPhone.incoming;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import com.ea.product.MainMIDlet;

/**
 * GameMain, SkillCommandHandler and MenuController registered the way MainMIDlet.registerHandler
 * does it: as packet handlers of a command source (replies arrive through its connection) and as
 * frame listeners of a FrameManager (named actions).
 */
public class HandlerDispatchTest {


    /** Last in the chain: records every command nobody before it took. */
    static class Tail implements PacketHandler {
        /**
         * Each entry is "handles n" or "accepts n", where n is the command's versionCode.
         */
        final Vector seen = new Vector();

        /**
         * Both methods return true, so the tail takes anything that reaches it.
         */
        public boolean handles(Command2 cmd) {
            seen.addElement("handles " + cmd.versionCode());
            return true;
        }

        public boolean accepts(Command2 cmd) {
            seen.addElement("accepts " + cmd.versionCode());
            return true;
        }
    }

    /**
     * The first three bytes are kind, major and minor. The other arguments are the same for every
     * reply here.
     */
    private static Command2 reply(int kind, int major, int minor) {
        return new Command2((byte) kind, (byte) major, (byte) minor, (byte) 1, -1, -1, (short) 3);
    }

    private static CommandSource source(HeadlessPhone.Wire wire) {
        CommandSource source = CommandSource.create("t", (byte) 0, (byte) 1, -1, -1);
        source.setParent(wire);
        return source;
    }

    @Test
    public void repliesReachEachHandlerThroughTheCommandSource() throws Exception {
        HeadlessPhone.Wire wire = new HeadlessPhone.Wire();
        CommandSource source = source(wire);
        source.addListener(GameMain.INSTANCE);
        source.addListener(SkillCommandHandler.instance);
        source.addListener(MenuController.INSTANCE);
        Tail tail = new Tail();
        source.addListener(tail);

        // 1/-6 (250): GameMain takes the server URLs from "key=value|..." pairs.
        wire.arrive(incoming(reply(0, 1, -6).writeString("pxyurl=px.example/p|resurl=res.example/r")));
        assertEquals("px.example/p", MainMIDlet.initUrl);
        assertEquals("res.example/r", MainMIDlet.resUrl);

        // 6/12 (1548): an empty formula-type list is read and taken by SkillCommandHandler.
        Command2 types = incoming(reply(0, 6, 12).writeShort((short) 0));
        wire.arrive(types);
        // Nothing left to read shows that the handler read the whole payload, which is the zero
        // count.
        assertEquals(0, types.data.input.available());

        // 8/4 (2052): the hand-in reply is MenuController's alone (no task is tracked).
        Command2 handIn = incoming(reply(0, 8, 4));
        // Neither of the earlier handlers accepts 8/4, so only MenuController can keep it from
        // reaching the tail.
        assertFalse(GameMain.INSTANCE.accepts(handIn));
        assertFalse(SkillCommandHandler.instance.accepts(handIn));
        wire.arrive(handIn);

        // Nothing above reached the end of the chain; a command nobody knows does.
        assertEquals(0, tail.seen.size());
        wire.arrive(incoming(reply(0, 99, 1)));
        assertEquals(1, tail.seen.size());
        // versionCode is major * 256 + minor, so 99/1 gives 25345.
        assertEquals("accepts " + (99 * 256 + 1), tail.seen.elementAt(0));
    }

    @Test
    public void aFailedTaskRequestDropsTheOpenTaskAndPassesOn() throws Exception {
        HeadlessPhone.Wire wire = new HeadlessPhone.Wire();
        CommandSource source = source(wire);
        source.addListener(MenuController.INSTANCE);
        Tail tail = new Tail();
        source.addListener(tail);
        // MenuController.INSTANCE is static and shared across tests, so an open task is set here
        // on purpose.
        MenuController.INSTANCE.currentTask = new TaskInfo();

        // A failure reply (kind -100) of the 8/1 task request goes to handles.
        wire.arrive(incoming(reply(-100, 8, 1)));

        assertNull(MenuController.INSTANCE.currentTask);
        // MenuController drops the task but does not consume the failure, so it reaches the tail
        // through handles.
        assertEquals(1, tail.seen.size());
        assertEquals("handles " + (8 * 256 + 1), tail.seen.elementAt(0));
    }

    @Test
    public void anActionReachesMenuControllerThroughTheFrameManager() {
        // Registered in MainMIDlet.registerMenus order: MenuController before SkillCommandHandler.
        // (GameMain cannot be added here: its onAdded opens the splash page, which needs the
        // display.)
        FrameManager frames = new FrameManager();
        assertTrue(frames.addFrame(MenuController.INSTANCE));
        assertTrue(frames.addFrame(SkillCommandHandler.instance));
        MenuController.INSTANCE.currentTask = new TaskInfo();

        // "tgbak" (back out of a task dialog) drops the open task; MenuController consumes it, so
        // the dispatch stops there.
        assertTrue(frames.dispatch("tgbak", new Object[0]));
        assertNull(MenuController.INSTANCE.currentTask);
    }
}
