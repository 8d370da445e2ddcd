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

    @Test(timeout = 5000)
    public void keyClimbingToTheDocumentMovesTheBoxFocusWithoutLooping() {
        Component root = new Component() {
            public boolean isShown() { return true; }
            public boolean isEnabledInTree() { return true; }
            public FocusManager getManager() { return page; }
        };
        page = new FocusManager(root, false);
        DocumentView doc = new DocumentView();
        root.addChild(doc);
        Box box = new Box();
        doc.addChild(box);
        InteractiveItem first = new InteractiveItem();
        InteractiveItem second = new InteractiveItem();
        box.addChild(first);
        box.addChild(second);
        first.setBounds(0, 0, 100, 20);
        second.setBounds(0, 20, 100, 20);

        assertTrue(page.dispatchKey((byte) 10, 2));
        assertEquals(first, page.getFocused());
        assertEquals(first, box.getManager().getFocused());
        // a release nobody uses climbs to the document and ends there (it looped before)
        assertFalse(page.dispatchKey((byte) 11, 2));

        assertTrue(page.dispatchKey((byte) 10, 2));
        assertEquals(second, box.getManager().getFocused());
        assertEquals(second, page.getFocused());
    }

    private int reached;

    @Test
    public void keysNobodyTookDoNotCutTheNextClimbShort() {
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
