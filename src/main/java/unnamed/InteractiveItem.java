/*
 * Base class for components that take focus and presses. Numbered attributes set the enabled
 * state, the visibility flag, the names of the press and release actions, interactivity and
 * selection. Events 30 and 31 set or clear the hover flag, drop the cached style and run the
 * matching action through Game. A press (event 20) focuses the item through its FocusManager after
 * scrolling any enclosing ScrollContainer to it. When the item has no manager yet, focusing waits
 * until its parent changes.
 */
package unnamed;

public class InteractiveItem extends Component {
    /**
     * These are the state names returned by getStyleNames, and hasStyle answers for each of them.
     */
    private static String[] stateNames =
        new String[] { "hover", "disabled" };
    
    protected boolean enabled = true;
    private boolean hovered = false;
    private String pressAction;
    private String releaseAction;
    private boolean visible2 = true;
    
    protected boolean interactive = true;
    /**
     * The field is static, so every instance shares it. It records whether the last accepted press
     * landed on the item that was already focused, and isInteractive on every item returns true
     * while it is set.
     */
    protected static boolean pressed = false;
    private boolean pendingSelect = false;
    
    public boolean selected = false;
    
    /**
     * On touch devices only a selected item accepts a press; on other devices every press is
     * accepted.
     */
    public final boolean acceptsPress() { return ((DeviceInfo.touch) ? selected : true); }
    
    public InteractiveItem() { super(); }
    public InteractiveItem(int nodeType) { super(nodeType); }

    public boolean setAttribute(int attr, String value) {
        switch (attr) {
            // Attribute 22 stores nothing: a true value asks for focus through onShow. Reading
            // attribute 22 returns the hover flag instead.
            case 21: setEnabled(TileMapView.parseBoolean(value)); return true;
            case 22: {
                if (TileMapView.parseBoolean(value)) onShow();
                return true;
            }
            case 28: setVisible2(TileMapView.parseBoolean(value)); return true;
            case 49: pressAction = value; return true;
            case 50: releaseAction = value; return true;
            case 55: interactive = TileMapView.parseBoolean(value); return true;
            case 68: selected = TileMapView.parseBoolean(value); return true;
            default: return super.setAttribute(attr, value);
        }
    }
    
    public Object getAttribute(int attr) {
        switch (attr) {
            case 22: return TileMapView.formatBoolean(hovered);
            default: return super.getAttribute(attr);
        }
    }

    /**
     * Disabling an item also makes it give up any focus it holds.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) clearHover();
    }
    
    public boolean isFocusable() {
        return enabled;
    }
    
    public final boolean isFocused() {
        return hovered;
    }
    
    public final boolean isVisible2() {
        return visible2;
    }
    
    public final boolean isInteractive() {
        return interactive || pressed;
    }
    
    public final boolean isActive() {
        return super.isActive() && visible2;
    }
    
    public final String[] getStyleNames() {
        return stateNames;
    }
    
    public boolean hasStyle(String state) {
        if ("hover".equals(state)) return hovered;
        // The disabled state follows visible2, not enabled.
        if ("disabled".equals(state)) return !visible2;
        return false;
    }
    
    /**
     * Runs only while this item holds the hover flag. It calls setFocus with true and then with
     * false. If the manager still reports this item as focused, it sets the focus to null.
     */
    private void clearHover() {
        FocusManager manager;

        if (hovered && (manager = getManager()) != null) {
            manager.setFocus(true, null);

            if (manager.getFocused() == this) {
                manager.setFocus(false, null);

                if (manager.getFocused() == this) manager.setFocused(null);
            }
        }
    }
    
    /**
     * Focus is released before the item detaches, so the manager is not left holding a removed
     * item.
     */
    public final void removeFromParent() {
        clearHover();
        super.removeFromParent();
    }
    
    /** Drops the cached style (with deep, also below) after a state change, and lays out again. */
    protected final void setDirty(boolean deep) {
        resetCache(deep);
        invalidate();
    }

    public final void setInteractive(boolean enable) {
        interactive = enable;
    }
    
    /**
     * visible2 changes isActive and the disabled style, so the cached style is dropped for this
     * item and everything below it.
     */
    public final void setVisible2(boolean enable) {
        visible2 = enable;
        resetCache(true);
    }
    
    public void setVisible(boolean visible) {
        if (!visible) clearHover();
        super.setVisible(visible);
    }
    
    public final String getPressAction() {
        return pressAction;
    }
    
    public final void setPressAction(String action) {
        pressAction = action;
    }
    
    public final String getReleaseAction() {
        return releaseAction;
    }
    
    public final void setReleaseAction(String action) {
        this.releaseAction = action;
    }
    
    /**
     * Only focusable items, meaning enabled ones, take focus. The enclosing ScrollContainer, if
     * there is one, is scrolled to the item before the manager focuses it.
     */
    public final void onShow() {
        FocusManager manager;
        ScrollContainer scroller;
        if (isFocusable()) {
            if ((manager = getManager()) != null) {
                if ((scroller = Game.findScrollContainer(this)) != null) {
                    scroller.scrollIntoView(this, false);
                }
                manager.setFocused(this);
                return;
            }
            // no manager yet: focus once attached
            pendingSelect = true;
        }
    }
    
    /**
     * Finishes a focus request made before the item had a manager. The flag is cleared first, so
     * if the retry still finds no manager, onShow sets the flag again.
     */
    protected void onParentChanged(Component parent) {
        if (pendingSelect) {
            pendingSelect = false;
            onShow();
        }
    }
    
    public final boolean handleByte(byte eventType) {
        switch (eventType) {
            case 30: {
                hovered = true;
                resetCache(true);
                if (pressAction != null) Game.run(Game.createEvent(pressAction, this));
                propagateAttach(this, false);
                return true;
            }
            case 31: {
                hovered = false;
                resetCache(true);
                if (releaseAction != null) Game.run(Game.createEvent(releaseAction, this));
                propagateAttach(this, true);
                return true;
            }
            default: return super.handleByte(eventType);
        }
    }
    
    public boolean dispatchByteInt(byte eventType, int x, int y) {
        ScrollContainer scroller;
        // Event 20 is a press. pressed is computed before onShow moves the focus, so it records
        // whether the item was already focused. The press is also passed to the enclosing
        // ScrollContainer.
        if (isFocusable() && eventType == 20 && acceptsPress()) {
            pressed = equals(getManager().getFocused());
            
            if ((scroller = Game.findScrollContainer(this)) != null) {
                scroller.dispatchByteInt(eventType, x, y);
            }
            
            onShow();
            return true;
        }
        return super.dispatchByteInt(eventType, x, y);
    }
}
