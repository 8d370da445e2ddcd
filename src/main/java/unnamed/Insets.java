/*
 * Distances from the four edges, which layouts subtract from the available size.
 */
package unnamed;

public final class Insets {
    public int top;
    public int left;
    public int bottom;
    public int right;

    public Insets() {
        this(0, 0, 0, 0);
    }

    /**
     * The arguments go in the order top, right, bottom, left.
     */
    public Insets(int top, int right, int bottom, int left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }
}
