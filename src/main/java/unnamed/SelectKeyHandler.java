package unnamed;

/**
 * Focus manager of a page: a press of code 32 or 64 that the focused component does not use goes
 * to the page's soft key on that side.
 */
final class SelectKeyHandler extends FocusManager {
    private final PageView page;

    public SelectKeyHandler(PageView owner, PageView page) {
        super(owner, true);
        this.page = page;
    }

    public final boolean dispatchKey(byte type, int code) {
        if (super.dispatchKey(type, code)) return true;
        // Only type 10 with code 32 or 64 reaches a soft key, and it counts as used only if that
        // key can handle events.
        if (type != 10 || (code != 32 && code != 64)) return false;
        DismissableWidget key = page.getActiveSoftKey(code);
        return key != null && key.canHandleEvents();
    }
}
