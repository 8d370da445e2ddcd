/*
 * Stacks visible children in a single row or column. It first measures each child and chains the
 * returned size nodes, then either reports the total or walks that chain to place the children.
 * The container's own alignment offsets the whole block inside the inner area. The alignment given
 * to the constructor either offsets each child across the stacking direction or stretches it.
 */
package unnamed;

public final class BoxLayout
    implements Layout {

    public BoxLayout() {
        this(true, Alignment.CENTER);
    }

    public BoxLayout(boolean horizontal) {
        this(horizontal, Alignment.CENTER);
    }

    public BoxLayout(boolean horizontal, Alignment alignment) {
        this.horizontal = horizontal;
        this.alignment = alignment;
    }

    public final void computeSize(Component component, int width, LayoutNode result) {
        arrange(component, false, width, result);
    }

    public final void layoutChildren(Component component) {
        arrange(component, true, component.getWidth2(), null);
    }

    private void arrange(Component component, boolean apply, int width, LayoutNode result) {
        Alignment align = component.getAlign();
        Insets insets = component.getInsets();
        LayoutNode minSize = component.getMinSize();
        Spacing spacing = component.getGap();
        int innerWidth = width - insets.left - insets.right;
        int innerHeight = component.getHeight2() - insets.top - insets.bottom;
        int totalWidth = 0;
        int totalHeight = 0;
        LayoutNode first = null;
        LayoutNode last = null;
        for (Component child = component.getFirstChild(); child != null; child = child.nextSibling) {
            // Children of type 1 are skipped entirely: they are neither measured nor placed.
            if (!child.getVisible() || 1 == child.getType()) {
                continue;
            }
            // Every child is offered the full inner width, whatever its siblings have already
            // taken.
            LayoutNode size = child.computeSize(innerWidth);
            if (horizontal) {
                // Spacing is added only between children: three children 10, 20 and 30 wide with a
                // gap of 5 sum to 70.
                totalWidth += size.width + (first != null ? spacing.horizontal : 0);
                totalHeight = Math.max(size.height, totalHeight);
            } else {
                totalWidth = Math.max(size.width, totalWidth);
                totalHeight += size.height + (first != null ? spacing.vertical : 0);
            }
            // The placement pass walks this chain and relies on each node's component, width and
            // height as measured here.
            if (first == null) {
                last = size;
                first = size;
            } else {
                last.next = size;
                last = size;
            }
        }

        if (!apply) {
            result.width = insets.left + Math.max(minSize.width, totalWidth) + insets.right;
            result.height = insets.top
                    + Math.max(minSize.height, totalHeight) + insets.bottom;
            return;
        }
        // If getAlign returns null, placement starts at 0, 0.
        int x = 0;
        int y = 0;
        if (align != null) {
            // An expanding container alignment widens the cross-axis extent to the full inner
            // height or width, so the per-child alignment below works against the whole inner
            // area.
            if (align.isExpandX()) {
                if (horizontal) {
                    totalHeight = innerHeight;
                } else {
                    totalWidth = innerWidth;
                }
            }
            x = insets.left + align.horizontalOffset(innerWidth, totalWidth);
            y = insets.top + align.verticalOffset(innerHeight, totalHeight);
        }
        if (horizontal) {
            for (LayoutNode node = first; node != null; node = node.next) {
                Component child = node.component;
                int height = node.height;
                int offset;
                // The constructor's alignment either stretches each child to the row height or
                // offsets it within that height; for example, a 10-high child in a 30-high row is
                // shifted by verticalOffset(30, 10).
                if (this.alignment.isExpandX()) {
                    height = totalHeight;
                    offset = 0;
                } else {
                    offset = this.alignment.verticalOffset(totalHeight, height);
                }
                child.setBounds(x, y + offset, node.width, height);
                // x advances by the child's width plus the gap, matching the spacing counted while
                // measuring.
                x += node.width + spacing.horizontal;
            }
            return;
        }
        for (LayoutNode node = first; node != null; node = node.next) {
            Component child = node.component;
            int nodeWidth = node.width;
            int offset;
            if (this.alignment.isExpandX()) {
                nodeWidth = totalWidth;
                offset = 0;
            } else {
                offset = this.alignment.horizontalOffset(totalWidth, nodeWidth);
            }
            child.setBounds(x + offset, y, nodeWidth, node.height);
            y += node.height + spacing.vertical;
        }
    }

    /**
     * True stacks children left to right; false stacks them top to bottom.
     */
    public boolean horizontal;

    private Alignment alignment;
}
