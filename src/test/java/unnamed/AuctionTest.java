/*
 * Checks the auction, want-to-buy and recharge screens with reply packets built by hand. Each
 * packet is turned into an incoming message with HeadlessPhone.incoming and handed to
 * AuctionHandler, GameMenuHandler or GameMain. Each test first shows a screen and keeps its
 * DataProvider, because the handlers write their results into the data of the screen on display.
 * The test then reads the rows and pager fields back from that same object. The shared game setup
 * comes from ItemsTest and runs once before any test here.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Auction jobs: auction house, want-to-buy board and recharge, fed the reply bytes of the
 * server stand-in through AuctionHandler, GameMenuHandler and GameMain.
 */
public class AuctionTest {

    @BeforeClass
    public static void setUp() {
        // Reuses ItemsTest's one-time setup, so both classes run on the same headless game and
        // screen stack.
        ItemsTest.setUp();
    }

    /** A list screen as AuctionHandler.openScreen leaves it: page 1 of 1. */
    private static DataProvider listScreen(String id) {
        DataProvider data = new DataProvider();
        data.setInt("cnum", 0);
        data.setInt("pf", 1);
        data.setValue("pfpn", "1/1");
        data.setBoolean("abtg", true);
        return ItemsTest.show(id, data);
    }

    @Test
    public void theBrowseReplyFillsTheListingsAndPages() throws Exception {
        DataProvider data = listScreen("ault");
        // With 9 and 8 as the leading shorts the expected pager is 1/2 and cnum becomes 8. The
        // byte 1 written after the item name comes back as the (1) in the row's name.
        Command2 page = ItemsTest.reply(10, 13).writeShort((short) 9).writeShort((short) 8).writeShort((short) 1)
            .writeInt(1).writeString("prop").writeInt(1001).writeString("金创药").writeByte((byte) 1)
            .writeString("coper").writeInt(50).writeInt(120);
        assertTrue(AuctionHandler.instance.accepts(HeadlessPhone.incoming(page)));

        DataProvider row = (DataProvider) data.getCell("rpmi").getFirst();
        assertEquals("金创药(1)", row.getValue("name"));
        assertEquals(50, row.getInt("jpj"));
        assertEquals(120, row.getInt("ykj"));
        assertEquals("1/2", data.getValue("pfpn"));
        assertEquals(8, data.getInt("cnum"));
    }

    @Test
    public void cancellingTheLastListingOfAPageStepsBackAPage() throws Exception {
        DataProvider data = listScreen("ausl");
        // Starting on page 2 is what lets the reply below move the pager back.
        data.setInt("pf", 2);
        // 8 listings at 8 a page leave a single page, so page 2 no longer exists and pf falls back
        // to 1.
        Command2 page = ItemsTest.reply(10, 4).writeShort((short) 8).writeShort((short) 8).writeShort((short) 0);
        assertTrue(AuctionHandler.instance.accepts(HeadlessPhone.incoming(page)));
        assertEquals(1, data.getInt("pf"));
        assertEquals("1/1", data.getValue("pfpn"));
    }

    @Test
    public void theWantToBuyBoardFillsItsRows() throws Exception {
        DataProvider data = listScreen("wbsr");
        Command2 page = ItemsTest.reply(10, 14).writeShort((short) 1).writeShort((short) 8).writeShort((short) 1)
            .writeInt(4).writeString("金创药").writeShort((short) 10).writeString("slver").writeInt(6);
        AuctionHandler.instance.accepts(HeadlessPhone.incoming(page));

        DataProvider row = (DataProvider) data.getCell("rpmi").getFirst();
        assertEquals("金创药", row.getValue("name"));
        assertEquals(10, row.getInt("num"));
        assertEquals(6, row.getInt("pri"));
    }

    @Test
    public void aWantToBuyCountOver999IsRefusedOnThePhone() {
        ItemsTest.show("wtob", new DataProvider());
        // The second argument, 1000, is the wanted count. handle returns false and puts the limit
        // message on the current page's handler.
        assertFalse(AuctionHandler.instance.handle("wbuy", new Object[] { "1001", "1000", "coper", "5", "" }));
        assertEquals(Game.getString("AUCTION_WANTBUY_MAXSIZE"), Game.getRoot().getCurrentPage().getHandler().getValue("mess"));
    }

    @Test
    public void theCardListPointsAndTheBillingRefusalReachTheScreen() throws Exception {
        DataProvider data = ItemsTest.show("clst", new DataProvider());
        Command2 cards = ItemsTest.reply(20, 1).writeShort((short) 1).writeShort((short) 1).writeShort((short) 10)
            .writeShort((short) 100).writeString("10元");
        assertTrue(GameMenuHandler.instance.accepts(HeadlessPhone.incoming(cards)));
        DataProvider card = (DataProvider) data.getCell("clst").getFirst();
        assertEquals(10, card.getInt("fvue"));
        assertEquals("10元", card.getValue("value"));

        // the billing stand-in answers a top-up (20/2) unpaid: a kind -100 dialog (no player sprite here)
        PlayerScreen.current = null;
        // Only the second string, 未付款, is checked; it reaches the page as mess.
        Command2 refused = new Command2((byte) -100, (byte) 20, (byte) 2, (byte) 1, -1, -1, (short) 3)
            .writeString("充值失败").writeString("未付款").writeShort((short) 0);
        GameMain.INSTANCE.handles(HeadlessPhone.incoming(refused));
        assertEquals("未付款", Game.getRoot().getCurrentPage().getHandler().getValue("mess"));
    }
}
