/*
 * Per-child layout data that BoxLayout2 reads: an alignment, offsets added to the aligned
 * position, and width and height hints whose meaning depends on their range.
 */
package unnamed;

public final class CellConstraints implements LayoutData {
    public static final CellConstraints DEFAULT = new CellConstraints(Alignment.CENTER, Ints.ONE, Ints.ONE);
    public int offsetX;
    public int offsetY;
    public Alignment alignment;
    public int widthHint;
    public int heightHint;

    public CellConstraints(Alignment alignment) {
        // Hints of -1 make BoxLayout2 use the child's own computed size.
        this(alignment, -1, -1);
    }

    public CellConstraints(Alignment alignment, int widthHint, int heightHint) {
        this.alignment = alignment;
        this.widthHint = widthHint;
        this.heightHint = heightHint;
    }
}
