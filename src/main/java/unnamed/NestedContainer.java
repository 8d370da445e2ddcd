/*
 * A dismissable widget that owns a RootView panel, created on first request for child type 29 and
 * placed beside the widget. Text lookup and visits go on into the panel, and tear-down destroys or
 * empties it. Only a top-level container, one not inside another panel, calls onKey(29) on the
 * desktop screen when its panel is positioned. Closing a nested container is forwarded to the form
 * that owns its parent panel.
 */
package unnamed;

public class NestedContainer extends DismissableWidget {
    protected RootView panel;
    
    public NestedContainer() {
        this(28);
    }
    
    public NestedContainer(int nodeType) {
        super(nodeType);
    }
    
    public final Component childAt(int nodeType) {
        switch (nodeType) {
            case 29: { if (panel == null) panel = new RootView(this); return panel; }
            default: return super.childAt(nodeType);
        }
    }
    
    // nesting level: 0 unless this container sits inside another one's panel
    private int getDepth() {
        RootView c;
        if (parent instanceof RootView) {
            c = (RootView)parent;
            return c.getForm().getDepth() + 1;
        }
        return 0;
    }
    
    public final Component findByText(String name) {
        Component result;
        if ((result = super.findByText(name)) == null && panel != null) {
            return panel.findByText(name);
        }
        return result;
    }
    
    public final void visit(FocusManager script, boolean top) {
        super.visit(script, top);
        if (panel != null) panel.visit(script, top);
    }

    public void layoutPanel() {
        // Anchors the panel at this widget's bottom-right corner. A widget at 10,20 sized 30 by 15
        // places it at 40,35.
        moveTo(getAbsoluteX() + getWidth2(), getAbsoluteY() + getHeight2());
    }
    
    public final void moveTo(int x, int y) {
        if (getDepth() == 0) {
            notifyOpen();
        }
        if (panel != null) panel.positionItem(getScreen(), x, y);
    }
    
    public final void refreshPanel() {
        if (panel != null) {
            panel.getFlash();
        }
    }
    
    public void onClose() {
        if (parent == null || !(parent instanceof RootView)) {
            refreshPanel();
        } else {
            if (((RootView)parent).getForm() instanceof SoftButton) {
                ((SoftButton)((RootView)parent).getForm()).onClose();
            } else
                ((RootView)parent).getForm().onClose();
        }
    }
    
    protected static void notifyOpen() {
        Game.getDesktop().getScreen().onKey(29);
    }
    
    public final void destroy() {
        super.destroy();
        refreshPanel();
        if (panel != null) panel.destroy();
    }
    
    /**
     * The panel is emptied and dropped; childAt(29) then creates a new one.
     */
    public final void removeAllChildren() {
        super.removeAllChildren();
        if (panel != null) {
            panel.removeAllChildren();
            panel = null;
        }
    }
    
    public boolean canHandleEvents() {
        // A panel that has no parent is positioned before events are accepted.
        if (panel != null && panel.parent == null) {
            layoutPanel();
        }
        return super.canHandleEvents();
    }
}
