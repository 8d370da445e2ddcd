package unnamed;

/**
 * Keyboard focus of one container (a page, a box, a popup or a root screen): keeps the focused
 * component, moves focus between the focusable components under the owner, and routes key events
 * to the focused component. Components carrying touch data register themselves here (see
 * Component.visit).
 */
public class FocusManager {
    /** The container whose subtree this manager covers. */
    protected final Component owner;
    /** When set, moving past the last (first) component wraps to the first (last). */
    private final boolean cyclic;
    private Component focused;
    /**
     * When false, dispatchKey and dispatchByte return false without moving focus. setFocused still
     * works.
     */
    private boolean enabled = true;

    public FocusManager(Component owner, boolean cyclic) {
        this.owner = owner;
        this.cyclic = cyclic;
    }

    //---- focused component ----
    public final Component getFocused() { return focused; }

    /**
     * Moves focus to c (null clears it): the old component gets event 31 (focus lost), the new one
     * event 30 (focus gained), and the new one is scrolled into view.
     */
    public final void setFocused(Component c) {
        // Setting the same component again sends no 31/30 pair and does not scroll.
        if (c == focused) return;
        Component old = focused;
        focused = c;
        // a row inside a box is the focus of the box's manager and of the page's alike
        Component near = owner instanceof Box ? owner.parent : c;
        FocusManager other = c == null || near == null ? null : near.getManager();
        // the row the other manager held loses its focused look too (the keys pass a lit row by)
        Component held = other == null || other == this ? null : other.focused;
        // The held row is skipped when it is old or c, so no component gets event 31 twice.
        if (held != null && held != old && held != c) held.handleByte((byte) 31);
        // The other manager's field is written directly, so it sends no events of its own and does
        // not call back here.
        if (other != null && other != this) other.focused = c;
        if (old != null) old.handleByte((byte) 31);
        if (c != null) {
            c.handleByte((byte) 30);
            // Only a gained focus is scrolled into view. Clearing focus scrolls nothing.
            refresh();
        }
        // The owner is invalidated even when focus is cleared, so the lost focus look is
        // repainted.
        owner.invalidate();
    }

    /**
     * Moves focus to the next (forward) or previous focusable component, in tree order when align
     * is null, otherwise to the nearest one in that direction.
     */
    public final void setFocus(boolean forward, Alignment align) {
        // Without a direction, focus moves in tree order from the focused component. With one, the
        // nearest component in that direction is taken.
        Component next = align == null ? findInOrder(focused, forward) : findNext(forward, align, focused);
        // Only tree-order moves wrap. A directional move at the edge leaves focus where it is.
        if (next == null && cyclic && align == null) next = findNext(forward, null, null);
        if (next != null) setFocused(next);
    }

    /**
     * Searches the owner's subtree only: the walk starts at its first (last) child and never
     * climbs above it. Without a direction the first focusable component in walk order is found.
     * With one, the containers of from are searched from the nearest out to the owner, so a row's
     * own items come before those of the rows around it.
     */
    private Component findNext(boolean forward, Alignment align, Component from) {
        // The search starts at from's parent when from passes isAncestorOf(owner), the test
        // refreshFocus uses for lying under the owner. Otherwise it starts at the owner.
        for (Component p = from != null && from.isAncestorOf(owner) ? from.parent : owner; ; p = p.parent) {
            Component start = forward ? p.getFirstChild() : p.getLastChild();
            // no start component: a start would also stop the walk over its siblings; the focused
            // component itself is never taken (Component.findNeighbor skips focused ones, and one
            // at the origin has no offset)
            Component found = start == null ? null : start.findNeighbor(null, from, null, forward, align, true, true, false);
            // The loop's only exit is reaching the owner. The climb from the start container must
            // therefore pass through it, or p becomes null.
            if (found != null || p == owner) return found;
        }
    }

    /** The next focusable component after (before) from in tree order, inside the owner. */
    private Component findInOrder(Component from, boolean forward) {
        if (from == null) return findNext(forward, null, null);
        Component result = null;
        // The climb stops at the owner, so siblings of the owner are never searched. Past the last
        // component the result is null, and setFocus may wrap.
        for (Component p = from; result == null && p != null && p != owner; p = p.parent) {
            Component sibling = forward ? p.nextSibling : p.prevSibling;
            if (sibling != null) result = sibling.findNeighbor(null, null, null, forward, null, true, true, false);
        }
        return result;
    }

    /**
     * Gives focus to the first focusable shown component when nothing shown has it.
     */
    public final void refreshFocus() {
        // Focus is renewed when it is missing, hidden, or outside the owner's subtree. An existing
        // valid focus is kept.
        if (focused == null || !focused.isShown() || !focused.isAncestorOf(owner)) {
            setFocused(findNext(true, null, null));
        }
    }

    /**
     * The tree is visited first, so components that register during the visit count when focus is
     * checked.
     */
    public final void update() { owner.visit(this, false); refreshFocus(); }

    /** Forgets the focused component. */
    public final void reset() {
        setFocused(null);
    }

    public final void register(Component c) {
    }

    public final void setEnabled(boolean enabled) { this.enabled = enabled; }
    public final boolean isEnabled() { return enabled; }

    /** The focus state copied by PageView.copy: the text of the focused component. */
    public final Object getState() { return focused != null ? focused.getText() : null; }

    public final void setState(Object state) {
        if (state != null) {
            // The component is found again by its text. A focused component with no text is not
            // restored.
            Component c = owner.findByText((String) state);
            // The field is set directly: no focus events are sent, nothing is scrolled, and an
            // unknown text leaves focus as it was.
            if (c != null) focused = c;
        }
    }

    /**
     * Key event (type 10 press, 11 release, 12 repeat; code 1 up, 2 down, 4 left, 8 right, 16
     * select, 32/64 soft keys): the focused component gets it first, then its parents, then the
     * arrow codes move focus.
     * @return true if the event was used
     */
    public boolean dispatchKey(byte type, int code) {
        // A disabled manager returns false, so the caller treats the key as unused.
        if (!enabled) return false;
        if (focused != null && focused.isShown()) {
            // a Control keeps keys other than select to itself, so the parents are asked too
            if (focused.dispatchByte(type, code) || (focused.parent != null && focused.parent.dispatchByte(type, code))) return true;
            // select on a component with touch data runs its script for the focused (hover) state
            if (type == 10 && code == 16 && focused.applyDataEntry((byte) 12, code)) return true;
            // a keypad digit on a row runs the event its list's press table (attribute 29/30) keeps for it
            if (type == 10 && code >= 48 && code <= 57 && focused.parent != null && focused.parent.hasBinaryData((byte) 10)
                    && focused.parent.applyDataEntry((byte) 10, code)) return true;
        }
        // Nothing on the focused path used the key, so the arrow codes may still move focus.
        return dispatchByte(type, code);
    }

    /**
     * The focus move alone, for a key climbing up from the focused component (DocumentView hands
     * it to its focused box's manager): handing it down to the focused component again would loop.
     */
    public final boolean dispatchByte(byte type, int code) {
        // Only presses (10) and repeats (12) move focus. Releases never do.
        if (!enabled || (type != 10 && type != 12)) return false;
        Alignment align;
        boolean forward;
        switch (code) {
            case 1: align = Alignment.TOP; forward = false; break;
            case 2: align = Alignment.LEFT_ALIGN; forward = true; break;
            case 4: align = Alignment.LEFT; forward = false; break;
            case 8: align = Alignment.RIGHT; forward = true; break;
            default: return false;
        }
        Component before = focused;
        if (before == null) {
            // With nothing focused, any arrow key only focuses the first component, whatever its
            // direction.
            refreshFocus();
        } else {
            setFocus(forward, align);
        }
        // The key counts as used only when focus changed. At an edge it passes on to others.
        return focused != before;
    }

    //---- the owner seen through its manager ----
    public final Component getHost() { return owner; }

    /** Scrolls the focused component into view inside its scroll container. */
    public final void refresh() {
        ScrollContainer scroller;
        if (focused != null && (scroller = Game.findScrollContainer(focused)) != null) {
            scroller.scrollIntoView(focused, false);
        }
    }
}
