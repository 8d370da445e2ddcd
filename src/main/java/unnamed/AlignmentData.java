/*
 * Implements LayoutData and has no fields or methods of its own.
 */
package unnamed;

public final class AlignmentData implements LayoutData {
    public AlignmentData(Alignment alignment) {
    }
}
