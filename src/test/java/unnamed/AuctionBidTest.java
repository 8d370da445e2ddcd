package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Auction bidding rule of AuctionHandler: a bid must raise the current price by at least a
 * tenth, rounded down.
 */
public class AuctionBidTest {

    @Test
    public void minimumBidIsTheCurrentPriceRaisedByATenth() {
        assertEquals(275, AuctionHandler.minimumBid(250));
        assertEquals(104, AuctionHandler.minimumBid(95));
        assertEquals(1100, AuctionHandler.minimumBid(1000));
    }
}
