/*
 * Drives the item code the way the server does: each test builds a reply with Command2 writes,
 * passes it through incoming so its payload reads back as off the wire, and hands it to
 * ItemController, MenuHandler or MenuController through accepts. The tests then check the bag
 * slots, the player's cells or the screen that was shown. setUp runs once and installs the
 * headless phone with the game data and a wire whose writer is off. player runs before each test
 * and builds a fresh role, so slot 0 of bag page 0 always starts with one sword 2001 and the other
 * slots start empty.
 */
package unnamed;

import static unnamed.HeadlessPhone.incoming;

import static org.junit.Assert.*;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.MainMIDlet;

/**
 * Item jobs: backpack, equipment, depot, quick use, NPC shop, cash mall, repair and the
 * quantity check, fed the reply bytes the server stand-in sends through the program's handlers.
 */
public class ItemsTest {

    /**
     * The game connection from HeadlessPhone.game; nothing is written out, so sent commands pile
     * up in its outgoing queue where the fusing test counts them.
     */
    private static HeadlessPhone.Wire wire;

    @BeforeClass
    public static void setUp() {
        // Loads the "game" properties, the mdata and img packs and the channel types, and points
        // MainMIDlet.gameMenu at the fresh wire; the documents and records used below depend on
        // these.
        wire = HeadlessPhone.game();
    }

    /** A player whose bag pages come from the 516 pack bytes: page 0 open with 4 slots, pages 1-3 locked. */
    @Before
    public void player() throws Exception {
        // A new role for each test, so stacks added or removed by one test do not carry into the
        // next.
        PlayerScreen.current = HeadlessPhone.role();
        PetUnit state = PlayerScreen.current.getState();
        state.setString("job", "male");
        state.setInt2("grade", 3);
        PlayerScreen.initCaches();
        // Page 0 reads as 4 slots with one entry: slot 0 holding 1 of equp 2001. Each of the three
        // trailing -1 shorts is read as one locked page (1 to 3).
        Command2 packs = incoming(reply(2, 4).writeShort((short) 4).writeShort((short) 1)
            .writeShort((short) 0).writeInt(2001).writeString("equp").writeShort((short) 1)
            .writeShort((short) -1).writeShort((short) -1).writeShort((short) -1));
        RecordList pages = new RecordList();
        // readItemList reads the pages one after another from the same packs stream, so i must run
        // 0 to 3 in order or the bytes misalign.
        for (short i = 0; i < 4; i++) {
            pages.add(MenuHandler.INSTANCE.readItemList(packs, i));
        }
        state.setSlots(pages);
        // one equipment set with nothing worn (role field weqps)
        Command2 sets = reply(2, 4).writeShort((short) 1);
        // One zero byte per equipment slot: the single set starts with nothing worn.
        for (int i = 0; i < PetUnit.equipSlots.length; i++) sets.writeByte((byte) 0);
        state.setModule("weqps", DataModule.createModule(incoming(sets).data.input, "grup", "weqp"));
        // The record for sword 2001 (not bound, wear 20) is cached under "equp", so slot 0's bare
        // 2001/equp entry shows as 铁剑 in the tests that follow.
        Command2 sword = incoming(equp(reply(4, 7), 2001, 0, 20));
        MenuHandler.cacheItem((GameItem) DataModule.createModule(sword.data.input, "equp", null), "equp");
        // Each test starts with a backpack ("rpag") document on screen, backed by an empty
        // provider.
        show("rpag", new DataProvider());
    }

    /**
     * Kind 0 is the ordinary reply form. versionCode is major*256+minor, so reply(2, 4) is 516 and
     * reply(7, -2) is 1790.
     */
    static Command2 reply(int major, int minor) {
        return new Command2((byte) 0, (byte) major, (byte) minor, (byte) 1, -1, -1, (short) 3);
    }

    static DataProvider show(String id, DataProvider data) {
        // Attribute 0 holds the document id that the shown screen is known by; the provider is
        // returned so a caller can keep using it.
        RootScreen doc = new RootScreen();
        doc.setAttribute(0, id);
        doc.setHandler(data);
        Game.getInstance().show(doc);
        return data;
    }

    /** A "prop" record in the field order of mdata.pack/prop.cxml. */
    static Command2 prop(Command2 c, int id, String name, int cndrp, int cnuse, int cnusp, int cntra) {
        // The fields are written in the order prop.cxml reads them, so a changed field list there
        // needs the same change here.
        c.writeInt(id).writeString(name).writeString("it").writeString("").writeString("hp").writeString("")
            .writeString("white").writeInt(1).writeString("");
        // The four flag bytes in this order; the quick-use test reads cnuse and cnusp back from
        // them.
        c.writeByte((byte) cndrp).writeByte((byte) cnuse).writeByte((byte) cnusp).writeByte((byte) cntra);
        return c.writeInt(99).writeString("coper").writeInt(5).writeByte((byte) 0).writeInt(99).writeShort((short) 0);
    }

    /** An "equp" record in the field order of mdata.pack/equp.cxml. */
    private static Command2 equp(Command2 c, int id, int bind, int wear) {
        return equp(c, id, bind, wear, 0);
    }

    /** ... with stonm stones inlaid (suit 1, piece srcid = id). */
    private static Command2 equp(Command2 c, int id, int bind, int wear, int stonm) {
        // bind is read back by isBound, wear becomes the item's wearcur (20 in the repair test)
        // and stonm its stone count.
        c.writeInt(id).writeString("铁剑").writeString("eq").writeString("").writeString("weapon").writeString("")
            .writeString("white").writeString("rhand").writeString("全部职业").writeInt(1).writeByte((byte) bind)
            .writeInt(wear).writeInt(100).writeByte((byte) stonm);
        for (int i = 0; i < 5; i++) c.writeInt(0);
        // The trailing id is the suit piece id, so sword 2001 counts as the 2001 piece of suit 1
        // in the tooltip test.
        return c.writeByte((byte) 1).writeInt(40).writeString("").writeShort((short) 0).writeString("red")
            .writeInt(1).writeInt(id);
    }

    private static ItemSlot bagSlot(int page, int index) {
        // The slot at index in the current role's bag page.
        return PlayerScreen.current.getState().getSlot(page).getSlot(index);
    }

    @Test
    public void theBagTakesAddedStacksRemovalsAndAnUnlockedPage() throws Exception {
        // 7/-2 adds 5 of prop 1001 to page 0, slot 2, and is followed by that prop's record, which
        // gives the slot its name.
        Command2 added = prop(reply(7, -2).writeInt(1).writeByte((byte) 0).writeShort((short) 2)
            .writeString("prop").writeInt(1001).writeShort((short) 5), 1001, "金创药", 1, 1, 0, 1);
        assertTrue(ItemController.instance.accepts(incoming(added)));
        assertEquals("金创药", bagSlot(0, 2).getItemText());
        assertEquals(5, bagSlot(0, 2).getShort("num"));

        // Takes 2 from the same slot: 5 - 2 leaves 3.
        Command2 removed = reply(7, -4).writeByte((byte) 0).writeShort((short) 2).writeString("prop")
            .writeInt(1001).writeShort((short) 2);
        assertTrue(ItemController.instance.accepts(incoming(removed)));
        assertEquals(3, bagSlot(0, 2).getShort("num"));

        // 2/8 with page byte 1 unlocks page 1 with 6 slots. With page 0 also open, countCaptured
        // then reports 2.
        assertTrue(ItemController.instance.accepts(incoming(reply(2, 8).writeByte((byte) 1).writeShort((short) 6))));
        assertEquals(6, PlayerScreen.current.getState().getSlot(1).getInt2("capc"));
        assertEquals(2, PlayerScreen.current.countCaptured());
    }

    @Test
    public void theBackpackViewShowsTheOpenPageWithItsSlotsAndScrollsToTheLast() throws Exception {
        RootScreen bag = MainMIDlet.loadDocument("rpag", PlayerScreen.current);
        // The document's "tf" view focuses the page-0 box (pg0) first; its "bg0" holds one row per
        // slot, 4 here.
        DocumentView pages = (DocumentView) bag.findByText("tf");
        assertEquals("pg0", pages.getFocusedBox().getText());
        Component slots = pages.getFocusedBox().findByText("bg0");
        int rows = 0;
        for (Component row = slots.getFirstChild(); row != null; row = row.nextSibling) rows++;
        assertEquals(4, rows);
        // The row label is the item name followed by its count: 铁剑 and 1.
        assertEquals("铁剑x1", ((StyledComponent) slots.getFirstChild().getFirstChild()).getName());

        // more slots than the page is high: Down reaches the last one on the bag and equipment pages, in sight
        Game.applyStyle("style.gcss");
        Game.getDesktop().setBounds(0, 0, 240, 320);
        // Page 0 grows to 30 slots, which is more rows than fit on the 320-pixel desktop.
        assertTrue(ItemController.instance.accepts(incoming(reply(2, 8).writeByte((byte) 0).writeShort((short) 30))));
        String[] views = { "rpag", "reql" };
        for (int v = 0; v < views.length; v++) {
            MainMIDlet.loadDocument(views[v], PlayerScreen.current).showDisplay();
            Game.getDesktop().layout();
            // The name line is filled by hand, as the first row's onfocus would do.
            MenuHandler.INSTANCE.handle("gname", new Object[0]); // the first row's onfocus: its item in the name line
            assertEquals(views[v], "铁剑x1", ((StyledComponent) Game.getRoot().findByText("fname")).getName());
            Component last = Game.getRoot().findByText("bg0").getLastChild();
            // 31 presses are more than the 29 steps from the first of 30 rows to the last. The
            // test expects focus to rest on the last row, scrolled into view, rather than wrap.
            for (int i = 0; i < 31; i++) {
                // Laying out before every key keeps each row's position current as the scroll
                // moves.
                Game.getDesktop().layout();
                Game.getInstance().dispatchKey((byte) 10, 2);
            }
            Game.getDesktop().layout();
            assertSame(last, Game.getDesktop().getCurrentManager().getFocused());
            assertTrue(views[v], shown(last, Game.getRoot()));
        }
    }

    /** Whether the component lies inside the view, where the scroll holding it (if any) has moved it. */
    static boolean shown(Component c, Component view) {
        ScrollContainer s = Game.findScrollContainer(c);
        // For example, a row at absolute y 500 in a scroll moved by 300, inside a view at y 20,
        // sits at y 180 of the view.
        int y = c.getAbsoluteY() - (s == null ? 0 : ScrollContainer.getScrollY(s)) - view.getAbsoluteY();
        // The whole height must fit: at y 180 a 20-pixel row ends at 200, which is inside a
        // 320-pixel view.
        return y >= 0 && y + c.getHeight2() <= view.getHeight2();
    }

    @Test
    public void removingAWholeStackEmptiesTheSlot() throws Exception {
        // Removing 1 from slot 0, which holds exactly 1 sword, leaves the slot empty rather than
        // at count 0.
        Command2 removed = reply(7, -4).writeByte((byte) 0).writeShort((short) 0).writeString("equp")
            .writeInt(2001).writeShort((short) 1);
        assertTrue(ItemController.instance.accepts(incoming(removed)));
        assertTrue(bagSlot(0, 0).empty);
    }

    @Test
    public void layingTheBagOutAgainAfterASaleKeepsTheLaterSlots() throws Exception {
        Command2 added = prop(reply(7, -2).writeInt(1).writeByte((byte) 0).writeShort((short) 2)
            .writeString("prop").writeInt(1001).writeShort((short) 5), 1001, "金创药", 1, 1, 0, 1);
        assertTrue(ItemController.instance.accepts(incoming(added)));
        Command2 sold = reply(7, -4).writeByte((byte) 0).writeShort((short) 0).writeString("equp")
            .writeInt(2001).writeShort((short) 1);
        assertTrue(ItemController.instance.accepts(incoming(sold)));
        // the shop window lays its bag copy out again from the bag each time it opens
        ItemPack bag = PlayerScreen.current.getState().getSlot(0);
        // The pack is copied onto itself as the shop window does. The emptied slot 0 must not
        // shift the potion in slot 2, and all 4 slots must remain.
        bag.copyPack(bag);
        assertEquals(4, bag.getItems().size());
        assertEquals("金创药", bagSlot(0, 2).getItemText());
    }

    @Test
    public void theBindReplyMarksTheBagCopyBound() throws Exception {
        assertFalse(((GameItem) bagSlot(0, 0).getItem()).isBound());
        // 4/4 carries the sword record with bind 1; the bag's copy of 2001 takes the flag, and its
        // label gains 已绑定.
        assertTrue(ItemController.instance.accepts(incoming(equp(reply(4, 4), 2001, 1, 20))));
        assertTrue(((GameItem) bagSlot(0, 0).getItem()).isBound());
        assertTrue(((GameItem) bagSlot(0, 0).getItem()).getLabel().indexOf("已绑定") >= 0);
    }

    @Test
    public void aWornPartPushListsThePartOnTheEquipmentPageUntilItIsTakenOff() throws Exception {
        PlayerScreen.current.getState().setString("sex", "male");   // the weapon rebuilds the body
        // 2/-3 for the rhand part; the last byte 0 means the part is worn, and the equp record
        // that follows goes into cell wq0.
        Command2 worn = equp(reply(2, -3).writeByte((byte) 0).writeString("rhand").writeByte((byte) 0), 2001, 0, 20);
        assertTrue(MenuHandler.INSTANCE.accepts(incoming(worn)));
        RecordList row = PlayerScreen.current.getCell("wq0");
        assertEquals(1, row.size());
        assertEquals("铁剑", ((GameItem) row.getFirst()).getName());
        // eqdi (4/2) sends the part name of the row
        assertEquals("rhand", ((GameItem) row.getFirst()).getValue("part"));

        // The same push with byte 1 takes the part off, which drops cell wq0 altogether.
        Command2 off = reply(2, -3).writeByte((byte) 0).writeString("rhand").writeByte((byte) 1);
        assertTrue(MenuHandler.INSTANCE.accepts(incoming(off)));
        assertNull(PlayerScreen.current.getCell("wq0"));
    }

    @Test
    public void removingTheStonesOfAWornPartUpdatesThatPartAndKeepsItsPart() throws Exception {
        PlayerScreen.current.getState().setString("sex", "male");
        // The sword is first taken out of the bag, then worn again, now with 1 stone inlaid.
        assertTrue(ItemController.instance.accepts(incoming(reply(7, -4).writeByte((byte) 0).writeShort((short) 0)
            .writeString("equp").writeInt(2001).writeShort((short) 1))));
        assertTrue(MenuHandler.INSTANCE.accepts(incoming(equp(reply(2, -3).writeByte((byte) 0).writeString("rhand")
            .writeByte((byte) 0), 2001, 0, 20, 1))));
        GameItem worn = (GameItem) PlayerScreen.current.getCell("wq0").getFirst();
        assertEquals(1, worn.getShort("stonm"));   // the reql menu offers cston

        // 4/11 carries the record with 0 stones. The test expects the same worn object to change
        // in place, so the worn reference read before still sees the update and keeps its rhand
        // part.
        assertTrue(ItemController.instance.accepts(incoming(equp(reply(4, 11), 2001, 0, 20, 0))));
        assertEquals(0, worn.getShort("stonm"));
        assertEquals("rhand", worn.getValue("part"));
    }

    @Test
    public void aSuitTooltipCountsTheWornPiecesOnlyForAWornItem() throws Exception {
        // One suit (id 1) of two pieces, 2001 and 2002, with one bonus entry; the tooltip shows
        // worn pieces over the piece count.
        Command2 suits = reply(2, -14).writeShort((short) 1).writeInt(1).writeString("新手套装")
            .writeShort((short) 2).writeInt(2001).writeString("铁剑").writeInt(2002).writeString("布衣")
            .writeShort((short) 1).writeByte((byte) 2).writeString("力量+5").writeString("");
        assertTrue(MenuHandler.INSTANCE.accepts(incoming(suits)));
        PlayerScreen.current.getState().setString("sex", "male");
        assertTrue(MenuHandler.INSTANCE.accepts(incoming(equp(reply(2, -3).writeByte((byte) 0).writeString("rhand")
            .writeByte((byte) 0), 2001, 0, 20))));
        GameItem sword = (GameItem) PlayerScreen.current.getCell("wq0").getFirst();

        // The worn flag decides the count: the worn sword counts as 1 of 2, while the same item
        // shown as not worn counts 0.
        assertTrue(MenuHandler.INSTANCE.buildTooltip(sword, true).indexOf("新手套装(1/2)") >= 0);
        assertTrue(MenuHandler.INSTANCE.buildTooltip(sword, false).indexOf("新手套装(0/2)") >= 0);
        // The suit list read here is cleared so later tests start without it.
        MenuHandler.clearSuitCache();
    }

    @Test
    public void thePickerShowsNoNameOnEmptyRows() {
        ItemPack picker = PlayerScreen.current.getState().newPack();
        // Row 0 is the sword; row 1 is an empty slot, whose name must be the empty string rather
        // than a leftover value.
        assertEquals("铁剑", ((ItemSlot) picker.getItems().get(0)).getValue("name"));
        assertEquals("", ((ItemSlot) picker.getItems().get(1)).getValue("name"));
    }

    @Test
    public void theDepotReplyOpensTheDepotWithItsSlots() throws Exception {
        // 7/6 opens a depot of 3 slots, with slot 1 holding 4 of prop 1001, followed by that
        // prop's record.
        Command2 depot = prop(reply(7, 6).writeShort((short) 0).writeShort((short) 3).writeShort((short) 1)
            .writeShort((short) 1).writeInt(1001).writeString("prop").writeShort((short) 4)
            .writeShort((short) 1).writeString("prop"), 1001, "金创药", 1, 1, 0, 1);
        // Any depot left by an earlier test is cleared first, so the reply builds a new one.
        ItemController.instance.clearDepot();
        assertTrue(ItemController.instance.accepts(incoming(depot)));

        RootScreen shown = Game.getDesktop().getScreen().getCurrent();
        assertEquals("depot", shown.getText());
        ItemPack pack = (ItemPack) shown.getHandler().getValue("depot");
        assertEquals(3, pack.getItems().size());
        assertEquals("金创药", pack.getSlot(1).getItemText());
        assertEquals(4, pack.getSlot(1).getShort("num"));
        // the depot list shows the pack bound whole, one row per slot
        Component row = shown.findByText("dl").getFirstChild().nextSibling;
        assertEquals("金创药x4", ((StyledComponent) row.getFirstChild()).getName());
    }

    @Test
    public void quickUseKeepsUsablePropsAndUsesCnusp0OnThePlayer() throws Exception {
        GameItem potion = (GameItem) DataModule.createModule(incoming(prop(reply(5, 2), 1001, "金创药", 1, 1, 0, 1)).data.input, "prop", null);
        GameItem food = (GameItem) DataModule.createModule(incoming(prop(reply(5, 2), 1002, "口粮", 1, 1, 1, 1)).data.input, "prop", null);
        GameItem token = (GameItem) DataModule.createModule(incoming(prop(reply(5, 2), 1003, "信物", 0, 0, 0, 0)).data.input, "prop", null);
        // the fstp list keeps props with !hasFlag("cnuse"); hasFlag("cnusp") sends target 0 (self)
        assertTrue(!potion.isAttributeZero("cnuse"));
        // The token's cnuse byte is 0, so it is left out of the quick-use list.
        assertFalse(!token.isAttributeZero("cnuse"));
        assertTrue(potion.isAttributeZero("cnusp"));
        // The food's cnusp byte is 1, so it is not used on the player as target 0.
        assertFalse(food.isAttributeZero("cnusp"));
    }

    @Test
    public void theShopStockListsItsEntriesBuyBackConsumesThemAndTheWindowOpensAtItsTop() throws Exception {
        // 14/5 lists 2 stock entries: slot 0 (-1) and slot 1 with 3 in stock, each entry followed
        // by its prop record.
        Command2 stock = reply(14, 5).writeInt(0).writeString("商店").writeShort((short) 2);
        prop(stock.writeShort((short) 0).writeInt(1001).writeString("prop").writeString("金创药").writeString("it")
            .writeShort((short) -1).writeString("coper").writeInt(8).writeString("").writeString(""), 1001, "金创药", 1, 1, 0, 1).writeShort((short) 0);
        prop(stock.writeShort((short) 1).writeInt(1002).writeString("prop").writeString("口粮").writeString("it")
            .writeShort((short) 3).writeString("coper").writeInt(6).writeString("").writeString(""), 1002, "口粮", 1, 1, 1, 1).writeShort((short) 0);
        ItemPack pack = (ItemPack) DataModule.createModule(incoming(stock).data.input, "spck", null);

        ItemSlot first = (ItemSlot) pack.getItems().getFirst();
        assertEquals("金创药", first.getName());
        // pnum is the price of 8 written for the first entry.
        assertEquals(8, first.getInt2("pnum"));
        assertEquals("prop", first.getString2("type"));
        // consumeItem takes from the matching entry, 1002 in slot 1: 3 - 2 leaves 1, and taking
        // the last one marks the entry empty.
        pack.consumeItem("prop", 1002, 2);
        assertEquals(1, ((ItemSlot) first.getNext()).getShort("num"));
        pack.consumeItem("prop", 1002, 1);
        assertTrue(((ItemSlot) first.getNext()).empty);

        // the shared shop window opens at its top, though the last opening left it scrolled to the bottom
        Game.applyStyle("style.gcss");
        Game.getDesktop().setBounds(0, 0, 240, 320);
        // 15 silver and no gold or copper in the player's purse.
        PlayerScreen.current.getState().setInt("gold", 0);
        PlayerScreen.current.getState().setInt("slver", 15);
        PlayerScreen.current.getState().setInt("coper", 0);
        // The second opening comes after 50 Down presses scrolled the first one far down; the
        // second row near the top must still be in view.
        for (int open = 0; open < 2; open++) {
            assertTrue(MenuController.INSTANCE.accepts(incoming(reply(14, 8).writeInt(0).writeString("商城").writeShort((short) 0))));
            Game.getDesktop().layout();
            ScrollContainer scroll = (ScrollContainer) Game.getRoot().findByText("ns");
            Component nearTop = scroll.contentItem.getFirstChild().getFirstChild().nextSibling;
            assertTrue(shown(nearTop, scroll));
            for (int i = 0; i < 50; i++) {
                Game.getInstance().dispatchKey((byte) 10, 2);
                Game.getDesktop().layout();
            }
        }
    }

    @Test
    public void theMallListOffersEachMall() throws Exception {
        Command2 malls = reply(14, 7).writeShort((short) 2).writeInt(1).writeString("道具商城").writeInt(2).writeString("装备商城");
        // 14/7 lists 2 malls as id and name pairs; each becomes one option, with an action built
        // from that pair.
        assertTrue(MenuController.INSTANCE.accepts(incoming(malls)));
        DataProvider menu = Game.getRoot().getCurrentPage().getHandler();
        DataProvider second = (DataProvider) menu.getCell("opts").getLast();
        assertEquals("!Cmalb(2,装备商城)", second.getValue("action"));
    }

    @Test
    public void theRepairPageReachesItsButtonsAndTheDurabilityPushRepairsTheBagItem() throws Exception {
        Game.applyStyle("style.gcss");
        Game.getDesktop().setBounds(0, 0, 240, 320);
        // more rows than the repair box is high
        assertTrue(ItemController.instance.accepts(incoming(reply(2, 8).writeByte((byte) 0).writeShort((short) 8))));
        MainMIDlet.loadDocument("nrep", PlayerScreen.current).showDisplay();
        int rows = 0;
        for (Component r = Game.getRoot().findByText("bg0").getFirstChild(); r != null; r = r.nextSibling) rows++;
        // Down from the first row past the last one reaches [全部修理]
        for (int i = 0; i < rows; i++) {
            Game.getDesktop().layout();
            Game.getInstance().dispatchKey((byte) 10, 2);
        }
        Component focused = Game.getDesktop().getCurrentManager().getFocused();
        assertEquals("[全部修理]", ((StyledComponent) focused.getFirstChild()).getName());
        // two paid repairs (507) leave the player's coins at what its state holds
        for (String coin : new String[] {"gold", "slver", "coper"}) PlayerScreen.current.getState().setInt2(coin, 100);
        // Two paid repairs of 10 copper each take 100 down to 80.
        for (int i = 0; i < 2; i++) assertTrue(MenuHandler.INSTANCE.accepts(incoming(reply(2, -5).writeString("coper").writeInt(10))));
        assertEquals(80, PlayerScreen.current.getInt("coper"));

        assertEquals(20, bagSlot(0, 0).getItem().getInt2("wearcur"));
        // an item neither in the bag nor worn comes first; its value is still read past
        Command2 wear = reply(4, -1).writeShort((short) 2).writeInt(9999).writeShort((short) 1)
            .writeString("wearcur").writeInt(50).writeInt(2001).writeShort((short) 1)
            .writeString("wearcur").writeInt(100);
        // The entry for 9999 matches no item; reading past its value keeps the 2001 entry aligned,
        // so the sword's wearcur goes from 20 to 100.
        assertTrue(ItemController.instance.accepts(incoming(wear)));
        assertEquals(100, bagSlot(0, 0).getItem().getInt2("wearcur"));
    }

    @Test
    public void fusingWithoutTwoStonesAsksForThemAndSendsNothing() {
        // "stone" opens the stone-mixing page (smix), whose provider holds the message checked
        // below.
        MenuController.INSTANCE.handle("stone", new Object[0]);
        assertNotNull(Game.getDesktop().getScreen().findByText("smix"));
        int before = wire.outgoing.size();

        // With no stones picked, "fusi" sets a message instead of sending, and a second press
        // behaves the same.
        MenuController.INSTANCE.handle("fusi", new Object[0]);
        // the inputs stay for the stones still to be picked
        MenuController.INSTANCE.handle("fusi", new Object[0]);

        assertEquals(before, wire.outgoing.size());
        assertEquals(Game.getString("STONE_ADD"), Game.getRoot().getCurrentPage().getHandler().getValue("mess"));
    }

    @Test
    public void theQuantityCheckRefusesEmptyZeroAndMoreThanOwned() {
        // A stack of 5 of prop 1001 in slot 0 to check amounts against.
        ItemSlot five = MenuHandler.createItem((short) 0, "prop", 1001, (short) 5);
        // Of these inputs only 5, the slot's whole count, passes; 6 is one more than the player
        // owns.
        assertFalse(MainMIDlet.checkNumber("", five));
        assertFalse(MainMIDlet.checkNumber("0", five));
        assertFalse(MainMIDlet.checkNumber("6", five));
        assertTrue(MainMIDlet.checkNumber("5", five));
    }
}
