/*
 * Provides the root container's floating layer. Its parent field points at the root although it is
 * not one of the root's children. It uses BoxLayout2 and ignores child attach and remove
 * callbacks.
 */
package unnamed;

final class RootLayer extends Component {
    private final RootContainer root;
    
    public RootLayer(RootContainer root) {
        this.root = root;
        this.parent = root;
    }
    
    public final Layout getLayout() {
        return BoxLayout2.INSTANCE;
    }
    
    public final RootContainer getScreen() {
        return root;
    }
    
    protected final void onChildAttached(Component c) { }
    protected final void onChildRemoved(Component c) { }
}
