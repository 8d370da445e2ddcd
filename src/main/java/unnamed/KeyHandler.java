package unnamed;

/**
 * Focus manager of a popup view: focus wraps around, and soft key presses go to the soft keys of
 * the screen the popup is shown on (its "select" and "cancel" keys while a popup is open).
 */
final class KeyHandler extends FocusManager {
    private final RootView view;

    public KeyHandler(RootView owner, RootView view) {
        super(owner, true);
        this.view = view;
    }

    public final boolean dispatchKey(byte type, int code) {
        // A key the focus manager consumes never reaches the soft keys.
        if (super.dispatchKey(type, code)) return true;
        RootContainer root = view.getScreen();
        // If the view has no screen, the key is reported as unhandled.
        return root != null && PassthroughHandler.pressSoftKey(root.getCurrent(), type, code);
    }
}
