package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Content layer of a ScrollContainer (node type 37). Its bounds are the view; its children are
 * laid out over the whole content size along the scroll axis and drawn and hit-tested shifted by
 * the container's scroll position. Each layout reports the view and content sizes back to the
 * container and clamps the scroll position to them.
 */
final class ScrollLayer extends Component {
    private final ScrollContainer owner;
    /** own instance: ScrollContainer.setVertical flips its axis */
    private final BoxLayout layout = new BoxLayout(false, Alignment.FILL);

    ScrollLayer(ScrollContainer owner) {
        super(37);
        this.owner = owner;
    }

    public final Layout getLayout() {
        return layout;
    }

    public final void setBounds(int x, int y, int w, int h) {
        // The view size goes to the container before the bounds change, so the next layout clamps
        // against it.
        ScrollContainer.setViewWidth(owner, w);
        ScrollContainer.setViewHeight(owner, h);
        super.setBounds(x, y, w, h);
    }

    /**
     * A horizontal container (ScrollContainer "vertical" flag, which turns the box layout
     * horizontal) scrolls along x, otherwise along y.
     */
    public final void layout() {
        int w = width, h = height;
        boolean alongX = ScrollContainer.isVertical(owner);
        LayoutNode size = computeSize(w);
        // Only the scroll axis grows to the content; for example, a view 100 high with content 300
        // high lays children out over 300.
        int cw = alongX ? Math.max(w, size.width) : w;
        int ch = alongX ? h : Math.max(h, size.height);
        // The bounds are widened only while super.layout runs and are restored afterwards, so the
        // layer's own bounds stay the view.
        width = cw;
        height = ch;
        super.layout();
        width = w;
        height = h;
        ScrollContainer.setContentWidthValue(owner, cw);
        ScrollContainer.setContentHeightValue(owner, ch);
        // Half the view length along the scroll axis.
        ScrollContainer.setEdgeThreshold(owner, (alongX ? w : h) / 2);
        // Scrolling to the current position again clamps it to the new view and content sizes.
        ScrollContainer.scrollXTo(owner, ScrollContainer.getScrollX(owner));
        ScrollContainer.scrollYTo(owner, ScrollContainer.getScrollY(owner));
        ScrollContainer.clearDirty(owner);
        ScrollContainer.refreshIndicators(owner);
    }

    protected final void paintChildren(Graphics g) {
        int sx = ScrollContainer.getScrollX(owner), sy = ScrollContainer.getScrollY(owner);
        // Children are drawn in content coordinates, and the translation is undone afterwards for
        // the caller.
        g.translate(-sx, -sy);
        super.paintChildren(g);
        g.translate(sx, sy);
    }

    public final Component hitTestSelf(int tx, int ty) {
        if (!visible || tx < posX || ty < posY || tx >= posX + width || ty >= posY + height)
            return null;
        // The touch point is moved into content coordinates by adding the scroll position.
        int cx = tx - posX + ScrollContainer.getScrollX(owner);
        int cy = ty - posY + ScrollContainer.getScrollY(owner);
        // The last child is drawn on top, so it is tested first; a point no child takes still hits
        // the layer.
        for (Component c = getLastChild(); c != null; c = c.prevSibling) {
            Component hit = c.hitTestSelf(cx, cy);
            if (hit != null)
                return hit;
        }
        return this;
    }
}
