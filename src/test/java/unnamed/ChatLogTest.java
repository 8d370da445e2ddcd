package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.MainMIDlet;

/**
 * Chat history of ChatPanel: each channel keeps its latest 30 lines, private system notices
 * share the system history, task lines are never stored, and the log tab lists the newest line
 * first.
 */
public class ChatLogTest {
    private static ChatPanel panel;
    private static PropertyModel savedGameProps;

    @BeforeClass
    public static void setUp() {
        // ChatPanel draws its banner tiles as RGB images and measures a font, so a headless
        // emulator display and font manager stand in for the phone.
        HeadlessPhone.install();
        PropertyModel game = PropertyModel.create("game");
        game.getMap().put("phiz", new String[] { "phiz_00", "phiz_01" });
        // The field is static and shared with other test classes, so the old value is kept and
        // restored in tearDown.
        savedGameProps = MainMIDlet.gameProps;
        MainMIDlet.gameProps = game;
        panel = new ChatPanel();
    }

    @AfterClass
    public static void tearDown() {
        MainMIDlet.gameProps = savedGameProps;
    }

    @Test
    public void channelHistoryKeepsOnlyTheLatestThirtyLines() {
        // Thirty-five lines go into a history of 30, so line0 to line4 drop out, leaving line5 as
        // the oldest and line34 as the newest.
        for (int i = 0; i < 35; i++) {
            ChatPanel.addMessage("factn", "line" + i);
        }
        Object[] lines = ChatPanel.getMessages("factn");
        assertEquals(30, lines.length);
        assertEquals("line5", lines[0]);
        assertEquals("line34", lines[29]);
        // Other channels are untouched.
        assertEquals(0, ChatPanel.getMessages("group").length);
    }

    @Test
    public void privateSystemNoticesGoToSystemHistoryAndTaskLinesAreNotStored() {
        // The histories are static and outlive each test, so this test compares against a count
        // taken first rather than against zero.
        int before = ChatPanel.getMessages("systm").length;
        ChatPanel.addMessage("prsys", "notice");
        Object[] systm = ChatPanel.getMessages("systm");
        assertEquals(before + 1, systm.length);
        assertEquals("notice", systm[systm.length - 1]);

        // Every channel's size is recorded so that a "ctask" line stored anywhere would show as a
        // changed count.
        int[] sizes = new int[ChatPanel.channelNames.length];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = ChatPanel.getMessages(ChatPanel.channelNames[i]).length;
        }
        ChatPanel.addMessage("ctask", "task");
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(ChatPanel.channelNames[i], sizes[i], ChatPanel.getMessages(ChatPanel.channelNames[i]).length);
        }
    }

    @Test
    public void logTabShowsTheNewestLineFirst() {
        ChatPanel.addMessage("cntry", "old");
        ChatPanel.addMessage("cntry", "new");
        panel.publishBuffer(ChatPanel.indexOfChannel("cntry"));
        // The two lines are joined newest first with no separator.
        assertEquals("newold", panel.getValue("cham"));
    }
}
