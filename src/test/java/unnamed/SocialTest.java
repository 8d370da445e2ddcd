/*
 * Feeds the social handlers hand-built server replies and checks what they do to the shown
 * document, the chat logs and the commands sent out. A test shows a document through Game, builds
 * a reply with reply(major, minor) and its payload fields in wire order, passes it through
 * incoming and calls a handler's accepts. Commands the handlers send are read from wire.outgoing,
 * counted from its size before the action. Statics such as PlayerScreen.current and
 * ChatPanel.selectedChannel are set for one test and put back afterwards, because all tests share
 * one HeadlessPhone setup.
 */
package unnamed;

import static unnamed.HeadlessPhone.incoming;

import static org.junit.Assert.*;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.MainMIDlet;

/**
 * Social jobs: chat lines, the inbox, GM mail, friend list and rankings, fed the reply
 * bytes the server sends through the handlers the program registers, with a document on screen.
 */
public class SocialTest {

    private static HeadlessPhone.Wire wire;
    private static PacketConnection savedParent;

    @BeforeClass
    public static void setUp() {
        // Read before HeadlessPhone.game() so tearDown can restore the game menu's parent.
        savedParent = MainMIDlet.gameMenu.getParent();
        wire = HeadlessPhone.game();
        // Created only when no earlier test made one.
        if (ChatPanel.instance == null) {
            ChatPanel.instance = new ChatPanel();
        }
    }

    @AfterClass
    public static void tearDown() {
        if (savedParent != null) {
            MainMIDlet.gameMenu.setParent(savedParent);
        }
    }

    /** A reply to fill, as the server sends it. */
    private static Command2 reply(int major, int minor) {
        // Kind 0 and sequence 3 are fixed; the tests call the handlers' accepts directly, so no
        // request has to match the sequence.
        return new Command2((byte) 0, (byte) major, (byte) minor, (byte) 1, -1, -1, (short) 3);
    }

    /** Shows an empty document with the given id and returns its data. */
    private static DataProvider show(String id) {
        RootScreen doc = new RootScreen();
        doc.setAttribute(0, id);
        DataProvider data = new DataProvider();
        doc.setHandler(data);
        Game.getInstance().show(doc);
        return data;
    }

    @Test
    public void aChannelLineLandsInItsLogAndTheAllLog() throws Exception {
        show("risk");
        Command2 lines2 = reply(15, -1).writeInt(2)
            .writeString("world").writeInt(5001).writeString("李逍遥").writeString("大家好").writeString("")
            .writeString("ctask").writeInt(0).writeString("任务").writeString("去找村长").writeString("");
        // Counts are taken first because the logs keep lines from earlier tests.
        int world = ChatPanel.getMessages("world").length;
        int all = ChatPanel.getMessages("chall").length;

        // Two lines: a world line from 5001 and a ctask line with id 0.
        assertTrue(ChatHandler.instance.accepts(incoming(lines2)));

        Object[] lines = ChatPanel.getMessages("world");
        assertEquals(world + 1, lines.length);
        assertTrue(lines[lines.length - 1].toString().indexOf("大家好") >= 0);
        // task lines are kept out of the all-channels log
        assertEquals(all + 1, ChatPanel.getMessages("chall").length);
    }

    @Test
    public void theInboxPageFillsTheListAndCountsPages() throws Exception {
        DataProvider data = show("mlst");
        // one "mail" record in the field order of mdata.pack/mail.cxml
        Command2 page = reply(11, 1).writeShort((short) 6).writeShort((short) 5).writeShort((short) 1)
            .writeInt(101).writeInt(5001).writeString("李逍遥").writeString("12-12 10:00").writeByte((byte) 0)
            .writeByte((byte) 0).writeString("你好").writeString("你好啊")
            .writeInt(0).writeInt(0).writeInt(0).writeInt(0).writeInt(0).writeInt(0).writeShort((short) 0);

        assertTrue(MailController.INSTANCE.accepts(incoming(page)));

        // The third short, 1, matches the one record that follows.
        assertEquals(1, data.getCell("_imail").size());
        MailModule mail = (MailModule) data.getCell("_imail").get(0);
        assertEquals("李逍遥", mail.getString2("from"));
        // The send time is shown without its minutes: "12-12 10:00" becomes "12-12 10".
        assertEquals("12-12 10", mail.lookupValue("stime"));
        // 6 mails at 5 a page are 2 pages
        assertEquals(2, data.getInt("apage"));
    }

    @Test
    public void aGmMessageIsATextOnlyMail() throws Exception {
        show("gmml");
        // Index of the first command that this handle call sends.
        int before = wire.outgoing.size();

        MailController.INSTANCE.handle("smgm", new Object[] { "GM", "卡住了" });

        Command2 sent = incoming((Command2) wire.outgoing.elementAt(before));
        // 11*256+2 = 2818: the two strings, then six zero ints and a zero short.
        assertEquals(11 * 256 + 2, sent.versionCode());
        assertEquals("GM", sent.readString());
        assertEquals("卡住了", sent.readString());
        for (int i = 0; i < 6; i++) assertEquals(0, sent.readInt());
        assertEquals(0, sent.readShort());
    }

    @Test
    public void anOfflineFriendShowsTheOfflineText() throws Exception {
        DataProvider data = show("fdls");
        Command2 list = reply(16, 8).writeShort((short) 2).writeShort((short) 16).writeShort((short) 2)
            .writeInt(5002).writeString("赵灵儿").writeShort((short) 45).writeString("在线")
            .writeInt(5003).writeString("林月如").writeShort((short) 28).writeString("");

        assertTrue(GameMenuHandler.instance.accepts(incoming(list)));

        RecordList rows = data.getCell("_flst");
        assertEquals(2, rows.size());
        assertEquals("在线", ((DataProvider) rows.get(0)).getString("state"));
        // An empty state string is replaced by the text stored under noonline in gameProps.
        assertEquals(MainMIDlet.gameProps.getString("noonline"), ((DataProvider) rows.get(1)).getString("state"));
    }

    @Test
    public void aRankingPageFillsTheBoard() throws Exception {
        DataProvider data = show("llst");
        Command2 board = reply(16, 12).writeShort((short) 33).writeShort((short) 16).writeShort((short) 1)
            .writeInt(5002).writeString("赵灵儿").writeString("fashi").writeInt(45);

        assertTrue(GameMenuHandler.instance.accepts(incoming(board)));

        assertEquals(1, data.getCell("rlst").size());
        // The int after the job name becomes the row's value.
        assertEquals(45, ((DataProvider) data.getCell("rlst").get(0)).getInt("value"));
        // 33 entries at 16 a page are 3 pages
        assertEquals(3, data.getInt("apage"));
    }

    @Test
    public void aPrivateEchoShowsOnTheOpenPrivateTab() throws Exception {
        show("risk");
        ChatHandler.openChatLog();
        // Selects the private tab of the opened chat log by its channel index, passed as a string.
        ChatHandler.instance.handle("olfs", new Object[] {String.valueOf(ChatPanel.indexOfChannel("prvte"))});
        ChatPanel.selectedChannel = "prvte";
        // statusText is the partner name that the echo is credited to.
        ChatPanel.instance.statusText = "林月如";

        assertTrue(ChatHandler.instance.accepts(incoming(reply(15, 1).writeInt(2))));

        assertTrue(ChatPanel.instance.getValue("cham").toString().indexOf("林月如") >= 0);
        // Resets the static channel so later tests start on map.
        ChatPanel.selectedChannel = "map";
    }

    @Test
    public void aPrivateEchoKeepsTheRecipientAsRecentPartner() throws Exception {
        show("risk");
        ChatPanel.selectedChannel = "prvte";
        ChatPanel.instance.statusText = "赵灵儿";
        int before = ChatPanel.getMessages("prvte").length;

        // The echo carries only an int; the name comes from statusText, and the line is added to
        // the prvte log.
        assertTrue(ChatHandler.instance.accepts(incoming(reply(15, 1).writeInt(1))));

        RecordList recent = ChatPanel.instance.getCell("sptn");
        assertEquals("赵灵儿", ((DataProvider) recent.get(recent.size() - 1)).getValue("name"));
        assertEquals(before + 1, ChatPanel.getMessages("prvte").length);
        ChatPanel.selectedChannel = "map";
    }

    @Test
    public void aRemovedFriendReloadsTheSamePage() throws Exception {
        show("risk");
        // Opens the friend list; the list reply below, with 20 friends at 16 a page and no rows,
        // sets up its paging.
        GameMenuHandler.instance.handle("gofred", new Object[] { "fdls" });
        assertEquals("fdls", Game.getRoot().getText());
        GameMenuHandler.instance.accepts(incoming(reply(16, 8).writeShort((short) 20).writeShort((short) 16).writeShort((short) 0)));
        int before = wire.outgoing.size();

        // A removal reply makes the handler ask for the friend list again: 16*256+8 = 4104,
        // starting with a short of 0.
        assertTrue(GameMenuHandler.instance.accepts(incoming(reply(16, 9).writeInt(5002))));

        Command2 sent = incoming((Command2) wire.outgoing.elementAt(before));
        assertEquals(16 * 256 + 8, sent.versionCode());
        assertEquals(0, sent.readShort());
    }

    @Test
    public void anEmptiedLastInboxPageStepsBackOnePage() throws Exception {
        show("risk");
        MailController.INSTANCE.handle("gomail", new Object[] { "mlst" });
        DataProvider data = Game.getRoot().getHandler();
        // 6 mails at 5 a page make two pages, so npage can move to page 2.
        MailController.INSTANCE.accepts(incoming(reply(11, 1).writeShort((short) 6).writeShort((short) 5).writeShort((short) 0)));
        MailController.INSTANCE.handle("npage", new Object[0]);
        // the only mail of page 2 is gone: 5 mails are one page
        MailController.INSTANCE.accepts(incoming(reply(11, 1).writeShort((short) 5).writeShort((short) 5).writeShort((short) 0)));

        // 5 mails now fit on one page, so the current page steps back from 2 to 1.
        assertEquals(1, data.getInt("cpage"));
        assertEquals(1, data.getInt("apage"));
    }

    @Test
    public void aFactionPageListsMembersWithTheirTitles() throws Exception {
        DataProvider data = show("falt");
        Command2 page = reply(12, 3).writeShort((short) 2).writeShort((short) 16).writeShort((short) 1)
            .writeInt(7).writeString("小明").writeShort((short) 12).writeString("male").writeString("boss")
            .writeString("帮主").writeString("在线");

        assertTrue(MenuHandler.INSTANCE.accepts(incoming(page)));

        DataProvider row = (DataProvider) data.getCell("_faclst").get(0);
        assertEquals("boss", row.getValue("tag"));
        assertEquals("帮主", row.getValue("office"));
        // 2 members at 16 a page make one page.
        assertEquals(1, data.getInt("fapag"));
    }

    @Test
    public void theApprenticeListShowsEachApprentice() throws Exception {
        DataProvider data = show("prot");

        // The leading byte, 1, is the count of apprentice records that follow.
        assertTrue(GameMenuHandler.instance.accepts(incoming(reply(16, 19).writeByte((byte) 1)
            .writeInt(5003).writeString("林月如").writeString("剑客").writeInt(28))));

        assertEquals("林月如", ((DataProvider) data.getCell("prlt").get(0)).getValue("name"));
    }

    @Test
    public void theActivityListOpensItsPage() throws Exception {
        show("risk");

        assertTrue(GameMenuHandler.instance.accepts(incoming(reply(16, 29).writeShort((short) 1)
            .writeInt(1).writeString("新手礼包").writeString("等级达到10级可领取"))));

        // An activity list reply opens the acli page on its own, even while risk is shown.
        assertEquals("acli", Game.getRoot().getText());
        assertEquals("新手礼包", ((DataProvider) Game.getRoot().getHandler().getCell("tlst").get(0)).getValue("tit"));
    }

    /** The user's role as PlayerScreen.current, with the "role" record fields and id 7. */
    private static PlayerScreen me() {
        // The role gets typeCode "role", the role definition and id 7, which the team test expects
        // in the leave command.
        PlayerScreen me = new PlayerScreen();
        PetUnit role = new PetUnit();
        role.typeCode = "role";
        role.empty = false;
        role.props = new GroupSizes(new String[0]);
        role.definition = DataModule.loadDefinition("role");
        role.setInt2("id", 7);
        role.setInt2("port", 0);
        me.setState(role);
        return me;
    }

    @Test
    public void lookingAtANearbyPlayerOpensHisPage() throws Exception {
        show("risk");
        // a "lkrl" record: id, name, sex, hair, face, cplx, job, grade, leftt, rigtt (bare hands), fana, mast, sp,
        // gear, pet, pet skills
        Command2 look = reply(2, 5).writeInt(5002).writeString("赵灵儿").writeString("fmale").writeString("01")
            .writeString("01").writeString("01").writeString("法师").writeShort((short) 45).writeString("")
            .writeString("").writeString("逍遥派").writeString("无").writeByte((byte) 1)
            .writeString("布衣 1级").writeString("小火狐 5级").writeString("火球");

        assertTrue(MenuHandler.INSTANCE.accepts(incoming(look)));

        assertEquals("cmsg", Game.getRoot().getText());
        DataProvider page = Game.getRoot().getHandler();
        assertEquals("赵灵儿", ((PlayerScreen) page).getState().getString("name"));
        // with a pet the page has four tabs; the next one is the gear
        assertEquals(4, page.getInt("pn"));
        // nmsg moves to the next tab: pc becomes 2 and focus lands on the tab box tb2.
        ChatHandler.instance.handle("nmsg", new Object[0]);
        assertEquals(2, page.getInt("pc"));
        assertEquals("tb2", ((DocumentView) Game.getRoot().findByText("tf")).getFocusedBox().getText());
    }

    @Test
    public void leavingATeamIsSentOnlyWithOtherMembers() throws Exception {
        show("risk");
        PlayerScreen saved = PlayerScreen.current;
        PlayerScreen.current = me();
        int before = wire.outgoing.size();
        try {
            GameMenuHandler.instance.handle("leave", new Object[0]);
            // Without a roster nothing is sent.
            assertEquals(before, wire.outgoing.size());

            PlayerScreen.current.roster = new ActorList();
            PlayerScreen.current.roster.addActor(PlayerScreen.current);
            PlayerScreen.current.roster.addActor(new PlayerScreen());
            // With the role and one other member, leave sends 16*256+5 = 4101 carrying the role id
            // 7.
            GameMenuHandler.instance.handle("leave", new Object[0]);

            Command2 sent = incoming((Command2) wire.outgoing.elementAt(before));
            assertEquals(16 * 256 + 5, sent.versionCode());
            assertEquals(7, sent.readInt());
        } finally {
            // Restores the shared current player even when an assert fails.
            PlayerScreen.current = saved;
        }
    }

    @Test
    public void aLeaderLeftAloneNoLongerWalksItsFormerMember() {
        PlayerScreen leader = new PlayerScreen();
        PlayerScreen member = new PlayerScreen();
        leader.sprite = new SceneView("leader", null);
        member.sprite = new SceneView("member", null);
        ActorList team = new ActorList();
        team.addActor(leader);
        team.addActor(member);
        // Inserting the leader at the head of a team that includes the member links the member's
        // sprite after the leader's.
        team.insertActor(leader, 0);
        assertSame(member.getSprite(), leader.getSprite().next);

        ActorList alone = new ActorList();
        alone.addActor(new PlayerScreen());
        // Placed at the head of a team without the former member, the leader's sprite no longer
        // points to it.
        alone.insertActor(leader, 0);
        assertNull(leader.getSprite().next);
    }

    @Test
    public void theFactionFieldsPushedAfterCreationLandInTheRole() throws Exception {
        show("risk");
        PlayerScreen saved = PlayerScreen.current;
        PlayerScreen.current = me();
        try {
            // A 2,-1 push is a field name and value pair written into the current role.
            assertTrue(MenuHandler.INSTANCE.accepts(incoming(reply(2, -1).writeString("fana").writeString("青云帮"))));
            assertTrue(MenuHandler.INSTANCE.accepts(incoming(reply(2, -1).writeString("faof").writeString("boss"))));

            assertEquals("青云帮", PlayerScreen.current.getString("fana"));
            assertEquals("boss", PlayerScreen.current.getString("faof"));
        } finally {
            PlayerScreen.current = saved;
        }
    }

    @Test
    public void aSpeakerLinkInTheChatLogIsReachedByKeysAndOpensItsOptions() throws Exception {
        show("risk");
        // The layout and focus moves below need the style sheet applied.
        Game.applyStyle("style.gcss");
        PlayerScreen saved = PlayerScreen.current;
        PlayerScreen.current = me();
        // the action handlers the program registers at start (MainMIDlet.registerHandler)
        Game.loop().addFrame(ChatHandler.instance);
        try {
            ChatHandler.instance.accepts(incoming(reply(15, -1).writeInt(1).writeString("world").writeInt(5001)
                .writeString("李逍遥").writeString("你好").writeString("")));
            ChatHandler.openChatLog();
            RootScreen log = Game.getRoot();
            // The log is laid out and rendered at 176×208, so the key presses below act on a drawn
            // log.
            log.setBounds(0, 0, 176, 208);
            log.layout();
            log.render(javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
            FocusManager keys = log.getManager();
            // Presses key 2 up to 20 times until a Container, the speaker link, holds focus; the
            // limit keeps the loop from running forever.
            for (int i = 0; i < 20 && !(keys.getFocused() instanceof Container); i++) {
                keys.dispatchKey((byte) 10, 2);
            }
            // the name is written "pn(world,5001)]": the call ends at its parenthesis
            assertEquals("pn(world,5001)]", ((Container) keys.getFocused()).getText2());

            // Key 16 on the link opens the option dialog, whose first option is cslg.
            keys.dispatchKey((byte) 10, 16);

            assertEquals("cslg", ((DataProvider) Game.getInstance().getDialog().getHandler().getCell("opts").get(0)).getValue("id"));
        } finally {
            // Removing the frame in finally keeps ChatHandler from handling events in later tests.
            Game.loop().removeFrame(ChatHandler.instance);
            PlayerScreen.current = saved;
        }
    }

    @Test
    public void factionTitlesFillTheFiveInputsAndAreSavedInRankOrder() throws Exception {
        show("risk");
        MenuHandler.INSTANCE.handle("gofact", new Object[] { "fwch" });
        Command2 titles = reply(12, 17);
        String[] ranks = { "boss", "vboss", "elder", "cock", "memb" };
        // Five rank and title pairs, boss first.
        for (int i = 0; i < 5; i++) titles.writeString(ranks[i]).writeString("称号" + i);

        assertTrue(MenuHandler.INSTANCE.accepts(incoming(titles)));

        RootScreen page = Game.getRoot();
        // Input fwch1 holds the title of the second pair.
        assertEquals("称号1", ((TextInput) page.findByText("fwch1")).getName());
        int before = wire.outgoing.size();
        MenuHandler.INSTANCE.handle("fwgb", new Object[0]);
        // The last command sent is the save: 12*256+18 = 3090, with the pairs in the same rank
        // order.
        Command2 sent = incoming((Command2) wire.outgoing.elementAt(wire.outgoing.size() - 1));
        assertEquals(12 * 256 + 18, sent.versionCode());
        assertEquals("boss", sent.readString());
        assertEquals("称号0", sent.readString());
        assertEquals("vboss", sent.readString());
        assertEquals("称号1", sent.readString());
        assertTrue(wire.outgoing.size() > before);
    }
}
