/*
 * Positions every visible child of a container on its own inside the inner area (size minus
 * insets); children are not stacked one after another. Each size comes from CellConstraints hints,
 * or otherwise from the child's computed size. computeSize runs the pass without setting bounds
 * and writes into the node the largest child extent plus insets, but never less than the
 * container's minimum size. layoutChildren runs the pass at the container's current width and sets
 * bounds. The shared INSTANCE keeps no state.
 */
package unnamed;

public final class BoxLayout2 implements Layout {
    public static final BoxLayout2 INSTANCE = new BoxLayout2();

    private BoxLayout2() {
    }

    public final void computeSize(Component component, int max_width, LayoutNode node) {
        layoutBoxes(component, false, max_width, node);
    }

    public final void layoutChildren(Component c) {
        layoutBoxes(c, true, c.getWidth2(), null);
    }

    private static void layoutBoxes(Component container, boolean layout, int maxWidth, LayoutNode node) {
        CellConstraints constraints;
        Alignment align;
        Insets insets = container.getInsets();
        LayoutNode minimum = container.getMinSize();
        maxWidth -= insets.left + insets.right;
        // The height always comes from the container's current bounds, even while measuring, so
        // fractional height hints and vertical alignment use it.
        int maxHeight = container.getHeight2() - insets.top - insets.bottom;
        int endWidth = 0;
        int endHeight = 0;
        // Hidden children are skipped entirely and add nothing to the measured size.
        for (Component c = container.getFirstChild(); c != null; c = c.nextSibling) {
            if (c.getVisible()) {
                int xoffs = 0;
                int yoffs = 0;
                int kidWidth;
                int kidHeight;
                LayoutNode result = null;
                LayoutData data;
                if ((data = c.getLayoutData()) instanceof CellConstraints) {
                    constraints = (CellConstraints) data;
                    align = constraints.alignment;
                    xoffs = constraints.offsetX;
                    yoffs = constraints.offsetY;
                    // Hints above Ints.ONE are a fixed size converted by Ints.toInt. Negative
                    // hints (the one-argument CellConstraints constructor uses -1) ask the child
                    // for its computed size. Hints from 0 up to Ints.ONE, such as those of
                    // DEFAULT, scale the inner width with Ints.multiply.
                    if (constraints.widthHint > Ints.ONE) {
                        kidWidth = Ints.toInt(constraints.widthHint);
                    } else if (constraints.widthHint < 0) {
                        result = c.computeSize(maxWidth);
                        kidWidth = result.width;
                    } else {
                        kidWidth = Ints.toInt(Ints.multiply(Ints.toFixed(maxWidth), constraints.widthHint));
                    }
                    if (constraints.heightHint > Ints.ONE) {
                        kidHeight = Ints.toInt(constraints.heightHint);
                    } else if (constraints.heightHint < 0) {
                        // A size that was already computed for the width is reused; otherwise the
                        // child is measured at the width just chosen, so its height fits that
                        // width.
                        if (result == null) {
                            result = c.computeSize(kidWidth);
                        }
                        kidHeight = result.height;
                    } else {
                        kidHeight = Ints.toInt(Ints.multiply(Ints.toFixed(maxHeight), constraints.heightHint));
                    }
                    // The aligned shift is added to the constraint's own offsets. With maxWidth
                    // 200 and kidWidth 50, bit 4 adds 150 and horizontal fill adds 75; bit 8 and
                    // vertical fill do the same against maxHeight.
                    if (align != null) {
                        if (align.isBottom()) {
                            xoffs += maxWidth - kidWidth;
                        } else if (align.isHorizontalFill()) {
                            xoffs += (maxWidth - kidWidth) / 2;
                        }
                        if (align.isTop()) {
                            yoffs += maxHeight - kidHeight;
                        } else if (align.isVerticalFill()) {
                            yoffs += (maxHeight - kidHeight) / 2;
                        }
                    }
                } else {
                    // A child without CellConstraints gets its computed size at the full inner
                    // width and sits at the inner origin.
                    result = c.computeSize(maxWidth);
                    kidWidth = result.width;
                    kidHeight = result.height;
                }
                if (layout) {
                    c.setBounds(
                            insets.left + xoffs,
                            insets.top + yoffs,
                            kidWidth,
                            kidHeight);
                }
                endWidth = Math.max(endWidth, kidWidth);
                endHeight = Math.max(endHeight, kidHeight);
            }
        }
        // The node is written only in the measuring pass; layoutChildren passes null.
        if (!layout) {
            node.width = insets.left + Math.max(minimum.width, endWidth) + insets.right;
            node.height = insets.top + Math.max(minimum.height, endHeight) + insets.bottom;
        }
    }
}
