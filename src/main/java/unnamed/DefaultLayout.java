package unnamed;

/**
 * Content area of a page. The page's own layout is fixed (border or box), so the "layout",
 * "layout-data" and "bg-color" style properties given to the page apply to this area instead.
 */
final class DefaultLayout extends Component {
    private final PageView page;

    public DefaultLayout(PageView page) {
        this.page = page;
    }

    public final Layout getLayout() {
        // All three properties are read from the page rather than from this area, so styles set on
        // the page take effect here.
        return (Layout) page.lookupProperty("layout", false);
    }

    public final LayoutData getLayoutData() {
        return (LayoutData) page.lookupProperty("layout-data", false);
    }

    /** The page paints no background of its own (PageView.getBgColor), so the area paints it. */
    public final Color getBgColor() {
        // The cast requires the page's "bg-color" value to be a Color.
        return (Color) page.lookupProperty("bg-color", false);
    }
}
