/*
 * A mutable pair of width and height; GridLayout2 reads component weights from it.
 */
package unnamed;

public final class Size {
    public int width;
    public int height;

    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
