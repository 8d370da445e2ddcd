/*
 * Lays visible children out left to right and wraps to a new row when the next child would
 * overflow the inner width. Reporting a size and placing children share one arrange routine.
 * Measuring builds a chain of LayoutRow objects, each holding its width, its height and its
 * children's size nodes, and placement walks that chain. The container's alignment positions the
 * block of rows and each row within the widest row. The constructor's alignment places each child
 * vertically inside its row.
 */
package unnamed;

public final class FlowLayout
    implements Layout {

    public FlowLayout() {
        this(Alignment.CENTER);
    }

    public FlowLayout(Alignment alignment) {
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
        int maxRowWidth = 0;
        int totalHeight = 0;
        LayoutRow firstRow;
        LayoutRow row = firstRow = new LayoutRow();
        for (Component child = component.getFirstChild(); child != null; child = child.nextSibling) {
            if (!child.getVisible()) {
                continue;
            }
            // a child of type 1 starts a new row and is not placed itself
            boolean breaksRow = 1 == child.getType();
            LayoutNode size = child.computeSize(innerWidth);
            // A child fits when the row width, plus a gap unless the row is empty, plus the
            // child's width stays within innerWidth. With innerWidth 100 and gap 5, a row at 60
            // accepts a 35-wide child but not a 36-wide one.
            if (!breaksRow && row.width + (row.width == 0 ? 0 : spacing.horizontal) + size.width <= innerWidth) {
                row.width += (row.width == 0 ? 0 : spacing.horizontal) + size.width;
                row.height = Math.max(row.height, size.height);
            } else {
                // Closing a row folds it into the totals, and the first row adds no leading gap. A
                // child wider than innerWidth on an empty row closes that empty row and adds
                // nothing. The new row starts with this child's size, including a row-breaking
                // child's size.
                maxRowWidth = Math.max(maxRowWidth, row.width);
                totalHeight += row.height + (totalHeight == 0 ? 0 : spacing.vertical);
                row.next = new LayoutRow();
                (row = row.next).width = size.width;
                row.height = size.height;
            }
            if (!breaksRow) {
                row.append(size);
            }
        }

        // The last row is counted only when it has width.
        if (row.width != 0) {
            maxRowWidth = Math.max(maxRowWidth, row.width);
            totalHeight += row.height + (totalHeight == 0 ? 0 : spacing.vertical);
        }
        if (!apply) {
            result.width = insets.left + Math.max(minSize.width, maxRowWidth) + insets.right;
            result.height = insets.top
                    + Math.max(minSize.height, totalHeight) + insets.bottom;
            return;
        }
        // Without a container alignment, the rows start at 0, 0 and each row sits flush left.
        int x = 0;
        int y = 0;
        int rowX = 0;
        if (align != null) {
            x = insets.left + align.horizontalOffset(innerWidth, maxRowWidth);
            y = insets.top + align.verticalOffset(innerHeight, totalHeight);
        }
        for (LayoutRow current = firstRow; current != null; current = current.next) {
            if (align != null) {
                // Each row is aligned within the widest row, not within innerWidth; x already
                // carries the offset of the whole block.
                rowX = align.horizontalOffset(maxRowWidth, current.width);
            }
            for (LayoutNode node = current.first; node != null; node = node.next) {
                Component child = node.component;
                int height = node.height;
                // The offset is computed from the unstretched height, and only then is the height
                // stretched to the row if the alignment expands.
                int offsetY = alignment.verticalOffset(current.height, height);
                if (alignment.isExpandX()) {
                    height = current.height;
                }
                child.setBounds(x + rowX, y + offsetY, node.width, height);
                rowX += node.width + spacing.horizontal;
            }

            // Rows advance by their height plus the vertical gap, matching the measuring pass.
            y += current.height + spacing.vertical;
        }

    }

    private Alignment alignment;
}
