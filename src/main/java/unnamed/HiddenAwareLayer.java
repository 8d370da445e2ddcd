package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Knob of a ScrollPanel (node type 27). Its layout data is the panel's cell constraint, whose
 * hint along the scroll axis is the knob size; it is not drawn while there is nothing to drag
 * (knob empty or filling the track).
 */
final class HiddenAwareLayer extends Component {
    private final ScrollPanel panel;

    HiddenAwareLayer(ScrollPanel panel) {
        super(27);
        this.panel = panel;
    }

    public final LayoutData getLayoutData() {
        return ScrollPanel.getContentItem(panel);
    }

    public final void paint(Graphics g) {
        // Only painting is skipped; the knob keeps returning its layout data either way.
        if (!ScrollPanel.hasNothingToDrag(panel))
            super.paint(g);
    }
}
