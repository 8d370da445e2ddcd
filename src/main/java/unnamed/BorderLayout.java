/*
 * Places visible children around the edges and middle of a container. computeSize only measures
 * and layoutChildren only assigns bounds, and both run the same arrange routine. Children are
 * sorted into regions by their BorderConstraint, and the last child found for a region wins. North
 * and south span the full inner width, west and east keep their preferred widths, and center gets
 * whatever width and height remain.
 */
package unnamed;

public final class BorderLayout
    implements Layout {

    public static final BorderLayout INSTANCE = new BorderLayout();

    private BorderLayout() {
    }

    public final void computeSize(Component component, int width, LayoutNode result) {
        arrange(component, false, width, result);
    }

    public final void layoutChildren(Component component) {
        arrange(component, true, component.getWidth2(), null);
    }

    /**
     * With apply false, result receives insets plus the larger of the minimum size and the summed
     * region sizes. With apply true, result is not touched and may be null. In both modes the
     * height comes from getHeight2, whatever width is passed.
     */
    private static void arrange(Component component, boolean apply, int width, LayoutNode result) {
        Insets insets = component.getInsets();
        LayoutNode minSize = component.getMinSize();
        Spacing spacing = component.getGap();
        int innerWidth = width - insets.left - insets.right;
        int innerHeight = component.getHeight2() - insets.top - insets.bottom;
        int maxWidth = 0;
        int northHeight = 0;
        int westWidth = 0;
        int eastWidth = 0;
        int southHeight = 0;
        int middleHeight = 0;
        Component child = null;
        Component north = null;
        Component west = null;
        Component east = null;
        Component center = null;
        Component south = null;
        for (child = component.getFirstChild(); child != null; child = child.nextSibling) {
            if (!child.getVisible()) {
                continue;
            }
            LayoutData layoutdata;
            if ((layoutdata = child.getLayoutData()) instanceof BorderConstraint) {
                switch (((BorderConstraint) layoutdata).region) {
                case 1:
                    north = child;
                    break;

                case 2:
                    east = child;
                    break;

                case 3:
                    west = child;
                    break;

                case 4:
                    south = child;
                    break;

                default:
                    center = child;
                    break;
                }
            } else if (center == null) {
                center = child;
            }
        }

        // A gap is added only on a side that has a neighbour. North gets one if anything lies
        // below it, and south only if the middle band is occupied, so north and south alone are
        // separated by a single gap. West and east get a gap when anything sits beside them in the
        // middle band.
        int northGap = 0;
        if (north != null && (west != null || center != null || east != null
                || south != null)) {
            northGap = spacing.vertical;
        }
        int southGap = 0;
        if (south != null
                && (west != null || center != null || east != null)) {
            southGap = spacing.vertical;
        }
        int westGap = 0;
        if (west != null && (center != null || east != null)) {
            westGap = spacing.horizontal;
        }
        int eastGap = 0;
        if (east != null && (center != null || west != null)) {
            eastGap = spacing.horizontal;
        }
        // Example: west, center and east with a horizontal gap of 4 give horizontalGaps 8, which
        // is taken off the widths offered to east and center.
        int horizontalGaps = westGap + eastGap;
        int verticalGaps = northGap + southGap;
        if (north != null) {
            LayoutNode size;
            // North and south are measured against the full inner width, and their widths enter
            // maxWidth alongside the center width.
            maxWidth = (size = north.computeSize(innerWidth)).width;
            northHeight = size.height;
        }
        if (west != null) {
            LayoutNode size;
            // West is measured first and east is offered only what west leaves, so west wins when
            // space is short; middleHeight ends as the tallest of west, east and center.
            westWidth = (size = west.computeSize(innerWidth - horizontalGaps)).width;
            middleHeight = size.height;
        }
        if (east != null) {
            LayoutNode size;
            eastWidth = (size = east.computeSize(innerWidth - westWidth - horizontalGaps)).width;
            middleHeight = Math.max(middleHeight, size.height);
        }
        if (south != null) {
            LayoutNode size = south.computeSize(innerWidth);
            maxWidth = Math.max(maxWidth, size.width);
            southHeight = size.height;
        }
        if (center != null) {
            LayoutNode size;
            maxWidth = Math.max(maxWidth,
                    (size = center.computeSize(innerWidth - westWidth - eastWidth - horizontalGaps)).width);
            middleHeight = Math.max(middleHeight, size.height);
        }
        // maxWidth is the widest of north, south and center, summed with west and east. Example:
        // insets 2 on each side, west 30, center 50, east 20 and gap 5 (horizontalGaps 10) give 2
        // + 110 + 2 = 114 when the minimum width is smaller.
        if (!apply) {
            result.width = insets.left
                    + Math.max(minSize.width, westWidth + maxWidth + eastWidth + horizontalGaps) + insets.right;
            result.height = insets.top
                    + Math.max(minSize.height, northHeight + middleHeight + southHeight + verticalGaps) + insets.bottom;
            return;
        }
        // Center takes the leftover area, which is zero or negative when the fixed regions exceed
        // the container; west and east reuse centerHeight.
        int centerWidth = innerWidth - westWidth - eastWidth - horizontalGaps;
        int centerHeight = innerHeight - northHeight - southHeight - verticalGaps;
        if (center != null) {
            center.setBounds(insets.left + westWidth + westGap, insets.top + northHeight + northGap, centerWidth, centerHeight);
        }
        if (north != null) {
            north.setBounds(insets.left, insets.top, innerWidth, northHeight);
        }
        if (west != null) {
            west.setBounds(insets.left, insets.top + northHeight + northGap, westWidth, centerHeight);
        }
        if (east != null) {
            // East is anchored to the right inner edge, so center's right edge ends exactly
            // eastGap before it.
            east.setBounds(insets.left + innerWidth - eastWidth, insets.top + northHeight + northGap, eastWidth, centerHeight);
        }
        if (south != null) {
            // South is pinned to the bottom inner edge, so its top lies exactly southGap below
            // center's bottom, by the same arithmetic as centerHeight.
            south.setBounds(insets.left, insets.top + innerHeight - southHeight, innerWidth, southHeight);
        }
    }
}
