package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Key dispatch and focus traversal of the start path: a focus manager moves between the
 * focusable items of its owner, a page routes unused soft key presses to its soft keys, and
 * action texts become Bindings for the handlers.
 */
public class FocusStartTest {
    /** Stands in for the desktop: shown and enabled, without a Game behind it. */
    private Component root;
    private Component owner;
    /**
     * The items' order in the tree (first, second, third) matches their y order, so down and up
     * moves can be checked against both at once.
     */
    private InteractiveItem first;
    private InteractiveItem second;
    private InteractiveItem third;

    @Before
    public void setUp() {
        root = new Component() {
            public boolean isShown() { return true; }
            public boolean isEnabledInTree() { return true; }
        };
        owner = new Component();
        root.addChild(owner);
        first = item(0);
        second = item(20);
        third = item(40);
    }

    /** An item stacked in a column, 100x20 at the given y. */
    private InteractiveItem item(int y) {
        InteractiveItem item = new InteractiveItem();
        owner.addChild(item);
        item.setBounds(0, y, 100, 20);
        return item;
    }

    @Test
    public void firstKeyFocusesFirstItemThenArrowsMoveDownAndUp() {
        // A non-cyclic manager with nothing focused: the first down press (type 10, code 2)
        // focuses the first item instead of moving past it.
        FocusManager fm = new FocusManager(owner, false);
        assertTrue(fm.dispatchKey((byte) 10, 2));
        assertEquals(first, fm.getFocused());
        assertTrue(first.isFocused());

        assertTrue(fm.dispatchKey((byte) 10, 2));
        assertEquals(second, fm.getFocused());
        assertFalse(first.isFocused());
        assertTrue(second.isFocused());

        // Type 12 with code 2 moves down here just as type 10 does, from second to third; code 1
        // then moves back up.
        assertTrue(fm.dispatchKey((byte) 12, 2));
        assertEquals(third, fm.getFocused());
        assertTrue(fm.dispatchKey((byte) 10, 1));
        assertEquals(second, fm.getFocused());
    }

    @Test
    public void arrowPastTheLastItemIsNotUsed() {
        FocusManager fm = new FocusManager(owner, false);
        fm.setFocused(third);
        // From the bottom item a non-cyclic manager has no target below, so dispatchKey returns
        // false to mark the key as unused.
        assertFalse(fm.dispatchKey((byte) 10, 2));
        assertEquals(third, fm.getFocused());
        // releases and unknown codes never move focus
        assertFalse(fm.dispatchKey((byte) 11, 1));
        assertFalse(fm.dispatchKey((byte) 10, 0x100));
        assertEquals(third, fm.getFocused());
    }

    @Test
    public void treeOrderWrapsOnlyWhenCyclic() {
        FocusManager plain = new FocusManager(owner, false);
        plain.setFocused(third);
        // setFocus(true, null) steps forward in tree order; without wrapping the last item has no
        // successor, so focus stays on third.
        plain.setFocus(true, null);
        assertEquals(third, plain.getFocused());

        FocusManager cyclic = new FocusManager(owner, true);
        cyclic.setFocused(third);
        // Cyclic: forward from third wraps to first, and backward (false) from first wraps round
        // to third.
        cyclic.setFocus(true, null);
        assertEquals(first, cyclic.getFocused());
        cyclic.setFocus(false, null);
        assertEquals(third, cyclic.getFocused());
    }

    @Test
    public void sideKeyMovesWithinTheRowBeforeTheItemsAround() {
        Component row = new Component();
        owner.addChild(row);
        // The row lies below the column at y 60, its two 40-wide items side by side at x 0 and 40;
        // code 8 moves across to the right.
        row.setBounds(0, 60, 120, 20);
        InteractiveItem left = new InteractiveItem(), right = new InteractiveItem();
        row.addChild(left);
        left.setBounds(0, 0, 40, 20);
        row.addChild(right);
        right.setBounds(40, 0, 40, 20);
        FocusManager fm = new FocusManager(owner, false);
        fm.setFocused(left);
        // the column above lies nearer across (30 against 40), yet the row's own item is taken
        assertTrue(fm.dispatchKey((byte) 10, 8));
        assertEquals(right, fm.getFocused());
    }

    @Test
    public void disabledAndHiddenItemsAreSkipped() {
        FocusManager fm = new FocusManager(owner, false);
        // With second disabled, a down press from first skips it and lands on third.
        second.setEnabled(false);
        fm.setFocused(first);
        fm.dispatchKey((byte) 10, 2);
        assertEquals(third, fm.getFocused());

        // Focus is cleared and first hidden, so refreshFocus settles on the only item that is
        // still shown and enabled, third.
        fm.setFocused(null);
        first.visible = false;
        fm.refreshFocus();
        assertEquals(third, fm.getFocused());
    }

    /** A container on the desktop whose focus manager is the one held in fm. */
    private Component managedBy(final FocusManager[] fm) {
        // getManager reads the array slot on each call, so the manager can be assigned after the
        // container is built and added to root.
        Component managed = new Component() {
            public FocusManager getManager() { return fm[0]; }
        };
        root.addChild(managed);
        return managed;
    }

    @Test
    public void hidingTheFocusedItemMovesFocusOn() {
        final FocusManager[] fm = { null };
        Component managed = managedBy(fm);
        InteractiveItem a = new InteractiveItem();
        InteractiveItem b = new InteractiveItem();
        managed.addChild(a);
        managed.addChild(b);
        a.setBounds(0, 0, 50, 20);
        b.setBounds(0, 20, 50, 20);
        fm[0] = new FocusManager(managed, false);
        fm[0].setFocused(a);

        // Hiding the focused item through setVisible moves its manager's focus on to b with no key
        // press.
        a.setVisible(false);
        assertEquals(b, fm[0].getFocused());
    }

    @Test
    public void aFocusAskedBeforeAnyManagerIsReachableWaitsForOne() {
        final FocusManager[] fm = { null };
        Component managed = managedBy(fm);
        fm[0] = new FocusManager(managed, false);
        // focus="true" read while the item is built, then a row that is not on a page yet
        InteractiveItem item = new InteractiveItem();
        // Attribute 22 carries the focus request; the item passes through a parentless row first,
        // and the manager still focuses it once it is added under managed.
        item.setAttribute(22, "true");
        new Component().addChild(item);
        item.removeFromParent();
        managed.addChild(item);
        assertEquals(item, fm[0].getFocused());
    }

    @Test
    public void pageRoutesUnusedSoftKeyPressToItsSoftKey() {
        // Slot 0 records a close asked through the left soft key, slot 1 through the right.
        final boolean[] asked = { false, false };
        PageView page = new PageView() {
            protected boolean shouldClose(boolean left) {
                asked[left ? 0 : 1] = true;
                return true;
            }
        };
        root.addChild(page);
        page.clearHover();
        page.getRightSoftKey();
        // Game.alternateKeys swaps which of the codes 64 and 32 is the left soft key: when it is
        // false, 64 is left and 32 right.
        boolean leftCode = !Game.alternateKeys;
        assertTrue(page.getManager().dispatchKey((byte) 10, leftCode ? 64 : 32));
        assertTrue(asked[0]);
        assertFalse(asked[1]);
        assertTrue(page.getManager().dispatchKey((byte) 10, leftCode ? 32 : 64));
        assertTrue(asked[1]);
        // only presses reach the soft keys
        asked[0] = false;
        // A release (type 11) of the left soft key code returns false and leaves asked[0] unset.
        assertFalse(page.getManager().dispatchKey((byte) 11, leftCode ? 64 : 32));
        assertFalse(asked[0]);
    }

    @Test
    public void pageShownOnTheDocumentTakesTheKeysUntilItIsClosed() {
        RootScreen doc = new RootScreen();
        // The parent field is set directly, so the document hangs under root without addChild.
        doc.parent = root;
        assertEquals(doc.getManager(), doc.getCurrentManager());

        PageView page = new PageView();
        // Adding a page makes it current and routes keys to its manager; removing it hands them
        // back to the document's own manager.
        doc.addItem(page);
        assertEquals(page, doc.getCurrentPage());
        assertTrue(doc.containsPage(page));
        assertEquals(page.getManager(), doc.getCurrentManager());

        page.removeFromParent();
        assertNull(doc.getCurrentPage());
        assertFalse(doc.containsPage(page));
        assertEquals(doc.getManager(), doc.getCurrentManager());
    }

    @Test
    public void actionTextsBecomeBindings() {
        // The text before the parenthesis becomes the name and each comma-separated argument a
        // string value: goroot(main) gives one value, sendpt(1,2,3) three, the last being "3".
        Binding b = Game.createEvent("goroot(main)", null);
        assertEquals("goroot", b.getName());
        assertEquals(1, b.getValues().length);
        assertEquals("main", b.getValues()[0]);

        b = Game.createEvent("sendpt(1,2,3)", null);
        assertEquals("sendpt", b.getName());
        assertEquals(3, b.getValues().length);
        assertEquals("3", b.getValues()[2]);

        // A bare name and a name with empty parentheses both give zero values.
        b = Game.createEvent("close", null);
        assertEquals("close", b.getName());
        assertEquals(0, b.getValues().length);

        b = Game.createEvent("back()", null);
        assertEquals("back", b.getName());
        assertEquals(0, b.getValues().length);
    }
}
