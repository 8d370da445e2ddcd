package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import com.ea.product.MainMIDlet;

public class InGameMenuTest {

    /** The game connection with its writer switched off: sent commands stay in the queue. */
    static class Outbox extends PacketConnection {
        Outbox() {
            super(2);
        }

        /**
         * Left empty so no writer runs and every queued command stays in outgoing for the
         * assertions below.
         */
        protected void start() {
        }

        Vector sent() {
            return outgoing;
        }
    }

    private static Command2 reply(int major, int minor) {
        return new Command2((byte) 0, (byte) major, (byte) minor, (byte) 1, -1, -1, (short) 7);
    }

    @Test
    public void claimedActivityRewardReloadsTheRewardListForThisHandler() {
        Outbox out = new Outbox();
        // The menu must send through this outbox, or its follow-up request would never reach the
        // queue being checked.
        MainMIDlet.gameMenu.setParent(out);
        // 14/17 claimed a reward (3601); the reward list 14/16 is asked for again and its reply
        // (3600) is routed back to the in-game menu handler.
        assertTrue(GameMenuHandler.instance.accepts(reply(14, 17)));

        assertEquals(1, out.sent().size());
        Command2 request = (Command2) out.sent().elementAt(0);
        // The version code packs major and minor as major * 256 + minor: 14 * 256 + 16 = 3600.
        assertEquals(14 * 256 + 16, request.versionCode());
        assertSame(GameMenuHandler.instance, request.handler);
        assertTrue(out.hasReadyPacket());
    }

    @Test
    public void repliesOfOtherHandlersArePassedOn() {
        // 2/4 enters the game (516) and belongs to MenuHandler; no failure form is taken either.
        Command2 enter = reply(2, 4);
        assertFalse(GameMenuHandler.instance.accepts(enter));
        assertFalse(GameMenuHandler.instance.handles(enter));
    }
}
