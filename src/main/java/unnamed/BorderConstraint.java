/*
 * Fixed constraints naming the regions a child can take under BorderLayout; BorderLayout reads
 * each constant's region byte and treats 0 or any value outside 1 to 4 as center.
 */
package unnamed;

public final class BorderConstraint
    implements LayoutData {

    private BorderConstraint(byte region) {
        this.region = region;
    }

    public static final BorderConstraint CENTER = new BorderConstraint((byte) 0);

    public static final BorderConstraint NORTH = new BorderConstraint((byte) 1);

    public static final BorderConstraint EAST = new BorderConstraint((byte) 2);

    public static final BorderConstraint WEST = new BorderConstraint((byte) 3);

    public static final BorderConstraint SOUTH = new BorderConstraint((byte) 4);

    public byte region;
}
