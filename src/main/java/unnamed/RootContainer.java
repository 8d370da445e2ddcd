/*
 * Sits at the top of the component tree. It shows one RootScreen at a time, a RootLayer drawn over
 * it for floating items, and a DragLayer for the item being dragged. setCurrent swaps screens and
 * keeps a history, so a screen whose getFlash is true can be stacked over the current one and
 * later restored with its fullScreen flag. Most lookups go to the current screen, and addChild
 * refuses children, so only setCurrent attaches screens.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RootContainer extends Component {
    /**
     * Holds the drag layer's shared position; DragLayer reads and writes offsetX and offsetY here.
     */
    private final CellConstraints constraints = new CellConstraints(null,-1,-1);
    private final RootLayer rootLayer;
    private RootScreen current;
    private final DragLayer dragLayerRef;
    // screens left behind, with their fullScreen flags kept in parallel
    private Vector history = new Vector();
    private Vector historyFlags = new Vector();

    public RootContainer() {
        super(6);
        rootLayer = new RootLayer(this);
        dragLayerRef = new DragLayer(this);
    }

    public final void setBounds(int w, int h, int x, int y) {
        super.setBounds(w, h, x, y);
        rootLayer.setBounds(w, h, x, y);
    }

    public final boolean isShown() { return true; }
    public final boolean isEnabledInTree() { return true; }
    public final RootContainer getScreen() { return this; }
    
    public final RootScreen getCurrent() { return current; }
    
    public final void clearHistory() {
        history.removeAllElements();
    }
    
    public final RootScreen peekHistory() {
        // Throws when the history is empty, so check hasHistory first.
        return (RootScreen)history.elementAt(history.size() - 1);
    }
    
    public final void setCurrent(RootScreen c) {
        if (current == c) return;
        
        // Returning to a stacked screen removes it from the history and restores the fullScreen
        // flag that was saved last.
        if (history.contains(c)) {
            history.removeElement(c);
            c.fullScreen = ((Boolean)historyFlags.elementAt(historyFlags.size() - 1)).booleanValue();
            historyFlags.removeElementAt(historyFlags.size() - 1);
            
        } else if (c != null && c.getFlash() && current != null) {
            history.addElement(current);
            historyFlags.addElement(new Boolean(current.fullScreen));
            current.fullScreen = false;
            
        } else history.removeAllElements();
        
        // The old screen is detached first. The new one is attached through super.addChild,
        // because this class's addChild refuses children.
        if (current != null) current.removeFromParent();
        NestedContainer.notifyOpen();
        current = c;
        if (c != null) super.addChild(c);
    }
    
    //---- current screen delegated methods ----
    public final PageView getCurrentMenu() { return current.getCurrentPage(); }
    /**
     * These lookups go to the current screen and need one to be set.
     */
    public final Component findByText(String name) { return current.findByText(name); }
    public final boolean dispatchCommand(PageView item) { return current.containsPage(item); }
    
    public final FocusManager getManager() { return null; }
    public final FocusManager getCurrentManager() { return current.getCurrentManager(); }
    public final Layout getLayout() { return GridLayout.DEFAULT; }
    public final LayoutData getLayoutData() { return null; }
    
    public final Insets getMargin() { return Component.defaultMargin; }
    public final Insets getBorder() { return Component.defaultBorder; }
    public final Insets getPadding() { return Component.defaultPadding; }
    
    
    //---- drag & drop special methods ----
    public final void hitTestChildren(Component c, int x, int y) {
        if (c != null) dragLayerRef.hitTestChildren(c, x, y);
    }
    
    public final Component getDragItem() { return dragLayerRef.getFirstChild(); }
    
    /**
     * Ends a drag and returns the dragged item. When toFloatingLayer is true and the origin is
     * known, the item is added back to the component it came from; otherwise it is detached.
     */
    public final Component takeDragged(boolean toFloatingLayer) {
        Component item = dragLayerRef.getFirstChild();
        Component f = dragLayerRef.getDragOrigin();
        if (toFloatingLayer && f != null) {
            f.addChild(item);
        } else {
            if (item != null) item.removeFromParent();
        }
        return item;
    }
    
    public final void dropAt(Component c, int x, int y) {
        // If c.isAncestorOf(rootLayer) holds, the layer is only laid out again; otherwise c joins
        // the root layer. c's layout data must be CellConstraints, and they receive the drop
        // position.
        if (c.isAncestorOf(rootLayer)) {
            rootLayer.invalidate();
        } else {
            rootLayer.addChild(c);
        }
        ((CellConstraints)c.getLayoutData()).offsetX = x;
        ((CellConstraints)c.getLayoutData()).offsetY = y;
    }
    
    public final void onItemDropped(Component styledItem) {
        if (current != null) current.addItem(styledItem);
    }
    
    /**
     * Removes the current screen's items with this id; NestedContainer.notifyOpen calls this with
     * 29.
     */
    public final void onKey(int key) {
        if (current != null) current.removeItemsWithId(key);
    }
    
    
    public final Component addChild(Component c) { return null; }
    /**
     * Resets the current screen's focus manager and then shows no screen, so a current screen must
     * exist.
     */
    public final void removeAllChildren() { current.getCurrentManager().reset(); setCurrent(null); }
    
    public final void invalidateFrom(Component c) {
        // Any invalidation that reaches the root also calls Game.flush.
        super.invalidateFrom(c);
        Game.flush();
    }
    
    /**
     * The root layer is laid out and drawn after the screens, so floating items appear on top.
     */
    public final void layout() { super.layout(); rootLayer.layout(); }
    public final void render(Graphics g) { super.render(g); rootLayer.render(g); }
    public final void paint(Graphics g) { paintBackground(g); }
    
    public final boolean hasHistory() { return !history.isEmpty(); }

    /**
     * These package accessors let DragLayer reach the shared constraints and the root layer.
     */
    static CellConstraints getRootBounds(RootContainer root) {
        return root.constraints;
    }
    
    static RootLayer getRootLayerOf(RootContainer root) {
        return root.rootLayer;
    }
}
