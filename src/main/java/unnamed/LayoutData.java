package unnamed;

/**
 * Marker for the per-child layout constraints a layout reads from the "layout-data" style
 * property (CellConstraints, BorderConstraint, AlignmentData, AlphaEffect).
 */
public interface LayoutData {
}
