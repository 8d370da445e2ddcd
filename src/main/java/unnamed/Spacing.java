/*
 * Horizontal and vertical gaps; GridLayout2 places one between adjacent columns and between
 * adjacent rows.
 */
package unnamed;

public final class Spacing {
    public int horizontal;
    public int vertical;

    public Spacing() {
    }

    public Spacing(int horizontal, int vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }
}
