/*
 * Runs the character screens against hand-built server replies. Each test writes a packet with
 * reply(major, minor), wraps it with HeadlessPhone.incoming and passes it to the handler that
 * takes it, then checks what landed on PlayerScreen.current or on the data of a screen opened with
 * show. The wire from HeadlessPhone.game() is made once for the class, while a fresh grade-12 role
 * replaces PlayerScreen.current before each test. Packets the client sends are found by noting the
 * size of wire.outgoing before the action and reading the element at that index. A screen is shown
 * before its reply arrives, since the handlers fill the data of the screen on display.
 */
package unnamed;

import static unnamed.HeadlessPhone.incoming;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.MainMIDlet;

/**
 * Character jobs: own stats, skill stones, hotkeys, recipes, pets, the pet handbook,
 * status effects, achievements and reputation, fed the reply bytes the server sends through the
 * handlers the program registers, with a document on screen.
 */
public class CharacterTest {

    /**
     * Holds the packets the client sends; tests read only what was added after their own action.
     */
    private static HeadlessPhone.Wire wire;

    @BeforeClass
    public static void setUp() {
        wire = HeadlessPhone.game();
    }

    @Before
    public void role() {
        // A new role each time keeps one test's stones, skills and pets out of the next.
        PlayerScreen.current = HeadlessPhone.role();
        PlayerScreen.current.getState().setInt2("grade", 12);
    }

    private static Command2 reply(int major, int minor) {
        // All replies share this header and differ only in the major and minor numbers.
        // versionCode reads these back as major * 256 + minor, so 2/19 is 531.
        return new Command2((byte) 0, (byte) major, (byte) minor, (byte) 1, -1, -1, (short) 3);
    }

    private static DataProvider show(String id, DataProvider data) {
        RootScreen doc = new RootScreen();
        doc.setAttribute(0, id);
        // The handler set here is the same object that is returned, so the test can read what the
        // reply handler wrote into it.
        doc.setHandler(data);
        Game.getInstance().show(doc);
        return data;
    }

    /** A pet record in the field order of mdata.pack/pet.cxml, no skills. */
    private static Command2 pet(Command2 c, int id, String name, int point) {
        // Fields are written one for one in the record's order. Since the reader takes the bytes
        // in sequence, dropping or reordering one would shift every later field.
        c.writeInt(id).writeString(name).writeString("pt").writeInt(5).writeInt(2).writeString("rest").writeInt(0)
            .writeInt(30).writeInt(200);
        for (int i = 0; i < 4; i++) c.writeInt(90);
        for (int i = 0; i < 5; i++) c.writeInt(8);
        for (int i = 0; i < 7; i++) c.writeInt(10);   // battle values miatt .. fastn
        c.writeInt(point).writeInt(80);
        for (int i = 0; i < 4; i++) c.writeByte((byte) 0);
        return c.writeString("").writeString("").writeString("").writeInt(80).writeString("");
    }

    @Test
    public void theStatsPushSetsEveryStatOfTheRole() throws Exception {
        Command2 stats = reply(2, -7);
        // Eighteen ints from 100 to 117: hp is the first, luck the eleventh (110) and rblow the
        // last (117).
        for (int i = 0; i < 18; i++) stats.writeInt(100 + i);

        assertTrue(MenuHandler.INSTANCE.accepts(incoming(stats)));

        assertEquals(100, PlayerScreen.current.getState().getInt2("hp"));
        assertEquals(110, PlayerScreen.current.getState().getInt2("luck"));
        assertEquals(117, PlayerScreen.current.getState().getInt2("rblow"));
    }

    @Test
    public void anOpenedStoneSlotBecomesEmptyAndUsable() throws Exception {
        // -1 marks a closed slot. The reply's byte 1 opens slot 1, which turns to 0, while slot 2
        // stays closed.
        PlayerScreen.current.stoneStates = new byte[] { -1, -1, -1, -1 };

        assertTrue(SkillCommandHandler.instance.accepts(incoming(reply(2, 9).writeByte((byte) 1))));

        assertEquals(0, PlayerScreen.current.stoneStates[1]);
        assertEquals(-1, PlayerScreen.current.stoneStates[2]);
    }

    @Test
    public void anInlaidStoneFillsTheSelectedSlotAndMarksItHeld() throws Exception {
        PlayerScreen.current.stoneStates = new byte[] { 0, 0, -1, -1 };
        PlayerScreen.current.skillGrid = new DataModule[3][];
        PlayerScreen.current.skillGrid[2] = new DataModule[] { new GameItem(), new GameItem(), new GameItem(), new GameItem() };
        // Row 2 of the grid holds the four stone cells, and stoneIndex 1 picks the one the reply
        // fills. The skill therefore lands in skillGrid[2][1], and that slot's state turns from 0
        // to 1.
        PlayerScreen.current.stoneIndex = 1;
        // skil fields in the order of mdata.pack/skil.cxml (no effects)
        Command2 skil = reply(6, 4).writeInt(3101).writeString("疾风石板").writeString("jcgj").writeInt(2).writeInt(1)
            .writeInt(8).writeString("monor").writeString("rslat").writeString("").writeString("").writeString("ui_sk")
            .writeString("").writeString("").writeString("enemy").writeInt(15).writeInt(130).writeShort((short) 0)
            .writeString("ui_sk");

        assertTrue(SkillCommandHandler.instance.accepts(incoming(skil)));

        assertEquals("疾风石板", PlayerScreen.current.skillGrid[2][1].getName());
        assertTrue(PlayerScreen.current.skillGrid[2][0].empty);
        assertEquals(1, PlayerScreen.current.stoneStates[1]);
        // its 说明 names the range from the skill code table (cskl)
        assertTrue(((GameItem) PlayerScreen.current.skillGrid[2][1]).getLabel().indexOf("作用范围:单体") >= 0);
    }

    @Test
    public void keyOneOnASkillRowSetsHotkeyOne() throws Exception {
        SkillCommandHandler.shortcutMap = new Hashtable();
        GameItem skill = new GameItem();
        skill.typeCode = "skil";
        skill.empty = false;
        skill.setInt2("id", 3101);
        // The skill is bound on the role as rskil, and the skli document is built on that role, so
        // the first child of sl is the row focused below.
        PlayerScreen.current.bindCell("rskil", skill);
        RootScreen skli = MainMIDlet.loadDocument("skli", PlayerScreen.current);
        skli.showDisplay();
        skli.getManager().setFocused(skli.findByText("sl").getFirstChild());
        // Index of the first packet the key press will send.
        int before = wire.outgoing.size();
        // The handler is added as a frame of the loop so the key reaches it. It is taken off right
        // after so later tests do not get it.
        Game.loop().addFrame(SkillCommandHandler.instance);

        // Key code 49 is the character '1'. The binding is stored as s_ plus the skill id and sent
        // at once as a 2/19 packet.
        assertTrue(skli.getManager().dispatchKey((byte) 10, 49));
        Game.loop().removeFrame(SkillCommandHandler.instance);

        assertEquals("s_3101", SkillCommandHandler.shortcutMap.get(new Integer(1)));
        assertEquals(2 * 256 + 19, incoming((Command2) wire.outgoing.elementAt(before)).versionCode());
    }

    @Test
    public void hotkeysLoadFromThePushAndAreSavedAsFourPairs() throws Exception {
        // entering the game (516) starts an empty binding table
        SkillCommandHandler.shortcutMap = new Hashtable();
        // One binding follows: slot 3 bound to s_102.
        assertTrue(MenuHandler.INSTANCE.accepts(incoming(reply(2, -13).writeInt(1).writeInt(3).writeString("s_102"))));
        assertEquals("s_102", SkillCommandHandler.shortcutMap.get(new Integer(3)));
        int before = wire.outgoing.size();

        SkillCommandHandler.saveShortcuts();

        Command2 sent = incoming((Command2) wire.outgoing.elementAt(before));
        assertEquals(2 * 256 + 19, sent.versionCode());
        // The save writes a count of 4 and then slot and value pairs. Slot 1 has no binding and
        // goes out as an empty string before slot 3's s_102.
        assertEquals(4, sent.readInt());
        assertEquals(1, sent.readInt());
        assertEquals("", sent.readString());
        assertEquals(3, sent.readInt());
        assertEquals("s_102", sent.readString());
    }

    @Test
    public void aRecipePageFillsTheListWithCountsAndPages() throws Exception {
        DataProvider data = show("flst", new DataProvider().setValue("pf", "1"));
        // 3 recipes at a page size of 2 make two pages, so page 1 shows 1/2. The closing short 4
        // becomes the recipe's num.
        Command2 page = reply(6, 7).writeShort((short) 3).writeShort((short) 2).writeShort((short) 1)
            .writeInt(401).writeString("铁剑").writeString("it").writeInt(1).writeInt(0).writeInt(1).writeString("").writeInt(0).writeString("")
            .writeShort((short) 4);

        assertTrue(SkillCommandHandler.instance.accepts(incoming(page)));

        assertEquals("1/2", data.getValue("pfpn"));
        DataProvider recipe = (DataProvider) data.getCell("make").get(0);
        assertEquals(4, recipe.getInt("num"));
    }

    @Test
    public void aRecipePageWithoutAPageSizeIsNotAccepted() throws Exception {
        show("flst", new DataProvider().setValue("pf", "1"));
        // The second short is the page size; with 0 the handler returns false from accepts.
        Command2 page = reply(6, 7).writeShort((short) 3).writeShort((short) 0);

        assertFalse(SkillCommandHandler.instance.accepts(incoming(page)));
    }

    @Test
    public void stopOnTheCraftingViewOverTheRecipesClosesItAndEndsTheBatch() throws Exception {
        show("flst", new DataProvider().setValue("pf", "1").setValue("mins", "2"));
        DataProvider make = new DataProvider().setValue("id", "401").setValue("mkmn", "2").setValue("mkcu", "1");
        // makeData is not accessible to the test, so reflection puts a batch with mkmn 2 and mkcu
        // 1 in place.
        java.lang.reflect.Field field = SkillCommandHandler.class.getDeclaredField("makeData");
        field.setAccessible(true);
        field.set(SkillCommandHandler.instance, make);
        // Opens the crafting view over the recipe list, so stop has a page to close.
        MainMIDlet.loadResult("mlod", make, true);

        assertFalse(SkillCommandHandler.instance.handle("stop", new Object[0]));

        assertNull(Game.getRoot().getCurrentPage());
        // Stop closes the view, leaving no current page, and sets mkmn to 0.
        assertEquals(0, make.getInt("mkmn"));
    }

    @Test
    public void aWarehousePageAlwaysHoldsFourCells() throws Exception {
        DataProvider data = show("pewh", new DataProvider());
        // 5 is the total and a single pet record follows it.
        Command2 page = pet(reply(12, 11).writeShort((short) 5).writeShort((short) 1), 511, "石龟", 0);

        assertTrue(MenuController.INSTANCE.accepts(incoming(page)));

        // The page is padded with empty pets to four cells.
        assertEquals(4, data.getCell("pets").size());
        assertEquals("石龟", ((PetUnit) data.getCell("pets").get(0)).getName());
        assertTrue(((PetUnit) data.getCell("pets").get(1)).isEmpty());
        // the view shows the name row of a pet only, "(空)" for the padding
        assertEquals("true", ((PetUnit) data.getCell("pets").get(0)).getString("vpet"));
        assertEquals("false", ((PetUnit) data.getCell("pets").get(1)).getString("vpet"));
        // 5 pets at 4 a page are 2 pages
        assertEquals(2, data.getInt("maxp"));
    }

    @Test
    public void aPetFieldPushRenamesTheListedPet() throws Exception {
        // the role record's pet list: none yet, two open slots
        PlayerScreen.current.getState().setModule("pets", new TableReader(new ByteArrayInputStream(new byte[2]), DataModule.loadDefinition("grup"), "pet"));
        PlayerScreen.current.getState().setInt2("plnm", 2);
        // The 13/-3 push adds pet 501 to the role's list. The 13/-2 push below then gives the pet
        // id, the field name and its new value.
        assertTrue(MenuController.INSTANCE.accepts(incoming(pet(reply(13, -3), 501, "小火狐", 5))));
        assertEquals(501, PlayerScreen.current.findPetById(501).getId());

        assertTrue(MenuController.INSTANCE.accepts(incoming(reply(13, -2).writeInt(501).writeString("name").writeString("阿火"))));

        assertEquals("阿火", PlayerScreen.current.findPetById(501).getName());
    }

    @Test
    public void aSkillThePetLearnsIsKeptInItsSlot() throws Exception {
        PetUnit pet = new PetUnit();
        pet.typeCode = "pet";
        pet.empty = false;
        pet.props = new GroupSizes(new String[0]);
        pet.setInt2("bind", 1);
        // The learnt skill is written into the party actor's pet state, which is set up here with
        // bind 1.
        PlayerScreen.current.party = new MonsterActor();
        PlayerScreen.current.party.setState(pet);
        // slot 0, then the skil record: id, name, type, lever, grade, mpuse, eight texts, demg, demgp, no effects, icon2
        Command2 learnt = reply(6, 10).writeShort((short) 0).writeInt(3101).writeString("火球").writeString("gj")
            .writeInt(1).writeInt(1).writeInt(5);
        for (int i = 0; i < 8; i++) learnt.writeString("");
        learnt.writeInt(20).writeInt(0).writeShort((short) 0).writeString("");

        assertTrue(SkillCommandHandler.instance.accepts(incoming(learnt)));

        assertEquals("火球", PlayerScreen.current.party.getState().findSkillById(3101).getName());
    }

    @Test
    public void unknownHandbookPetsShowQuestionMarks() throws Exception {
        DataProvider data = show("tpet", new DataProvider());
        // Two entries follow. A leading byte 1 brings an id, a name and an int, while a byte 0
        // brings nothing more, and that row shows ????.
        Command2 page = reply(19, 1).writeShort((short) 2).writeShort((short) 15).writeShort((short) 2)
            .writeByte((byte) 1).writeInt(701).writeString("小火狐").writeInt(1)
            .writeByte((byte) 0);

        assertTrue(GameMenuHandler.instance.accepts(incoming(page)));

        assertEquals("小火狐", ((DataProvider) data.getCell("tlst").get(0)).getValue("name"));
        assertEquals("????", ((DataProvider) data.getCell("tlst").get(1)).getValue("name"));
    }

    @Test
    public void aHandbookEntryShowsItsCarryLevelAndGrowthRows() throws Exception {
        // 19/2 -> 4866: a "pett" record; its team-1 rows (携带等级, 生命成长, 法力成长) are the page's pt1
        Command2 entry = reply(19, 2).writeInt(701).writeString("小火狐").writeString("pt_501").writeInt(1).writeInt(12).writeInt(5)
            .writeString("青木林").writeString("出没于林间的火狐").writeString("");

        assertTrue(GameMenuHandler.instance.accepts(incoming(entry)));

        assertEquals(3, ((Event) Game.getRoot().getHandler().getValue("pt1")).getList().size());
    }

    @Test
    public void effectsFillTheRoleAndPetLists() throws Exception {
        DataProvider data = show("feff", new DataProvider());
        // One effect of type role, then a short 0 for an empty second list. With its type role the
        // effect lands in reff.
        Command2 list = reply(2, -12).writeShort((short) 1)
            .writeInt(801).writeString("力量祝福").writeString("力量+5").writeString("30分钟").writeString("增加力量").writeString("role")
            .writeShort((short) 0);

        assertTrue(GameMenuHandler.instance.accepts(incoming(list)));

        assertEquals(1, data.getCell("reff").size());
        assertEquals("role", ((DataProvider) data.getCell("reff").get(0)).getValue("type"));
    }

    @Test
    public void aClaimableAchievementIsMarked() throws Exception {
        DataProvider data = show("achie", new DataProvider());
        // The short 100 and the closing byte 1 make the status 100% with the claimable mark.
        Command2 page = reply(17, 1).writeInt(1).writeShort((short) 16).writeShort((short) 1)
            .writeInt(901).writeString("初入江湖").writeString("到达5级").writeShort((short) 100).writeByte((byte) 1);

        assertTrue(GameMenuHandler.instance.accepts(incoming(page)));

        assertEquals("100%(可领取)", ((DataProvider) data.getCell("_achl").get(0)).getValue("acst"));
    }

    @Test
    public void aReputationPageCountsPagesFromThePerPageSize() throws Exception {
        // Reputation rows go onto the role itself rather than onto a shown screen; cpage 1 is the
        // page asked for.
        PlayerScreen.current.setInt("cpage", 1);
        // 3 entries at 2 a page give apage 2, the same page arithmetic as the recipe list.
        Command2 page = reply(17, 3).writeShort((short) 3).writeShort((short) 2).writeShort((short) 1)
            .writeString("青木村").writeString("友善").writeInt(120).writeInt(120).writeInt(1000);

        assertTrue(MenuHandler.INSTANCE.accepts(incoming(page)));

        assertEquals(2, PlayerScreen.current.getInt("apage"));
        assertEquals("青木村", ((DataProvider) PlayerScreen.current.getCell("reput").get(0)).getValue("repun"));
    }
}
