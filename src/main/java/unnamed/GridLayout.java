/*
 * Divides the container's inner area into a fixed grid of equal cells and fills them row by row
 * with visible children. Children beyond columns × rows are ignored. Measuring sizes every cell to
 * the largest child's preferred size, while placing gives each child the same cell size derived
 * from the container's current area.
 */
package unnamed;

public final class GridLayout
    implements Layout {

    public static final GridLayout DEFAULT = new GridLayout();

    public GridLayout() {
        this(1, 1);
    }

    public GridLayout(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public final void computeSize(Component component, int width, LayoutNode result) {
        arrange(component, false, width, result);
    }

    public final void layoutChildren(Component component) {
        arrange(component, true, component.getWidth2(), null);
    }

    private void arrange(Component component, boolean apply, int width, LayoutNode result) {
        Insets insets = component.getInsets();
        LayoutNode minSize = component.getMinSize();
        Spacing spacing;
        int horizontalGaps = (spacing = component.getGap()).horizontal * (columns - 1);
        int verticalGaps = spacing.vertical * (rows - 1);
        int innerWidth = width - insets.left - insets.right;
        int innerHeight = component.getHeight2() - insets.top - insets.bottom;
        // Integer division drops the remainder: inner width 100, 3 columns and gap 5 give (100 −
        // 10) / 3 = 30. Zero columns or rows make this throw ArithmeticException.
        int cellWidth = (innerWidth - horizontalGaps) / columns;
        int cellHeight = (innerHeight - verticalGaps) / rows;
        int column = 0;
        int row = 0;
        int maxWidth = 0;
        int maxHeight = 0;
        for (Component child = component.getFirstChild(); child != null; child = child.nextSibling) {
            if (!child.getVisible()) {
                continue;
            }
            if (apply) {
                // Each cell steps by its size plus the gap, so the third cell of a row with width
                // 30 and gap 5 starts 70 past the left inset.
                child.setBounds(insets.left + column * (cellWidth + spacing.horizontal), insets.top
                                + row * (cellHeight + spacing.vertical), cellWidth, cellHeight);
            } else {
                LayoutNode size = child.computeSize(innerWidth);
                maxWidth = Math.max(maxWidth, size.width);
                maxHeight = Math.max(maxHeight, size.height);
            }
            // Stops once the last cell is filled, so later children are neither placed nor
            // measured.
            if (++column >= columns) {
                column = 0;
                if (++row >= rows) {
                    break;
                }
            }
        }

        if (!apply) {
            // Example: a widest child of 40 across 2 columns with gap 5 gives 2 × 40 + 5 = 85,
            // plus insets.
            result.width = insets.left
                    + Math.max(minSize.width, maxWidth * columns + horizontalGaps) + insets.right;
            result.height = insets.top
                    + Math.max(minSize.height, maxHeight * rows + verticalGaps) + insets.bottom;
        }
    }

    private int columns;

    private int rows;
}
