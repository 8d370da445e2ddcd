/*
 * A control (type 4 by default) with a selected flag. Attributes 53 and 54 store the scripts to
 * run when it becomes selected or deselected, and attribute 11 sets or reads the flag as text.
 * Activation flips the flag and then runs Control's handling.
 */
package unnamed;

public class ToggleControl extends Control {
    private boolean selectedState = false;
    private String onSelectAction;
    private String onDeselectAction;

    static {
        String[] states = new String[]{"hover", "disabled", "selected"};
    }

    public ToggleControl() {
        super(4);
    }

    public ToggleControl(int type) {
        super(type);
    }

    @Override
    public boolean setAttribute(int type, String value) {
        switch (type) {
            case 54: {
                this.onDeselectAction = value;
                return true;
            }
            case 53: {
                this.onSelectAction = value;
                return true;
            }
            case 11: {
                this.setSelected(TileMapView.parseBoolean(value));
                return true;
            }
        }
        return super.setAttribute(type, value);
    }

    @Override
    public Object getAttribute(int type) {
        if (11 == type) {
            return TileMapView.formatBoolean(this.selectedState);
        }
        return super.getAttribute(type);
    }

    @Override
    public final boolean hasStyle(String name) {
        if ("selected".equals(name)) {
            // "selected" as a style name reflects the flag.
            return this.selectedState;
        }
        return super.hasStyle(name);
    }

    public final boolean isSelected() {
        return this.selectedState;
    }

    public void setSelected(boolean pressed) {
        // Nothing happens when the state does not change, so the scripts run only on a real
        // change, after the control is marked dirty.
        if (this.selectedState != pressed) {
            this.selectedState = pressed;
            this.setDirty(true);
            if (pressed && this.onSelectAction != null) {
                Game.run(Game.createEvent(this.onSelectAction, this));
            } else if (!pressed && this.onDeselectAction != null) {
                Game.run(Game.createEvent(this.onDeselectAction, this));
            }
        }
    }

    @Override
    public boolean canHandleEvents() {
        // The flag toggles and true is returned whatever Control's handling returns, including
        // when there is no text.
        this.setSelected(!this.selectedState);
        super.canHandleEvents();
        return true;
    }
}
