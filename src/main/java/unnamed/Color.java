/*
 * Holds one int colour value that cannot change, since there is no setter; the named constants are
 * shared instances.
 */
package unnamed;

public final class Color {
    public static final Color RED = new Color(16711680);
    public static final Color GREEN = new Color(65280);
    public static final Color BLUE = new Color(255);
    public static final Color BLACK = new Color(0);
    public static final Color WHITE = new Color(16777215);
    private int value;

    public Color(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
