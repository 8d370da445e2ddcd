/*
 * A mutable pair of width and height; GridLayout2 reads a component's span from it.
 */
package unnamed;

public final class Dimension {
    public int width;
    public int height;

    public Dimension() {
    }

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
