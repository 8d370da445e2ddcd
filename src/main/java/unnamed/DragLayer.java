/*
 * Carries the one component being dragged over the root container. hitTestChildren adopts the item
 * centred on the point and records the item's former parent, and dispatchByteInt centres it again
 * on each move. Its position is kept in the root's shared CellConstraints, and gaining or losing
 * its child makes the layer join or leave the root layer.
 */
package unnamed;

final class DragLayer extends Component {
    private Component dragged;
    private final RootContainer owner;
    
    private DragLayer(RootContainer owner, byte unused) {
        this.owner = owner;
    }

    DragLayer(RootContainer owner) {
        this(owner, (byte) 0);
    }

    public final LayoutData getLayoutData() {
        return RootContainer.getRootBounds(owner);
    }

    protected final void hitTestChildren(Component c, int x, int y) {
        // While a drag is in progress, a new one is refused.
        if (getFirstChild() == null) {
            RootContainer.getRootBounds(owner).offsetX = x - c.getWidth2() / 2;
            RootContainer.getRootBounds(owner).offsetY = y - c.getHeight2() / 2;
            dragged = c.parent;
            super.addChild(c);
        }
    }
    
    /**
     * Ignores outside adds, so only the super call in hitTestChildren attaches a child.
     */
    public final Component addChild(Component c) { return this; }
    public final Component getDragOrigin() { return dragged; }
    
    
    public final boolean dispatchByteInt(byte eventType, int x, int y) {
        RootContainer.getRootBounds(owner).offsetX = x - getWidth2() / 2;
        RootContainer.getRootBounds(owner).offsetY = y - getHeight2() / 2;
        invalidate();
        return true;
    }
    
    protected final void onChildAttached(Component c) {
        RootContainer.getRootLayerOf(owner).addChild(this);
    }
    
    protected final void onChildRemoved(Component c) {
        dragged = null;
        removeFromParent();
    }
}
