/*
 * A slider whose value is clamped between 0 and Ints.maxValue and can be snapped to a step.
 * Attribute 12 sets or reads the value, 13 sets the step, and 52 names an action that Game runs
 * when the value changes while the slider is enabled. Event 10 or 12 with code 4 or 8 moves the
 * value down or up by one step. Pointer events map the x position across the inner width to a
 * value. layout stores a width hint derived from the value in bounds, which getBounds exposes.
 */
package unnamed;

public final class SliderItem extends InteractiveItem {
    private final CellConstraints bounds = new CellConstraints(Alignment.LEFT, 0, -1);
    private final Component content;
    private int value;
    private int step = 0;
    private String changeAction;
    
    public SliderItem() {
        this(24);
    }
    
    private SliderItem(int nodeType) {
        super(24);
        
        content = new ModelView(this);
        addChild(content);
        
        // Starts disabled, so it ignores keys and pointers and runs no change action until it is
        // enabled.
        setEnabled(false);
    }
    
    public final boolean setAttribute(int attr, String value) {
        switch (attr) {
            case 12: {
                // An empty or missing value leaves the current value unchanged.
                if (!("".equals(value) || value == null)) setValue(Ints.parse(value));
                return true;
            }
            case 13: step = Ints.parse(value); return true;
            case 52: changeAction = value; return true;
            default: return super.setAttribute(attr, value);
        }
    }
    
    public final Object getAttribute(int attr) {
        switch (attr) {
            case 12: return Ints.toText(value);
            default: return super.getAttribute(attr);
        }
    }
    
    public final Component childAt(int nodeType) {
        switch (nodeType) {
            case 25: return content;
            default: return super.childAt(nodeType);
        }
    }
    
    public final void setValue(int i) {
        // Rounding to the step happens only when the requested value differs. The change action
        // runs only when the clamped result actually changes.
        if (i != value) {
            if (step != 0) {
                i = Ints.round(Ints.divide(i, step)); // round to nearest step
                i = Ints.multiply(i, step);
            }
            int v = Math.min(Ints.maxValue, Math.max(0, i));
            if (v != value) {
                value = v;
                invalidate();
                if (isFocusable() && changeAction != null) {
                    Game.run(Game.createEvent(changeAction, this));
                }
            }
        }
    }
    
    public final Layout getLayout() { return BoxLayout2.INSTANCE; }
    
    public final void layout() {
        Insets in = getInsets();
        int u = Ints.toFixed(getWidth2() - in.left - in.right);
        int w = Ints.multiply(u, value);
        if (w != 0 && w < Ints.maxValue) w = Ints.parse("1.1");
        bounds.widthHint = w;
        super.layout();
    }
    
    public final boolean dispatchByte(byte eventType, int value) {
        if (isFocusable() && (eventType == 10 || eventType == 12)) {
            switch (value) {
                // With step 0, these keys request the current value, so nothing changes.
                case 4: setValue(this.value - step); return true;
                case 8: setValue(this.value + step); return true;
            }
        }
        return super.dispatchByte(eventType, value);
    }
    
    public final boolean dispatchByteInt(byte eventType, int x, int y) {
        if (isFocusable() && (eventType == 20 || eventType == 22)) {
            Component current = this;
            // Subtracts the x offset of this item and of every ancestor, turning the pointer x
            // into a position inside the slider.
            while (current != null) {
                x -= current.getX();
                current = current.parent;
            }
            Insets in = getInsets();
            setValue(Ints.divide(Ints.toFixed(x - in.left),
                Ints.toFixed(getWidth2() - in.left - in.right)));
            return true;
        }
        return super.dispatchByteInt(eventType, x, y);
    }
    
    /**
     * Package accessor for the slider's layout constraints.
     */
    static CellConstraints getBounds(SliderItem slider) {
        return slider.bounds;
    }
}
