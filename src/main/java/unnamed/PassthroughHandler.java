package unnamed;

/**
 * Base focus manager of a root screen: keys its focused component does not use fall through to
 * the screen's soft keys (codes 32 and 64).
 */
final class PassthroughHandler extends FocusManager {
    private final RootScreen screen;

    public PassthroughHandler(RootScreen screen) {
        super(screen, true);
        this.screen = screen;
    }

    public final boolean dispatchKey(byte type, int code) {
        // The focused component gets the key first. Soft keys see only the keys it leaves unused.
        if (super.dispatchKey(type, code)) return true;
        return pressSoftKey(screen, type, code);
    }

    /**
     * A press of code 32 or 64 activates the screen's soft key on that side, if one is shown.
     */
    static boolean pressSoftKey(RootScreen screen, byte type, int code) {
        // Only type 10 with code 32 or 64 can reach a soft key.
        if (screen == null || type != 10 || (code != 32 && code != 64)) return false;
        NestedContainer key = screen.getSoftKey(code);
        // True only when that key is shown and takes events.
        return key != null && key.isShown() && key.canHandleEvents();
    }
}
