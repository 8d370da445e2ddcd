package unnamed;

/**
 * Layer of a root screen that holds the children added to the root. The root's own layout is
 * fixed (border or box), so the "layout" style property given to the root applies here.
 */
final class StyleBoxes extends Component {
    private final RootScreen owner;
    /** Cell constraints used while the root is mirrored. */
    private CellConstraints boxData;

    public StyleBoxes(RootScreen owner) {
        this.owner = owner;
    }

    public final Layout getLayout() {
        // The layout comes from the root's style, not from this layer's own.
        return (Layout) owner.lookupProperty("layout", false);
    }

    public final LayoutData getLayoutData() {
        // While the root is mirrored, one CellConstraints is made and then reused.
        if (owner.mirrored) {
            if (boxData == null) boxData = new CellConstraints(Alignment.CENTER, Ints.RANGE, Ints.RANGE);
            return boxData;
        }
        // Otherwise the layer fills the centre cell of the root's border layout.
        return BorderConstraint.CENTER;
    }
}
