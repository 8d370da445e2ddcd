package unnamed;

public class Control extends InteractiveItem {
    private String text;
    protected boolean enabled2 = true;
    protected boolean hidden = false;

    public Control(int type) {
        super(type);
    }

    /**
     * 51 sets the text, 62 enabled2 and 66 hidden. Any other code goes to the superclass.
     */
    public boolean setAttribute(int type, String value) {
        switch (type) {
            case 51:
                this.setText2(value);
                return true;
            case 62:
                this.enabled2 = TileMapView.parseBoolean(value);
                return true;
            case 66:
                this.hidden = TileMapView.parseBoolean(value);
                return true;
        }
        return super.setAttribute(type, value);
    }

    public Object getAttribute(int type) {
        if (51 == type) {
            String text = this.getText2();
            // A leading "!C" is stripped before the action is built.
            if (text.startsWith("!C")) {
                text = this.getText2().substring(2);
            }
            return Game.createEvent(text, this);
        }
        return super.getAttribute(type);
    }

    public final String getText2() {
        return this.text;
    }

    public final void setText2(String text) {
        this.text = text;
    }

    @Override
    public final boolean dispatchByte(byte type, int param) {
        if (!Game.getInstance().accepts(this)) {
            return false;
        }
        // Only code 16 with type 10 counts as a press, and only while visible.
        if (this.isVisible2() && param == 16 && type == 10) {
            InteractiveItem.pressed = true;
            if (this.canHandleEvents() || super.dispatchByte(type, param)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean applyDataEntry(byte type, int param) {
        if (this.isVisible2() && !super.applyDataEntry(type, param)) {
            return this.canHandleEvents();
        }
        return false;
    }

    @Override
    public final boolean dispatchByteInt(byte type, int int1, int int2) {
        if (this.isVisible2() && type == 21) {
            if (this.canHandleEvents() || super.dispatchByteInt(type, int1, int2)) {
                return true;
            }
            return false;
        }
        // A hidden control reports every other event as handled without passing it on.
        if (!this.hidden) {
            return super.dispatchByteInt(type, int1, int2);
        }
        return true;
    }

    /**
     * Returns false when there is no text or the control is not interactive. An enabled control without "!C"
     * closes the current menu after running its action; "!C" strips the prefix and keeps the menu
     * open, unless the action showed another document.
     */
    public boolean canHandleEvents() {
        if (this.getText2() == null || !this.isInteractive()) {
            return false;
        }
        if (this.isActive()) {
            InteractiveItem item;
            item = null;
            String action = this.getText2();
            // A "!C" menu stays open only while its document stays on screen: when the action
            // shows another document (e.g. 发邮件 -> msed), the menu is closed on the one left.
            RootScreen root = Game.getRoot();
            InteractiveItem menu = action.startsWith("!C") ? root.getCurrentPage() : null;
            if (this.enabled2 && !action.startsWith("!C")) {
                item = Game.getRoot().getCurrentPage();
            } else if (action.startsWith("!C")) {
                action = action.substring(2);
            }
            Game.run(Game.createEvent(action, this));
            if (item == null && menu != null && Game.getRoot() != root) item = menu;
            if (item != null) {
                item.removeFromParent();
            }
        }
        return true;
    }
}
