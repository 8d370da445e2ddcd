/*
 * Runs world actions of the game through its own classes on a headless phone and checks their
 * results. Each test either acts on a map marker, menu or document handler, or builds a server
 * reply with reply(...), passes it through incoming and hands it to a handler's accepts. It then
 * checks the top dialog, a document's cells, the board's state or the last command on the wire.
 * The wire and the parsed map 1 are created once and shared by every test, while role() installs a
 * fresh current player before each one. Tests that add sprites to the shared board therefore
 * remove them again before they end.
 */
package unnamed;

import static unnamed.HeadlessPhone.incoming;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.MainMIDlet;

/**
 * World jobs through the program's own classes: the markers of the shipped map 1 stepped
 * on (portal 3/1, signpost script), gathering (reply 1549) and the task log's fly (8/6).
 */
public class WorldJobsTest {

    /**
     * Shared connection of the headless game: outgoing collects the commands the game sends, so
     * tests read its last element or compare its size before and after an action.
     */
    private static HeadlessPhone.Wire wire;
    /**
     * Board parsed from map 1 by the Python scene script; tests pick its markers by index, so they
     * depend on the marker order in that map file.
     */
    private static GameBoard map;

    /**
     * Runs once for the whole class, so anything left on the game, the wire or the board by one
     * test is still there for the next.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        wire = HeadlessPhone.game();
        map = WorldMapTest.scene("tools/scne.py", "stubs/server/maps/1.map");
    }

    /**
     * Runs before every test and replaces PlayerScreen.current, so state and modules set on one
     * player do not leak into the next test.
     */
    @Before
    public void role() throws Exception {
        PlayerScreen.current = HeadlessPhone.role();
        PetUnit state = PlayerScreen.current.getState();
        state.setInt("cmpid", 1);
        // The tasks module is read from two zero bytes under the task entry of the "grup"
        // definition, so the player has a tasks module before any task reply arrives.
        state.setModule("tasks", new TableReader(new ByteArrayInputStream(new byte[2]), DataModule.loadDefinition("grup"), "task"));
        // the map document the dialogs open on
        RootScreen risk = new RootScreen();
        risk.setAttribute(0, "risk");
        // Showing this document first puts the dialogs opened by the tests on top of it, which
        // topMessage and getDialog then read.
        Game.getInstance().show(risk);
    }

    /**
     * Builds a reply with major and minor from the arguments and fixed values for the other header
     * fields. Callers chain write calls to append the body and pass the result through incoming
     * before a handler reads it.
     */
    private static Command2 reply(int major, int minor) {
        return new Command2((byte) 0, (byte) major, (byte) minor, (byte) 1, -1, -1, (short) 3);
    }

    /**
     * Passes the last command written to the wire through incoming, so its body can be read back
     * with readInt, readString and readByte in the order the game wrote it.
     */
    private static Command2 lastSent() throws Exception {
        return incoming((Command2) wire.outgoing.lastElement());
    }

    /**
     * Reads the "mess" string of the top dialog's handler, which holds the text of the dialog
     * shown last.
     */
    private static String topMessage() {
        return Game.getInstance().getDialog().getHandler().getString("mess");
    }

    @Test
    public void steppingOnThePortalAsksForTheMapItNames() throws Exception {
        // Marker 0 is the portal; the asserts read its body in written order: int 1, the area
        // name, then 8 and 2. Any change to the field order of the 3/1 request fails here.
        PlayerScreen.current.onAction(0, map.markers.elementAt(0));
        Command2 sent = lastSent();
        assertEquals(3, sent.major);
        assertEquals(1, sent.minor);
        assertEquals(1, sent.readInt());
        assertEquals("青木林", sent.readString());
        assertEquals(8, sent.readInt());
        assertEquals(2, sent.readInt());
    }

    @Test
    public void steppingOnTheSignpostRunsItsScriptOnce() throws Exception {
        // Marker 1 is cast to ResourceRef so the test can reach its listener and its data field
        // after the action.
        ResourceRef sign = (ResourceRef) map.markers.elementAt(1);
        PlayerScreen.current.onAction(0, sign);
        assertEquals("路牌：向东出村是青木林，村长在村口西边。", topMessage());
        // the runner is kept on the marker: the script text is dropped once it is parsed
        assertTrue(sign.getListener() instanceof ScriptRunner);
        assertNull(sign.data);
    }

    @Test
    public void eachGatherShowsTheLootAndAUsedUpPointOnlyGoesBack() throws Exception {
        // Writes a "mskl" record by hand in field order: int 301, three strings, shorts 15 and 13,
        // a name, int 5 and a text; getId returning 301 shows the id comes from the leading int.
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(record);
        w.writeInt(301);
        w.writeUTF("甘草");
        w.writeUTF("gat_pt.anmt");
        w.writeUTF("采药");
        w.writeShort(15);
        w.writeShort(13);
        w.writeUTF("甘草");
        w.writeInt(5);
        w.writeUTF("每次采集得到一份甘草。");
        DataModule point = DataModule.createModule(new ByteArrayInputStream(record.toByteArray()), "mskl", null);
        assertEquals(301, point.getId());
        GatherMenu gather = new GatherMenu(point);
        // Acting on the menu starts the gather; the replies below then stand for the server's
        // answers to it.
        gather.onAction(0, null);
        // 1549: no skill update, can go on, one line of loot
        assertTrue(SkillCommandHandler.instance.accepts(incoming(reply(6, 13).writeInt(0).writeByte((byte) 0).writeByte((byte) 1)
                .writeByte((byte) 1).writeString("甘草").writeByte((byte) 1))));
        // The index must be above 0, not just found: the loot list follows other text in the
        // message.
        assertTrue(topMessage().indexOf("得到物品:<br/>甘草:1<br/>") > 0);
        // With the can-go-on byte at 1 the dialog keeps two buttons; the second reply differs only
        // in that byte, and the count drops to one.
        assertEquals(2, Game.getInstance().getDialog().getHandler().getCell("buttoms").size());
        // the last gather (can go on = 0): only 返回 is left
        assertTrue(SkillCommandHandler.instance.accepts(incoming(reply(6, 13).writeInt(0).writeByte((byte) 0).writeByte((byte) 0)
                .writeByte((byte) 1).writeString("甘草").writeByte((byte) 1))));
        assertEquals(1, Game.getInstance().getDialog().getHandler().getCell("buttoms").size());
    }

    @Test
    public void theTaskLogOffersTheFlyOfATakenTaskWithAFlyPointAndSendsIt() throws Exception {
        // 2049: task 7001 taken (state get), one fly point
        Command2 task = reply(8, 1).writeInt(7001).writeString("野兔之患").writeString("get").writeString("").writeInt(60).writeInt(100);
        // Two zero shorts, then a list of one entry: count 1, int 1, the name, ints 7 and 7 and
        // the area name.
        task.writeShort((short) 0).writeShort((short) 0);
        task.writeShort((short) 1).writeInt(1).writeString("野兔").writeInt(7).writeInt(7).writeString("新手村");
        assertTrue(MenuController.INSTANCE.accepts(incoming(task)));
        // The task log is loaded on the current player, shown, and its row with text "7001"
        // focused, so the menu handler acts on that task.
        RootScreen log = MainMIDlet.loadDocument("tlst", PlayerScreen.current);
        log.showDisplay();
        log.getManager().setFocused(log.findByText("7001"));
        TaskFlyHandler.INSTANCE.handle("menu", new Object[0]);
        // the option flags follow the task's own state ("get"), not its shown name
        boolean flyd = false, flyp = true;
        for (Node n = log.getPage().getHandler().getCell("opts").getFirst(); n != null; n = n.getNext()) {
            DataProvider option = (DataProvider) n;
            if ("flyd".equals(option.getString("action"))) flyd = option.getBoolean("value");
            if ("flyp".equals(option.getString("action"))) flyp = option.getBoolean("value");
        }
        assertTrue(flyd);
        assertFalse(flyp);
        // Choosing flyd sends 8/6 whose body starts with the focused task's id, 7001.
        TaskFlyHandler.INSTANCE.handle("flyd", new Object[0]);
        Command2 sent = lastSent();
        assertEquals(8, sent.major);
        assertEquals(6, sent.minor);
        assertEquals(7001, sent.readInt());
        // a task of the world map's list (alst) offers 飞行 to its NPC
        MainMIDlet.loadDocument("alst", new DataProvider()).showDisplay();
        TaskFlyHandler.INSTANCE.handle("tfly", new Object[0]);
        assertEquals("mrfly", ((DataProvider) Game.getInstance().getDialog().getHandler().getCell("opts").getFirst()).getString("action"));
    }

    @Test
    public void aRecordedFlySlotIsListedAndOffersTheFlight() throws Exception {
        // The mfly document is shown before the 18/1 reply arrives, since the reply fills its
        // "flyt" cell.
        RootScreen fly = MainMIDlet.loadDocument("mfly", new DataProvider());
        fly.showDisplay();
        // 4609 (18/1): slot 1 = 新手村 at 5,6, slot 2 empty
        Command2 slots = reply(18, 1).writeShort((short) 2);
        slots.writeInt(1).writeString("新手村").writeShort((short) 5).writeShort((short) 6);
        slots.writeInt(-1).writeString("空").writeShort((short) 0).writeShort((short) 0);
        assertTrue(GameMenuHandler.instance.accepts(incoming(slots)));
        RecordList rows = fly.getHandler().getCell("flyt");
        assertEquals(2, rows.size());
        DataProvider first = (DataProvider) rows.getFirst();
        // The row name is the slot number, a dot and the area name, and the value joins the two
        // shorts with a comma: 5 and 6 give "5,6".
        assertEquals("1.新手村", first.getString("name"));
        assertEquals("5,6", first.getString("value"));
        // The second slot, written with -1 and zero shorts, gets no value at all rather than
        // "0,0".
        assertNull(((DataProvider) first.getNext()).getValue("value"));
        // 操作 on the saved slot offers 飞行 first; the empty one is only recorded (18/3 slot 1, 0)
        fly.getManager().setFocused(fly.findByText("0"));
        GameMenuHandler.instance.handle("flym", new Object[0]);
        assertEquals("pfly", ((DataProvider) Game.getInstance().getDialog().getHandler().getCell("opts").getFirst()).getString("action"));
        fly.getManager().setFocused(fly.findByText("1"));
        GameMenuHandler.instance.handle("fsav", new Object[0]);
        Command2 sent = lastSent();
        assertEquals(18, sent.major);
        assertEquals(3, sent.minor);
        // fsav sends 18/3 with byte 1 and byte 0.
        assertEquals(1, sent.readByte());
        assertEquals(0, sent.readByte());
    }

    @Test
    public void aHeldArrowWalksOnTheMapAndIsUsedThere() throws Exception {
        PlayerScreen.current.sprite = new SceneView("me", null);
        // MapScreen works on GameBoard.instance, so the shared board is installed along with a
        // sprite for the current player.
        GameBoard.instance = map;
        World world = new World();
        world.setScene(MapScreen.getInstance());
        // used by the map: the document's focus stays on it, so the release reaches it too
        assertTrue(world.dispatchByte((byte) 10, 1));
        assertEquals(0, PlayerScreen.current.getSprite().pendingIndex);
        assertTrue(world.dispatchByte((byte) 11, 1));
        assertEquals(-1, PlayerScreen.current.getSprite().pendingIndex);
    }

    @Test
    public void theMapDrawsTheBarsOfARoleWithoutMp() throws Exception {
        // a role without mp (max 0): the map still paints, its mp bar full
        PetUnit state = PlayerScreen.current.getState();
        String[] keys = { "grade", "hp", "maxhp", "mp", "maxmp", "exp", "mxexp" };
        int[] values = { 1, 80, 100, 0, 0, 10, 100 };
        for (int i = 0; i < keys.length; i++)
            state.setInt2(keys[i], values[i]);
        PlayerScreen.current.sprite = new SceneView("me", null);
        GameBoard.instance = map;
        MapScreen.showPanel = true;
        // Created only when no earlier test has made one, since the instance is static.
        if (ChatPanel.instance == null)
            ChatPanel.instance = new ChatPanel();
        // There is no assert: the test passes as long as painting a 176 by 208 image returns
        // without an exception.
        MapScreen.getInstance().paint(javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
    }

    @Test
    public void walkingAfterTheMenuStoppedTheCameraBringsItBackToThePlayer() throws Exception {
        PlayerScreen.current.sprite = new SceneView("me", null);
        GameBoard.instance = map;
        // follow(null) clears the camera target before the walk.
        map.follow(null);                       // fstm / senm
        World world = new World();
        world.setScene(MapScreen.getInstance());
        assertTrue(world.dispatchByte((byte) 10, 1));
        // The target field is private, so reflection reads it to check the walk set it back to the
        // player's sprite.
        java.lang.reflect.Field target = GameBoard.class.getDeclaredField("target");
        target.setAccessible(true);
        assertSame(PlayerScreen.current.getSprite(), target.get(map));
        assertTrue(world.dispatchByte((byte) 11, 1));
    }

    @Test
    public void walkingIntoAnNpcTouchesItOnceAndLeavesThePlayerOffItsTile() throws Exception {
        // A one-element array lets the anonymous listener count touches, since a local int could
        // not be changed from inside it.
        final int[] touched = new int[1];
        SceneView npc = new SceneView("村长", null);
        npc.setPosition(3, 6, 0);
        npc.setListener(new ActionHandler() {
            public Object onAction(int action, Object arg) {
                touched[0]++;
                return null;
            }
        });
        SceneView me = new SceneView("me", null);
        // The NPC stands on tile 3 and the player on tile 4 of the same row; direction 2 walks
        // toward the NPC.
        me.setPosition(4, 6, 0);
        map.setViewport(0, 0, 176, 208);
        map.addSprite(npc);
        map.setActive(me);
        me.move((byte) 2);
        // Up to eight frames run, stopping as soon as the NPC is touched.
        for (int i = 0; i < 8 && touched[0] == 0; i++) {
            map.execute(0);
        }
        assertEquals(1, touched[0]);
        // The player is still on tile 4: touching the NPC does not move it onto the NPC's tile.
        assertEquals(4, me.getX());
        // the next key gives control back: standing still there does not touch the NPC again
        map.setActive(me);
        for (int i = 0; i < 4; i++) {
            map.execute(0);
        }
        assertEquals(1, touched[0]);
        // The NPC is removed because the board is shared with the later tests.
        map.removeSprite(npc);
    }

    @Test
    public void anotherPlayerOnTheUsersTileDoesNotStopItsWalk() throws Exception {
        // another role as 779 builds it, put on the board by 752 (its sprite walks the path sent)
        PetUnit state = HeadlessPhone.role().getState();
        state.setInt2("id", 102);
        state.setString("sex", "male");
        state.setString("name", "other");
        state.setModule("pets", new TableReader(new ByteArrayInputStream(new byte[2]), DataModule.loadDefinition("grup"), "pet"));
        ChannelType.initTypes();
        // The other player's sprite is put on tile 4 of row 6, the tile the user starts on.
        PlayerScreen other = new PlayerScreen(state);
        other.getSprite().setPosition(4, 6, 0);
        SceneView me = new SceneView("me", null);
        me.setPosition(4, 6, 0);
        map.setViewport(0, 0, 176, 208);
        map.addSprite(other.getSprite());
        map.setActive(me);
        // Direction 6 walks away over eight frames.
        me.move((byte) 6);
        for (int i = 0; i < 8; i++) {
            map.execute(0);
        }
        assertFalse(map.isHalted());
        // (4 << 4) + 8 is 72: contentWidth must pass 72 after eight frames, so the user left the
        // shared tile instead of being stopped.
        assertTrue(me.contentWidth > (4 << 4) + 8);
        map.removeSprite(other.getSprite());
    }

    /**
     * Builds a monster actor from a hand-filled PetUnit at column x of row 6; mmnt is the only
     * field that differs between the pet and the map monster below.
     */
    private static MonsterActor beast(int id, String mmnt, int x) {
        // as GameMain's start sets it: monster models come from the "mt_" group
        ModelCache.INSTANCE.setGroupSize("mt_", 40);
        PetUnit state = new PetUnit();
        state.typeCode = "pet";
        state.empty = false;
        state.props = new GroupSizes(new String[0]);
        state.setInt2("id", id);
        state.setString("amt", "mt_mon.anmt");
        state.setString("mmnt", mmnt);
        // The "mt_" group size is set before the actor is made.
        MonsterActor actor = new MonsterActor(state, false);
        actor.getSprite().setPosition(x, 6, 0);
        return actor;
    }

    @Test
    public void walkingIntoTheOwnPetAsksNoFightWhileAMapMonsterIsFoughtOnce() throws Exception {
        // The pet (mmnt empty) stands on tile 3 and the hare (mmnt "true") on tile 5, one each
        // side of the player on tile 4.
        MonsterActor pet = beast(501, "", 3);
        MonsterActor hare = beast(9001, "true", 5);
        SceneView me = new SceneView("me", null);
        me.setPosition(4, 6, 0);
        map.setViewport(0, 0, 176, 208);
        map.addSprite(pet.getSprite());
        map.insertSprite(hare.getSprite());
        // The number of commands sent so far, so the asserts count only those the two walks add.
        int sent = wire.outgoing.size();
        map.setActive(me);
        me.move((byte) 2);
        for (int i = 0; i < 8; i++) {
            map.execute(0);
        }
        // Walking into the pet adds no command.
        assertEquals(sent, wire.outgoing.size());
        me.setPosition(4, 6, 0);
        map.setActive(me);
        me.move((byte) 6);
        for (int i = 0; i < 8; i++) {
            map.execute(0);
        }
        // Walking the other way into the hare adds exactly one command: 9 with the hare's id 9001.
        assertEquals(sent + 1, wire.outgoing.size());
        Command2 fight = lastSent();
        assertEquals(9, fight.major);
        assertEquals(9001, fight.readInt());
        map.removeSprite(pet.getSprite());
        // Each sprite is taken off the way it was put on: removeSprite after addSprite,
        // detachSprite after insertSprite.
        map.detachSprite(hare.getSprite());
    }

    @Test
    public void theWorldMapListsTheAreasAndFliesToTheOneChosenWithTheArrows() throws Exception {
        // 772 (3/4): realm, 2 areas (the player's 青木林 chosen), 1 link
        Command2 areas = reply(3, 4).writeString("rejie").writeShort((short) 2).writeInt(2);
        // The first area's x is -200 and the second's 0, so area 1 lies to the left of the chosen
        // area 2.
        areas.writeInt(1).writeString("新手村").writeString("mic_1.cpng").writeShort((short) -200).writeShort((short) -16)
                .writeShort((short) 1).writeShort((short) 10).writeByte((byte) 1);
        areas.writeInt(2).writeString("青木林").writeString("mic_2.cpng").writeShort((short) 0).writeShort((short) -40)
                .writeShort((short) 5).writeShort((short) 20).writeByte((byte) 1);
        areas.writeShort((short) 1).writeInt(1).writeInt(2);
        assertTrue(GameMenuHandler.instance.accepts(incoming(areas)));
        assertEquals("msenc", Game.getRoot().getText());
        assertEquals(2, MapScreen.mapInstance.getSelectedMapId());
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(176, 208).getGraphics();
        // scrollX is read after a paint and again after a paint following the key, so both values
        // come from the same kind of update.
        MapScreen.mapInstance.paint(g);
        int scroll = MapScreen.mapInstance.camera.scrollX;
        // Left picks 新手村, west of it, and the view follows it; 飞往 asks for it (3/6)
        ((World) Game.getRoot().findByText("wsenc")).dispatchByte((byte) 10, 4);
        assertEquals(1, MapScreen.mapInstance.getSelectedMapId());
        MapScreen.mapInstance.paint(g);
        assertTrue(MapScreen.mapInstance.camera.scrollX < scroll);
        GameMenuHandler.instance.handle("mfly", new Object[0]);
        Command2 sent = lastSent();
        assertEquals(3, sent.major);
        assertEquals(6, sent.minor);
        assertEquals(1, sent.readInt());
    }

    @Test
    public void anNpcListsItsOptionsAndAScriptOptionRunsTheScriptTheServerSends() throws Exception {
        // the map of push 3/-1 as the stand-in writes it, then push 3/-5 with 村长
        Process p = new ProcessBuilder("python3", "-c", "import sys; out = sys.stdout; sys.stdout = sys.stderr; sys.path.insert(0, 'stubs/server'); "
                + "import world; from core import Out; out.buffer.write(bytes(Out().record('map', world.MAPS[1]).buf))").start();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reads until read returns -1 or 0, then waitFor must return 0, so a failed script fails
        // the test instead of loading a partial map.
        for (int n; (n = p.getInputStream().read(b)) > 0; ) {
            record.write(b, 0, n);
        }
        assertEquals(0, p.waitFor());
        MapScreen.getInstance().loadMap(new DataInputStream(new ByteArrayInputStream(record.toByteArray())));
        PlayerScreen.current.sprite = new SceneView("me", null);
        // Pushes one NPC, id 101, at 3,6.
        assertTrue(GameMenuHandler.instance.accepts(incoming(reply(3, -5).writeShort((short) 1).writeInt(101).writeString("村长")
                .writeString("npc_npc.anmt").writeShort((short) 3).writeShort((short) 6).writeString("right").writeString(""))));
        Actor npc = MapScreen.instance.getNpc(101);
        assertNotNull(npc);
        // a task made ready (14/-2) before the NPC's options were ever asked for leaves it without a
        // list, so touching the NPC asks for the whole menu (14/1) rather than showing the task alone
        Command2 ready = reply(14, -2).writeInt(101).writeInt(1007).writeString("野兔之患").writeString("task").writeString("fin");
        ready.writeInt(7001).writeString("野兔之患").writeString("fin").writeString("").writeInt(60).writeInt(100)
                .writeShort((short) 0).writeShort((short) 0).writeShort((short) 0).writeString("");
        assertTrue(MenuController.INSTANCE.accepts(incoming(ready)));
        // After the ready push the NPC has no "opts" cell, so the next touch asks for its whole
        // menu.
        assertNull(npc.getCell("opts"));
        // 3585 (14/1): 聊天 (dial, with its text) and 指点 (scrpt): the NPC's menu opens
        assertTrue(MenuController.INSTANCE.accepts(incoming(reply(14, 1).writeInt(101).writeShort((short) 2)
                .writeInt(1).writeString("聊天").writeString("dial").writeString("欢迎来到新手村，出口在东边。")
                .writeInt(2).writeString("指点").writeString("scrpt"))));
        PageView menu = Game.getInstance().getDialog();
        // The dialog's handler is the NPC actor itself, which now holds both options.
        assertSame(npc, menu.getHandler());
        assertEquals(2, npc.getCellCount("opts"));
        // 药师's menu is a page of its own: walking into 村长 again shows 村长's
        menu.removeFromParent();
        assertTrue(GameMenuHandler.instance.accepts(incoming(reply(3, -5).writeShort((short) 1).writeInt(102).writeString("药师")
                .writeString("npc_npc.anmt").writeShort((short) 12).writeShort((short) 9).writeString("right").writeString(""))));
        assertTrue(MenuController.INSTANCE.accepts(incoming(reply(14, 1).writeInt(102).writeShort((short) 2)
                .writeInt(1).writeString("学习生活技能").writeString("slskl").writeInt(2).writeString("宠物仓库").writeString("petsa"))));
        // The second NPC's menu opens with that NPC as its handler; closing it and acting on NPC
        // 101 must show 101's menu again from its kept options.
        assertSame(MapScreen.instance.getNpc(102), Game.getInstance().getDialog().getHandler());
        Game.getInstance().getDialog().removeFromParent();
        npc.onAction(0, null);
        assertSame(npc, Game.getInstance().getDialog().getHandler());
        // a tap on 指点 while 聊天 has the focus asks for 指点's script (14/2 npc, option); the script
        // pushed back (14/-6) shows its text
        menu.getManager().setFocused(menu.findByText("1"));
        // Layout runs before the absolute positions are read, so the tap lands inside row "2".
        Game.getDesktop().layout();
        Component row = menu.findByText("2");
        // MenuController is added as a frame only for the tap and removed right after, so it does
        // not stay in the loop.
        Game.loop().addFrame(MenuController.INSTANCE);
        Game.getInstance().pointerPressed(row.getAbsoluteX() + 2, row.getAbsoluteY() + 2);
        Game.getInstance().pointerReleased(row.getAbsoluteX() + 2, row.getAbsoluteY() + 2);
        Game.loop().removeFrame(MenuController.INSTANCE);
        Command2 sent = lastSent();
        assertEquals(14, sent.major);
        assertEquals(2, sent.minor);
        // The request carries the NPC id 101 and the tapped option's id 2.
        assertEquals(101, sent.readInt());
        assertEquals(2, sent.readInt());
        // The pushed script sets n to 1 and, since the condition holds, shows its message.
        assertTrue(MenuController.INSTANCE.accepts(incoming(reply(14, -6).writeString("n = 1\nif n == 1\n  msg(\"村长：先去和药师谈谈吧。\")\nendif"))));
        assertEquals("村长：先去和药师谈谈吧。", topMessage());
        // a menu of one 聊天 shows its text at once
        assertTrue(MenuController.INSTANCE.accepts(incoming(reply(14, 1).writeInt(101).writeShort((short) 1)
                .writeInt(1).writeString("聊天").writeString("dial").writeString("欢迎来到新手村，出口在东边。"))));
        assertEquals("欢迎来到新手村，出口在东边。", topMessage());
    }
}
