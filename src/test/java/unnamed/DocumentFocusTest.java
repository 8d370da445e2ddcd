package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Keys on a row inside a DocumentView box (pet details pmsg, repair nrep): the page's manager hands
 * the key to the row, the climb reaches the DocumentView, and the box's manager only moves focus.
 */
public class DocumentFocusTest {
    private FocusManager page;
    private final DocumentView doc = new DocumentView();
    private final Box box = new Box();
    private final InteractiveItem first = new InteractiveItem();
    private final InteractiveItem second = new InteractiveItem();

    /** A page over a document with one box of two rows. */
    private void page() {
        // getManager reads the field on each call, so the manager built after this root is still
        // the one the climb finds.
        Component root = new Component() {
            public boolean isShown() { return true; }
            public boolean isEnabledInTree() { return true; }
            public FocusManager getManager() { return page; }
        };
        page = new FocusManager(root, false);
        root.addChild(doc);
        doc.addChild(box);
        box.addChild(first);
        box.addChild(second);
        first.setBounds(0, 0, 100, 20);
        second.setBounds(0, 20, 100, 20);
    }

    /**
     * A climb that loops never returns, so the timeout turns a hang into a failure.
     */
    @Test(timeout = 5000)
    public void keyClimbingToTheDocumentMovesTheBoxFocusWithoutLooping() {
        page();
        // Type 10 is a press and 11 a release. Code 2 moves down, and the first press only picks
        // the first row.
        assertTrue(page.dispatchKey((byte) 10, 2));
        assertEquals(first, page.getFocused());
        // The page's manager and the box's manager must agree on the focused row.
        assertEquals(first, box.getManager().getFocused());
        // a release nobody uses climbs to the document and ends there (it looped before)
        assertFalse(page.dispatchKey((byte) 11, 2));

        assertTrue(page.dispatchKey((byte) 10, 2));
        assertEquals(second, box.getManager().getFocused());
        assertEquals(second, page.getFocused());
    }

    /**
     * A bag page shown again: the page's focus is on a row of the other page, it picks the first
     * row of this one, and the box's own row goes dark and stays in reach of the keys.
     */
    @Test(timeout = 5000)
    public void aRowThePagePicksTakesTheFocusFromTheBoxsOwnRow() {
        page();
        box.getManager().setFocused(second);
        Box other = new Box();
        InteractiveItem elsewhere = new InteractiveItem();
        doc.addChild(other.addChild(elsewhere));
        other.getManager().setFocused(elsewhere);
        page.setFocused(first);
        assertFalse(second.isFocused());
        assertEquals(first, box.getManager().getFocused());
        // The row the box had held is still in reach: the next down press moves the box focus from
        // first to second.
        assertTrue(page.dispatchKey((byte) 10, 2));
        assertEquals(second, box.getManager().getFocused());
    }

    /**
     * JUnit makes a new instance for each test, so the count starts at 0.
     */
    private int reached;

    @Test
    public void keysNobodyTookDoNotCutTheNextClimbShort() {
        // This top declines every key, so each of the five climbs must reach it for the count to
        // be 5.
        Component top = new Component() {
            public boolean dispatchByte(byte origin, int type) { reached++; return false; } // as the document does
        };
        Component row = new Component();
        Component item = new Component();
        top.addChild(row.addChild(item));
        for (int i = 0; i < 5; i++) {
            assertFalse(item.dispatchByte((byte) 11, 8));
        }
        assertEquals(5, reached);
    }
}
