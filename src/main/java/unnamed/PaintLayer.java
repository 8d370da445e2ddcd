package unnamed;

/**
 * Soft key area of a page, at the bottom of the page; the keys align themselves left or right.
 */
final class PaintLayer extends Component {
    private final PageView page;
    /** Cell constraints used while the page uses the box layout. */
    private CellConstraints boxData;

    public PaintLayer(PageView page) {
        this.page = page;
    }

    public final Layout getLayout() {
        return BoxLayout2.INSTANCE;
    }

    public final LayoutData getLayoutData() {
        // With retainFocus the page uses the box layout, so the keys sit in a cell. Otherwise they
        // take the south edge.
        if (page.retainFocus) {
            // Made once and reused for every later layout.
            if (boxData == null) boxData = new CellConstraints(Alignment.TOP_LEFT, Ints.RANGE, -1);
            return boxData;
        }
        return BorderConstraint.SOUTH;
    }
}
