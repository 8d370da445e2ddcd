package unnamed;

/**
 * Holder of a page's children inside its content area; its preferred size never exceeds the
 * page's current size, so large content is clipped to the page rather than pushing it.
 */
final class MaxSizeBox extends Component {
    private final PageView page;

    public MaxSizeBox(PageView page) {
        this.page = page;
    }

    /** The page's children are laid out by the page's "layout" style (e.g. vbox), like the area. */
    public final Layout getLayout() {
        return (Layout) page.lookupProperty("layout", false);
    }

    public final LayoutNode computeSize(int key) {
        LayoutNode size = super.computeSize(key);
        // A page width or height of 0 or less sets no limit on that side. The node from super is
        // changed in place and returned.
        if (page.getWidth2() > 0 && size.width > page.getWidth2()) size.width = page.getWidth2();
        if (page.getHeight2() > 0 && size.height > page.getHeight2()) size.height = page.getHeight2();
        return size;
    }
}
