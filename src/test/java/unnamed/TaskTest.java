package unnamed;

import static unnamed.HeadlessPhone.incoming;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.MainMIDlet;

/**
 * Task jobs: the task log fed the replies and pushes of 8/1 - 8/7 through the handlers
 * the program registers, and the tutorial guide a tutorial task starts.
 */
public class TaskTest {

    private static HeadlessPhone.Wire wire;

    @BeforeClass
    public static void setUp() {
        wire = HeadlessPhone.game();
        // as the start does: the views' style, and img.pack (the guide's hand image) cached
        Game.applyStyle("style.gcss");
        ModelCache.INSTANCE.getPackage("img.pack");
    }

    /** Lays the screen out at the phone's size and draws it; the pixels, row by row. */
    private static int[] screenPixels() {
        RootContainer screen = Game.getDesktop().getScreen();
        screen.setBounds(0, 0, 176, 208);
        screen.layout();
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 208);
        screen.render(image.getGraphics());
        int[] pixels = new int[176 * 208];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        return pixels;
    }

    @Before
    public void role() throws Exception {
        PlayerScreen.current = HeadlessPhone.role();
        // the role record's task log: empty
        PlayerScreen.current.getState().setModule("tasks", new TableReader(new ByteArrayInputStream(new byte[2]), DataModule.loadDefinition("grup"), "task"));
        TaskFlyHandler.trackedTaskId = -1;
    }

    private static Command2 reply(int major, int minor) {
        return new Command2((byte) 0, (byte) major, (byte) minor, (byte) 1, -1, -1, (short) 3);
    }

    /** A "task" record (mdata.pack/task.cxml): one monster target, one fixed and one selectable reward. */
    private static Command2 task(Command2 c, int id, String state, int killed) {
        c.writeInt(id).writeString("野兔之患").writeString(state).writeString("").writeInt(60).writeInt(100);
        c.writeShort((short) 1).writeInt(9001).writeString("mnst").writeString("野兔").writeInt(1).writeInt(killed);
        c.writeShort((short) 2);
        c.writeInt(1001).writeString("prop").writeString("金创药").writeInt(2).writeString("").writeString("award").writeInt(1);
        c.writeInt(1004).writeString("prop").writeString("回城符").writeInt(1).writeString("").writeString("sel").writeInt(2);
        return c.writeShort((short) 0);
    }

    @Test
    public void aTakenTaskIsLoggedCountedFinishedAndHandedIn() throws Exception {
        // 8/1 accept -> 2049: the task joins the log
        assertTrue(MenuController.INSTANCE.accepts(incoming(task(reply(8, 1), 7001, "get", 0))));
        TaskInfo logged = PlayerScreen.current.findTask(7001);
        assertEquals("get", logged.getString2("state"));
        // the log row's {state} shows the ctsk name of the state code (tables as GameMain's start loads them)
        ChannelType.initTypes();
        assertEquals("进行中", logged.lookupValue("state"));
        // a kill: 8/-2 (2046) counts the target, 8/-1 (2047) "fin" makes it ready to hand in
        assertTrue(TaskFlyHandler.INSTANCE.accepts(incoming(reply(8, -2).writeInt(7001).writeString("mnst").writeInt(9001).writeInt(1))));
        assertEquals(1, ((DataModule) ((RecordList) logged.lookupValue("dsts")).getFirst()).getInt2("fnum"));
        assertTrue(TaskFlyHandler.INSTANCE.accepts(incoming(reply(8, -1).writeInt(7001).writeString("fin"))));
        assertEquals("fin", PlayerScreen.current.findTask(7001).getString2("state"));
        // the hand-in (8/4) is answered by 8/-1 "over": the task leaves the log
        assertTrue(TaskFlyHandler.INSTANCE.accepts(incoming(reply(8, -1).writeInt(7001).writeString("over"))));
        assertNull(PlayerScreen.current.findTask(7001));
    }

    @Test
    public void theRewardToPickCarriesTheAwardIdTheHandInSends() throws Exception {
        assertTrue(MenuController.INSTANCE.accepts(incoming(task(reply(8, 1), 7001, "fin", 1))));
        TaskInfo logged = PlayerScreen.current.findTask(7001);
        // only the "sel" reward is offered; tpay sends the third field of its act
        assertEquals(1, logged.countSelected());
        RecordList offered = ((Event) logged.lookupValue("iawds")).getList();
        assertEquals(1, offered.size());
        assertEquals("1004,prop,2", ((DataProvider) offered.getFirst()).getString("act"));
    }

    @Test
    public void abandoningTakesTheTaskOutOfTheLog() throws Exception {
        assertTrue(MenuController.INSTANCE.accepts(incoming(task(reply(8, 1), 7001, "get", 0))));
        // 8/3 -> 2051
        assertTrue(TaskFlyHandler.INSTANCE.accepts(incoming(reply(8, 3).writeInt(7001).writeString(""))));
        assertNull(PlayerScreen.current.findTask(7001));
    }

    @Test
    public void aRewardIconInTheTaskTextTakesItsPlaceInTheLine() throws Exception {
        // the reward line TaskInfo writes for tget/tfin: an <img> of a named icon before the name
        TextBlock text = new TextBlock();
        text.setMarkupEnabled(true);
        text.setName("<img src=\"it_1001.cpng\"/>金创药:2");
        text.computeSize(176);
        boolean icon = false;
        for (Component c = text.getFirstChild(); c != null; c = c.nextSibling)
            icon |= c instanceof ImageWidget;
        assertTrue(icon);
    }

    @Test
    public void anUnfinishedTutorialTaskPointsTheHandAtTheMenuKey() throws Exception {
        RootScreen map = HeadlessPhone.mapWithMenu();
        Component menu = map.findByText("menu");
        // 2049 with task 11022 taken (state get) starts its hint chain at the menu key (fstm)
        assertTrue(MenuController.INSTANCE.accepts(incoming(task(reply(8, 1), 11022, "get", 0))));
        assertTrue(TutorialGuide.INSTANCE.isActive());
        assertSame(menu, Game.getInstance().getTrackTarget());
        // the guide sees fstm before the menu opens: it waits for the handler to feed it again
        TutorialGuide.INSTANCE.handle("fstm", new Object[0]);
        assertTrue(TutorialGuide.INSTANCE.isActive());
        Component play = new Container();
        play.setAttribute(0, "play");
        map.addChild(play);
        TutorialGuide.INSTANCE.handle("fstm", new Object[0]);
        assertSame(play, Game.getInstance().getTrackTarget());
        // goplay's next target ("reql") is still missing when it is fed again: the guide ends
        TutorialGuide.INSTANCE.handle("goplay", new Object[0]);
        TutorialGuide.INSTANCE.handle("goplay", new Object[0]);
        assertFalse(TutorialGuide.INSTANCE.isActive());
    }

    @Test
    public void theBackpackGuidesLastHintWaitsForTheDialogOfTheRequestOpen1Sends() throws Exception {
        RootScreen map = HeadlessPhone.mapWithMenu();
        String[] targets = { "play", "rpag", "0", "open1" };
        for (int i = 0; i < targets.length; i++) {
            Component c = new Container();
            c.setAttribute(0, targets[i]);
            map.addChild(c);
        }
        TutorialGuide.initBackpackHints();
        String[] actions = { "fstm", "goplay", "goitem", "menu" };
        for (int i = 0; i < actions.length; i++)
            TutorialGuide.INSTANCE.handle(actions[i], new Object[0]);
        // the guide sees open1 before ItemController sends 2/8: it waits to be fed again
        TutorialGuide.INSTANCE.handle("open1", new Object[0]);
        assertTrue(TutorialGuide.INSTANCE.isActive());
        // the reply (kind -100 of 2/8) comes in on the connection's thread while the guide waits
        PlayerScreen.current.sprite = new SceneView("me", null);
        final Command2 firm = incoming(new Command2((byte) -100, (byte) 2, (byte) 8, (byte) 1, -1, -1, (short) 3)
            .writeString("开启仓库").writeString("花费5银").writeShort((short) 1).writeString("确定").writeString("sendpt(2,9,0)"));
        new Thread() {
            public void run() {
                try { Thread.sleep(200); } catch (InterruptedException e) { }
                GameMain.INSTANCE.handles(firm);
            }
        }.start();
        TutorialGuide.INSTANCE.handle("open1", new Object[0]);
        assertEquals("but0", Game.getInstance().getTrackTarget().getText());
        TutorialGuide.INSTANCE.clear();
        Game.getDesktop().getCurrent().setPage(null);
    }

    @Test
    public void theHandIsDrawnOnScreenAboveTheTargetsRightEdge() throws Exception {
        RootScreen map = HeadlessPhone.mapWithMenu();
        Component menu = map.findByText("menu");
        // the menu key sits low on the screen, inside a bar: its own x/y are the bar's
        Component bar = new Container();
        bar.setAttribute("layout-data", "sld(none,.4,.2,0,150)");
        menu.removeFromParent();
        bar.addChild(menu);
        map.addChild(bar);
        screenPixels();
        TutorialGuide.initMenuHints();
        int[] pixels = screenPixels();
        // the placeholder hand (img.pack/ui_hand.cpng, colour ffd040) just left of the target's
        // right edge, its foot a few pixels above the target's top
        int x = menu.getAbsoluteX() + menu.getWidth2() - 10, y = menu.getAbsoluteY() - menu.getHeight2() + 5;
        TutorialGuide.INSTANCE.clear();
        int hand = 0;
        for (int py = y; py < y + 12; py++)
            for (int px = x; px < x + 12; px++)
                hand += (pixels[py * 176 + px] & 0xffffff) == 0xffd040 ? 1 : 0;
        assertTrue(hand > 100);
    }

    @Test
    public void theTaskPagesScrollToTheirKeysPastALongText() throws Exception {
        StringBuffer talk = new StringBuffer();
        for (int i = 0; i < 20; i++)
            talk.append("村外的野兔啃光了菜地<br/>");
        String[] pages = { "tget", "tfin" };
        String[] keys = { "acet", "tpay" };
        for (int p = 0; p < pages.length; p++) {
            ItemsTest.show("risk", new DataProvider());
            DataProvider data = new DataProvider().setValue("name", "野兔之患").setValue("ttalk", talk.toString());
            data.setBoolean("visi", true);
            PageView page = MainMIDlet.loadResult(pages[p], data, true);
            screenPixels();
            Component key = page.findByText(keys[p]);
            for (int i = 0; i < 5 && !key.isFocused(); i++)
                Game.getInstance().dispatchKey((byte) 10, 2);
            assertTrue(key.isFocused());
            // the focused key lies inside the screen once the scroll has followed it
            Component scroll = key;
            while (!(scroll instanceof ScrollContainer))
                scroll = scroll.parent;
            int bottom = key.getAbsoluteY() + key.getHeight2() - ScrollContainer.getScrollY((ScrollContainer) scroll);
            assertTrue(bottom <= 208);
            Game.getDesktop().getCurrent().setPage(null);
        }
    }

    @Test
    public void theHandInRowOpensItsPutInMenuAndAPetPutInIsHandedInByItsId() throws Exception {
        // 2049: a task ready to hand in, one equipment target
        Command2 c = reply(8, 1).writeInt(7002).writeString("药师的剑").writeString("fin").writeString("").writeInt(80).writeInt(50);
        c.writeShort((short) 1).writeInt(0).writeString("equp").writeString("任意装备").writeInt(1).writeInt(0);
        assertTrue(MenuController.INSTANCE.accepts(incoming(c.writeShort((short) 0).writeShort((short) 0))));
        ItemsTest.show("risk", new DataProvider());
        MenuController.INSTANCE.currentTask = PlayerScreen.current.findTask(7002);
        MenuController.INSTANCE.handle("tgbaks", new Object[0]);
        // the hand-in page over the map, its slot row focused: 交付物 opens 放入装备 / 放入宠物
        PageView page = Game.getRoot().getCurrentPage();
        page.getManager().setFocused(page.findByText("mpg").getFirstChild());
        MenuController.INSTANCE.handle("menu", new Object[0]);
        assertEquals(2, Game.getRoot().getCurrentPage().getHandler().getCell("opts").size());
        // 放入宠物: the pet list's ptask fills the slot with the pet, whose id 交付任务 (8/4) sends
        TaskInfo task = MenuController.INSTANCE.currentTask;
        ItemsTest.show("plst", new DataProvider());
        PlayerScreen.current.actor = new PetUnit();
        PlayerScreen.current.actor.setInt2("id", 501);
        MenuController.INSTANCE.handle("ptask", new Object[0]);
        assertEquals(501, ((ItemSlot) task.getCell("mpg").getFirst()).getItemId());
        Game.getDesktop().getCurrent().setPage(null);
    }

    @Test
    public void thePetTutorialWalksThePetListToItsBackKey() throws Exception {
        // the pet list as the role shows it: its first row is "pe0" (PlayerScreen.getPets)
        DataProvider data = new DataProvider();
        PetUnit pet = new PetUnit();
        pet.setValue("id", "pe0");
        pet.setValue("name", "小火狐");
        data.bindCell("pets", pet);
        RootScreen list = MainMIDlet.loadDocument("plst", data);
        String[] steps = { "menu", "pet", "figh" };
        for (int i = 0; i < steps.length; i++) {
            Component c = new Container();
            c.setAttribute(0, steps[i]);
            list.addChild(c);
        }
        list.showDisplay();
        // the pet chain: menu, pet, pe0, figh, then the back key
        TutorialGuide.initPetHints();
        String[] actions = { "fstm", "gopets", "menu", "figh" };
        for (int i = 0; i < actions.length; i++)
            TutorialGuide.INSTANCE.handle(actions[i], new Object[0]);
        assertTrue(TutorialGuide.INSTANCE.isActive());
        assertSame(list.findByText("!back"), Game.getInstance().getTrackTarget());
        // going back ends the guide: Game runs "!back" itself, the guide still sees it
        Game.run(new Binding("!back"));
        assertFalse(TutorialGuide.INSTANCE.isActive());
    }

    @Test
    public void theRegisterPageOpenedInGameHasASoftKeyThatLeavesIt() throws Exception {
        // in game (goreg with an account state) the page's own back row is hidden ("show" false)
        DataProvider data = new DataProvider();
        data.setValue("show", "false");
        data.setValue("bonac", "close");
        PageView page = MainMIDlet.loadResult("regt", data, true);
        assertFalse(page.findByText("back").getVisible());
        assertEquals("close", ((Binding) page.clearHover().getAttribute(51)).getName());
    }

    @Test
    public void theTaskLogMenuShowsAndAbandonsTheFocusedTask() throws Exception {
        assertTrue(MenuController.INSTANCE.accepts(incoming(task(reply(8, 1), 7001, "get", 0))));
        assertTrue(MenuController.INSTANCE.accepts(incoming(task(reply(8, 1), 7003, "get", 0))));
        RootScreen log = MainMIDlet.loadDocument("tlst", PlayerScreen.current);
        log.showDisplay();
        log.getManager().setFocused(log.findByText("7003"));
        // 详情 and 放弃 run from the option menu, which stays on top of the log while they run
        TaskFlyHandler.INSTANCE.handle("menu", new Object[0]);
        assertNotNull(log.getCurrentPage());
        TaskFlyHandler.INSTANCE.handle("msg", new Object[0]);
        assertEquals("tifo", Game.getRoot().getText());
        assertSame(PlayerScreen.current.findTask(7003), Game.getRoot().getHandler());

        log.showDisplay();
        TaskFlyHandler.INSTANCE.handle("menu", new Object[0]);
        TaskFlyHandler.INSTANCE.handle("del", new Object[0]);
        int before = wire.outgoing.size();
        TaskFlyHandler.INSTANCE.handle("delete", new Object[0]);
        assertEquals(before + 1, wire.outgoing.size());
        Command2 sent = incoming((Command2) wire.outgoing.lastElement());
        assertEquals(8, sent.major);
        assertEquals(3, sent.minor);
        assertEquals(7003, sent.readInt());
    }

    /** The drawn line of the given text, searched depth first. */
    private static Component line(Component c, String text) {
        if (c instanceof TextNode && text.equals(((TextNode) c).getName())) return c;
        Component found = null;
        for (Component k = c.getFirstChild(); k != null && found == null; k = k.nextSibling) found = line(k, text);
        return found;
    }

    @Test
    public void theTaskDetailsScrollDownToTheDescriptionUnderItsHeading() throws Exception {
        // a taken task with a description and a fly point, whose text ends in the description's heading
        Command2 c = reply(8, 1).writeInt(7001).writeString("野兔之患").writeString("get").writeString("赶走野兔。").writeInt(60).writeInt(100);
        c.writeShort((short) 1).writeInt(9001).writeString("mnst").writeString("野兔").writeInt(1).writeInt(0).writeShort((short) 0);
        c.writeShort((short) 1).writeInt(1).writeString("野兔").writeInt(7).writeInt(7).writeString("新手村");
        assertTrue(MenuController.INSTANCE.accepts(incoming(c)));
        RootScreen tifo = MainMIDlet.loadDocument("tifo", PlayerScreen.current.findTask(7001));
        tifo.showDisplay();
        screenPixels();
        for (int i = 0; i < 10; i++) Game.getPanel().dispatchKey((byte) 10, 2);
        screenPixels();
        Component heading = line(tifo, Game.getString("TASK_INFO_DES")), desc = line(tifo, "赶走野兔。");
        assertTrue(desc.getAbsoluteY() > heading.getAbsoluteY());
        int shown = desc.getAbsoluteY() - ScrollContainer.getScrollY(Game.findScrollContainer(desc));
        assertTrue(shown >= 0 && shown + desc.getHeight2() <= 208);
    }

    @Test
    public void aBattleStartClearsTheGuideAndAFinishedTutorialTaskStartsNone() throws Exception {
        HeadlessPhone.mapWithMenu();
        TutorialGuide.initMenuHints();
        assertTrue(TutorialGuide.INSTANCE.isActive());
        // a local encounter (9/1 -> 2305) clears the hints first
        MonsterActor.current = null;
        assertTrue(BattleHandler.instance.accepts(incoming(reply(9, 1).writeByte((byte) 0).writeByte((byte) 0))));
        assertFalse(TutorialGuide.INSTANCE.isActive());
        // the same task already done (fin) starts no guide
        assertTrue(MenuController.INSTANCE.accepts(incoming(task(reply(8, 1), 11022, "fin", 1))));
        assertFalse(TutorialGuide.INSTANCE.isActive());
    }

    @Test
    public void returningToTheMapFromTheEquipmentPageEndsTheEquipGuide() throws Exception {
        // the equipment page with the guide's targets: the guide stands on "0" (请按中键打开装备的菜单)
        RootScreen equip = new RootScreen();
        equip.setAttribute(0, "reql");
        String[] ids = { "menu", "play", "reql", "0" };
        for (int i = 0; i < ids.length; i++) {
            Component c = new Container();
            c.setAttribute(0, ids[i]);
            equip.addChild(c);
        }
        Game.getInstance().show(equip);
        TutorialGuide.initMenuHints();
        String[] actions = { "fstm", "goplay", "gorequ" };
        for (int i = 0; i < actions.length; i++)
            TutorialGuide.INSTANCE.handle(actions[i], new Object[0]);
        assertSame(equip.findByText("0"), Game.getInstance().getTrackTarget());
        // 返回 (!risk) leaves the page: the guide ends, so its tip does not stay on the map
        TutorialGuide.INSTANCE.handle("!risk", new Object[0]);
        assertFalse(TutorialGuide.INSTANCE.isActive());
        assertNull(Game.getInstance().getTrackTarget());
    }
}
