/*
 * Each test builds a server reply with reply() and record(), passes it through incoming() to a
 * handler's accepts or handles, and checks the result: the top layer's page text, its handler
 * data, the saved user properties or the last command on the login wire. setUp runs once for the
 * class, and document() shows a fresh root before each test. MainMIDlet.userProps,
 * PlayerScreen.current and the GameMain fields are static, so values one test writes are still
 * there in later tests.
 */
package unnamed;

import static unnamed.HeadlessPhone.incoming;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.MainMIDlet;

/**
 * Account jobs: settings before login, free play and login replies, area and line lists,
 * the role list and entering the game, fed the reply bytes the stand-in sends through the
 * program's handlers, with the pages they open.
 */
public class AccountTest {

    /**
     * Set in setUp as the parent of loginMenu, so a request the menu sends can be read back with
     * login.last().
     */
    private static HeadlessPhone.Wire login;
    private static HeadlessPhone.Wire game;

    @BeforeClass
    public static void setUp() {
        HeadlessPhone.installRms();
        game = HeadlessPhone.game();
        // userProps must be loaded before the put below writes to it.
        MainMIDlet.loadUserProperties();
        MainMIDlet.userProps.put("phonenum", "13800000000");
        login = new HeadlessPhone.Wire(1);
        MainMIDlet.loginMenu.setParent(login);
    }

    @Before
    public void document() {
        // Each test starts from the same shown root (id "rsld", empty DataProvider), so page()
        // reads only what that test opened.
        RootScreen doc = new RootScreen();
        doc.setAttribute(0, "rsld");
        doc.setHandler(new DataProvider());
        Game.getInstance().show(doc);
    }

    /**
     * major and minor select the message; a command's versionCode is major*256+minor, so the area
     * request (1, 6) reads back as 262.
     */
    private static Command2 reply(int major, int minor) {
        return new Command2((byte) 0, (byte) major, (byte) minor, (byte) 1, -1, -1, (short) 3);
    }

    /**
     * Returns the top layer's text, the page id such as "setg" or "arlt" that the assertions
     * compare.
     */
    private static String page() {
        return Game.getTopLayer().getText();
    }

    /** One record of the given definition with every field at its default, nested lists empty. */
    private static Command2 record(Command2 c, String type, int id, String name) {
        // Fields are written in the definition's key order, so the bytes follow the order the
        // reader expects. A few keys get fixed values, and the rest are written by type. Any other
        // field is a list written as a short count of 0. Returns c so calls can nest, as in
        // record(record(areas, ...), ...).
        StringTable def = DataModule.loadDefinition(type);
        for (int i = 0; i < def.size(); i++) {
            String key = def.getKey(i);
            String t = def.get(i, "type");
            if ("id".equals(key)) c.writeInt(id);
            else if ("name".equals(key)) c.writeString(name);
            else if ("sex".equals(key)) c.writeString("male");
            else if ("hair".equals(key) || "face".equals(key) || "cplx".equals(key)) c.writeString("01");
            else if ("byte".equals(t)) c.writeByte((byte) 0);
            else if ("short".equals(t)) c.writeShort((short) 0);
            else if ("int".equals(t)) c.writeInt(0);
            else if ("string".equals(t)) c.writeString("");
            else if ("weqps".equals(key)) {
                // one equipment set with nothing worn
                c.writeShort((short) 1);
                // One zero byte per equipment slot: the set is present but empty.
                for (int k = 0; k < PetUnit.equipSlots.length; k++) c.writeByte((byte) 0);
            } else c.writeShort((short) 0);
        }
        return c;
    }

    @Test
    public void settingsToggleTheConnectionTypeAndAreSaved() {
        // From "httpa", one "chag" on netset followed by "sset" must store "httpd", make the net
        // type 0 and return to "main".
        MainMIDlet.userProps.put("netset", "httpa");
        GameMain.INSTANCE.handle("goroot", new Object[] { "setg" });
        assertEquals("setg", page());

        GameMain.INSTANCE.handle("chag", new Object[] { "netset" });
        GameMain.INSTANCE.handle("sset", null);

        assertEquals("httpd", MainMIDlet.userProps.getString("netset"));
        assertEquals(0, MainMIDlet.getNetType());
        assertEquals("main", page());
    }

    @Test
    public void freePlayReplyKeepsTheGuestAccount() throws Exception {
        // a setting saved again before it: the account must still be read back after a restart
        MainMIDlet.userProps.put("netset", "httpa");
        // Reply (1, 8) fields in read order: id, name, password, a byte, area id and name, line id
        // and name, an int and a byte.
        Command2 r = reply(1, 8).writeInt(10007).writeString("游客10007").writeString("123456").writeByte((byte) 0)
                .writeInt(1).writeString("一区").writeInt(1).writeString("一线").writeInt(101).writeByte((byte) 2);

        assertTrue(GameMain.INSTANCE.accepts(incoming(r)));

        // Once the reply is accepted, commands from the login menu carry the guest id as arg1.
        assertEquals(10007, MainMIDlet.loginMenu.createCommand((byte) 1, (byte) 1).arg1);
        assertEquals("游客10007", MainMIDlet.userProps.getString("uname"));
        assertEquals("123456", MainMIDlet.userProps.getString("upass"));
        assertEquals("10007", MainMIDlet.userProps.getString("uid"));
        // Dropping userProps and loading it again proves the account was stored, not only kept in
        // memory.
        MainMIDlet.userProps = null;
        MainMIDlet.loadUserProperties();
        assertEquals("游客10007", MainMIDlet.userProps.getString("uname"));
        assertEquals("123456", MainMIDlet.userProps.getString("upass"));
    }

    @Test
    public void aTakenAccountNameShowsTheAccountErrorPage() throws Exception {
        Command2 r = reply(1, 3).writeString("该帐号已被注册").writeString("111");
        // With kind -5, handles() routes the reply to page "reer", whose handler keeps the second
        // string under "acco".
        r.kind = -5;

        assertTrue(GameMain.INSTANCE.handles(incoming(r)));

        assertEquals("reer", page());
        assertEquals("111", Game.getTopLayer().getHandler().getString("acco"));
    }

    @Test
    public void areasThenLinesOfTheChosenArea() throws Exception {
        // The short count 2 comes before the two area records.
        Command2 areas = reply(1, 5).writeShort((short) 2);
        record(record(areas, "area", 1, "一区"), "area", 2, "二区");
        assertTrue(GameMain.INSTANCE.accepts(incoming(areas)));
        assertEquals("arlt", page());
        assertEquals(2, Game.getTopLayer().getHandler().getCellCount("_areaL"));

        // Choosing area 2 sends request (1, 6) with the area id as an int and records it in
        // areaId.
        GameMain.INSTANCE.handle("gooute", new Object[] { "lnlt", "2", "二区" });
        Command2 asked = login.last();
        assertEquals(1 * 256 + 6, asked.versionCode());
        assertEquals(2, asked.readInt());
        assertEquals(2, GameMain.INSTANCE.areaId);

        // The line list is kept in GameMain.lineData, not in the top layer's handler.
        Command2 lines = reply(1, 6).writeShort((short) 2);
        record(record(lines, "line", 1, "一线"), "line", 2, "二线");
        assertTrue(GameMain.INSTANCE.accepts(incoming(lines)));
        assertEquals("lnlt", page());
        assertEquals(2, GameMain.INSTANCE.lineData.getCellCount("_lineL"));
    }

    @Test
    public void roleListThenEnteringBuildsThePlayer() throws Exception {
        // The first short gives 3 role slots and the second gives 1 record, so the list shows one
        // filled slot followed by detached ones.
        Command2 roles = reply(2, 1).writeShort((short) 3).writeShort((short) 1);
        record(roles, "srle", 101, "adg");
        assertTrue(MenuHandler.INSTANCE.accepts(incoming(roles)));
        assertEquals("rllt", page());
        RecordList slots = Game.getTopLayer().getHandler().getCell("rllt");
        assertEquals(3, slots.size());
        PlayerScreen first = (PlayerScreen) slots.getFirst();
        assertFalse(first.detached);
        assertEquals("adg", first.getName());
        assertTrue(((PlayerScreen) first.getNext()).detached);

        // Two bytes, the role record, then two empty list counts.
        Command2 enter = reply(2, 4).writeByte((byte) 0).writeByte((byte) 0);
        record(enter, "role", 101, "adg").writeShort((short) 0).writeShort((short) 0);
        assertTrue(MenuHandler.INSTANCE.accepts(incoming(enter)));

        // Entering makes the role the current player and its id the arg1 of the game menu's
        // commands.
        assertEquals("adg", PlayerScreen.current.getName());
        assertEquals(101, MainMIDlet.gameMenu.createCommand((byte) 2, (byte) 1).arg1);
    }

    @Test
    public void clientInfoNamesTheDeviceTheSocketAndTheDataPlan() throws Exception {
        MainMIDlet.userProps.put("fluxset", "low");
        // buildClientInfo is private and static, so it is called through reflection with no
        // arguments.
        Method m = GameMain.class.getDeclaredMethod("buildClientInfo", new Class[0]);
        m.setAccessible(true);
        String info = (String) m.invoke(null, new Object[0]);

        // key=value fields joined by '|'; phone comes from setUp and flux from fluxset.
        assertTrue(info, info.startsWith("ua=" + MainMIDlet.deviceId + "|dua=NokiaN73|cnl=001|ver=1.0.3|phone=13800000000|cnet=scket|frame="));
        assertTrue(info, info.indexOf("|flux=low|rver=") > 0);
        assertTrue(info, info.indexOf("|test=") > 0);
    }

    @Test
    public void aKickOutPushResetsToTheMainMenu() throws Exception {
        // A role is entered first so the kick-out has a current player to clear.
        Command2 enter = reply(2, 4).writeByte((byte) 0).writeByte((byte) 0);
        record(enter, "role", 102, "kto").writeShort((short) 0).writeShort((short) 0);
        assertTrue(MenuHandler.INSTANCE.accepts(incoming(enter)));
        assertNotNull(PlayerScreen.current);

        // Reply (1, -3) carries the message shown on page "firm" under "mess".
        assertTrue(MenuHandler.INSTANCE.accepts(incoming(reply(1, -3).writeString("您的帐号已在别处登录。"))));
        assertNull(PlayerScreen.current);
        // back on the main menu, the message shown above it
        assertEquals("firm", page());
        assertEquals("您的帐号已在别处登录。", Game.getTopLayer().getHandler().getString("mess"));
    }
}
