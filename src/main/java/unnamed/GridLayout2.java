/*
 * Arranges visible children in a grid. The first pass gives each child a cell: it takes the
 * child's span, skips columns still held by row-spanning cells above, and treats a child of type 1
 * as a row break. It also chains the children's computed nodes into a list. computeTracks then
 * derives column widths and row heights from that list: weights first, and then computed sizes, or
 * a weighted share of the space for weighted tracks. Measuring writes the total into the node.
 * Layout shifts the whole grid by the container's alignment and gives each cell the sum of the
 * tracks it spans.
 */
package unnamed;

public final class GridLayout2 implements Layout {
    public static final GridLayout2 INSTANCE = new GridLayout2();

    private GridLayout2() {
    }

    public final void computeSize(Component c, int maxWidth, LayoutNode node) {
        layoutGrid(c, false, maxWidth, node);
    }

    public final void layoutChildren(Component c) {
        layoutGrid(c, true, c.getWidth2(), null);
    }

    private static void layoutGrid(Component container, boolean forSetBounds, int maxWidth, LayoutNode node) {
        Alignment align = container.getAlign();
        Insets insets = container.getInsets();
        LayoutNode minimum = container.getMinSize();
        Spacing gap = container.getGap();
        maxWidth -= insets.left + insets.right;
        int maxHeight = container.getHeight2() - insets.top - insets.bottom;
        int endX = 0;
        int endY = 0;
        int maxX = 0;
        int maxY = 0;
        int[] blocks = null;
        LayoutNode first = null;
        LayoutNode end = null;
        for (Component kid = container.getFirstChild(); kid != null; kid = kid.nextSibling) {
            LayoutNode current;
            if (!kid.getVisible()) {
                continue;
            }
            // A break starts a new row only when the current row already has a cell, so repeated
            // breaks do not produce empty rows.
            if (1 == kid.getType()) {
                if (endX != 0) {
                    endX = 0;
                    endY += 1;
                    continue;
                }
                continue;
            }
            // The node returned by computeSize joins the linked list; later passes read its
            // component and its measured width and height.
            LayoutNode result = kid.computeSize(maxWidth);
            if (first == null) {
                current = result;
                first = current;
            } else {
                end.next = result;
                current = result;
            }
            end = current;
            Dimension span = kid.getSpan();
            int spanX = span.width;
            int spanY = span.height;
            // blocks[col] holds the first row no longer covered by a row-spanning cell in that
            // column. Example: a 1x2 cell at (0,0) sets blocks[0] = 2, so the next cell placed in
            // row 1 moves from column 0 to column 1. After each jump the check starts again from
            // the first spanned column.
            if (blocks != null) {
                int ix = 0;
                while (ix < spanX) {
                    // skip columns still taken by a cell spanning rows from above
                    if (endX + ix < blocks.length && blocks[endX + ix] > endY) {
                        endX += ix + 1;
                        ix = -1;
                    }
                    ix++;
                }
            }
            // From here on x and y hold cell indices, not pixels, while width and height keep the
            // measured size.
            result.x = endX;
            result.y = endY;
            maxX = Math.max(maxX, endX + spanX);
            maxY = Math.max(maxY, endY + spanY);
            if (spanY > 1) {
                // The array grows to the current column count, and existing entries are kept,
                // before the spanned columns are marked.
                if (blocks == null) {
                    blocks = new int[maxX];
                } else if (blocks.length < maxX) {
                    int[] block = new int[maxX];
                    System.arraycopy(blocks, 0, block, 0, blocks.length);
                    blocks = block;
                }
                int ix = 0;
                while (ix < spanX) {
                    blocks[endX + ix] = endY + spanY;
                    ++ix;
                }
            }
            endX += spanX;
        }
        // With no visible cells, maxX and maxY are 0, every track pass is empty and the total
        // falls back to the minimum size plus insets.
        int[] tracks = new int[maxX];
        int[] heights = new int[maxY];
        // The first two passes keep the largest weight per column and per row; the next two use
        // these weights to choose between the measured size and a share of the space.
        computeTracks(first, tracks, null, true, 0);
        computeTracks(first, heights, null, false, 0);
        int[] widths = new int[maxX];
        int[] tracks2 = new int[maxY];
        // The space excludes the gaps between columns. Example: maxWidth 310 with 3 columns and
        // gap 5 leaves 300.
        computeTracks(first, widths, tracks, true, maxWidth - gap.horizontal * (maxX - 1));
        computeTracks(first, tracks2, heights, false, maxHeight - gap.vertical * (maxY - 1));
        int totalWidth = sumTracks(widths, 0, maxX, gap.horizontal);
        int totalHeight = sumTracks(tracks2, 0, maxY, gap.vertical);
        if (!forSetBounds) {
            node.width = insets.left + Math.max(minimum.width, totalWidth) + insets.right;
            node.height = insets.top + Math.max(minimum.height, totalHeight) + insets.bottom;
            return;
        }
        int offsetX = 0;
        int offsetY = 0;
        // A null container alignment leaves the grid at the inner top-left.
        if (align != null) {
            offsetX = align.horizontalOffset(maxWidth, totalWidth);
            offsetY = align.verticalOffset(maxHeight, totalHeight);
        }
        int ix = offsetX + insets.left;
        int iy = offsetY + insets.top;
        for (LayoutNode cell = first; cell != null; cell = cell.next) {
            Component component = cell.component;
            Dimension dimension = component.getSpan();
            // The cell's left edge is the preceding tracks plus the gaps between them, plus one
            // gap after them. Example: widths {50, 70} with gap 5 put column 2 at 125 + 5 = 130
            // and column 1 at 55.
            int cx = sumTracks(widths, 0, cell.x, gap.horizontal) + (cell.x > 0 ? gap.horizontal : 0);
            int cy = sumTracks(tracks2, 0, cell.y, gap.vertical) + (cell.y > 0 ? gap.vertical : 0);
            component.setBounds(
                    ix + cx,
                    iy + cy,
                    sumTracks(widths, cell.x, dimension.width, gap.horizontal),
                    sumTracks(tracks2, cell.y, dimension.height, gap.vertical));
        }
    }

    /**
     * Visits cells in rising order of span: 1 first, then the next larger span present, until none
     * is larger. Each cell affects only the track at its starting column or row, which keeps the
     * maximum of the values offered. When values is given and the track has a non-zero weight, the
     * cell offers the space scaled by that weight with Ints.multiply instead of its measured size.
     */
    private static final void computeTracks(LayoutNode firstNode, int[] result, int[] values, boolean width, int space) {
        int count = 1;
        int next = 0;
        while (count != 0) {
            for (LayoutNode cell = firstNode; cell != null; cell = cell.next) {
                Dimension span;
                span = cell.component.getSpan();
                int p = width ? span.width : span.height;
                if (p == count) {
                    int tn;
                    if (values != null) {
                        tn = width ? cell.width : cell.height;
                    } else {
                        Size weight = cell.component.getWeight();
                        tn = width ? weight.width : weight.height;
                    }
                    int idx = width ? cell.x : cell.y;
                    if (values != null && values[idx] != 0) {
                        tn = Ints.toInt(Ints.multiply(values[idx], Ints.toFixed(space)));
                    }
                    result[idx] = Math.max(result[idx], tn);
                    continue;
                }
                // Keeps track of the smallest span larger than the current one, which becomes the
                // next round.
                if (p <= count || next != 0 && next <= p) continue;
                next = p;
            }
            count = next;
            next = 0;
        }
        return;
    }

    /**
     * Sums n tracks starting at pos and adds n - 1 gaps between them; an n of 0 or 1 adds no gap.
     */
    private static final int sumTracks(int[] rc, int pos, int n, int gap) {
        int total = 0;
        for (int i = 0; i < n; ++i) {
            total += rc[pos + i];
        }
        if (n > 1) {
            total += (n - 1) * gap;
        }
        return total;
    }
}
