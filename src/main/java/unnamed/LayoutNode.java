/*
 * Holds the result of measuring a component: its size, a position (cell indices in GridLayout2),
 * and a next link that chains nodes into a list.
 */
package unnamed;

public final class LayoutNode {
    public int x;
    public int y;
    public int width;
    public int height;
    public Component component;
    public LayoutNode next;

    public LayoutNode() {
    }

    public LayoutNode(Component component) {
        this.component = component;
    }

    public LayoutNode(Component component, int x, int y, int width, int height) {
        // This constructor leaves component null.
        this(null);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Formats as "x,y,width,height".
     */
    public final String toString() {
        return this.x + "," + this.y + "," + this.width + "," + this.height;
    }
}
