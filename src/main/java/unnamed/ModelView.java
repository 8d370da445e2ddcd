package unnamed;

/**
 * Filled part of a SliderItem (node type 25): its layout data is the slider's cell constraint,
 * whose width hint the slider sets from its value; it is drawn by its style (bg-color, bg-image,
 * border).
 */
final class ModelView extends Component {
    private final SliderItem slider;

    ModelView(SliderItem slider) {
        // 25 is the node type of a slider's filled part.
        super(25);
        this.slider = slider;
    }

    /**
     * This is the slider's own constraint, so the width hint the slider sets takes effect here
     * directly.
     */
    public final LayoutData getLayoutData() {
        return SliderItem.getBounds(slider);
    }
}
