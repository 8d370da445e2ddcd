/*
 * One flow-layout row: the chained size nodes of its children, its total width and height, and a
 * link to the next row.
 */
package unnamed;

public final class LayoutRow {
    protected LayoutRow() {
    }

    public final void append(LayoutNode layoutnode) {
        if (first == null) {
            last = layoutnode;
            first = layoutnode;
        } else {
            last.next = layoutnode;
            last = layoutnode;
        }
    }

    public LayoutRow next;

    public LayoutNode first;

    private LayoutNode last;

    public int width;

    public int height;

}
