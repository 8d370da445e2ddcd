package unnamed;

/**
 * The page a MainScreen opens with its choices. Its "select" soft key chooses the focused item,
 * its "cancel" soft key closes the page without a change.
 */
final class CloseHandler extends PageView {
    private final MainScreen screen;

    public CloseHandler(MainScreen screen) {
        this.screen = screen;
    }

    /**
     * left is the select side. Only a focused ChoiceItem gets chosen; anything else hands focus
     * back to the screen. The page closes in both cases.
     */
    protected final boolean shouldClose(boolean left) {
        Component focused = getManager().getFocused();
        if (left && focused instanceof ChoiceItem) {
            ((ChoiceItem) focused).setSelected(true);
        } else {
            MainScreen.restoreFocus(screen);
        }
        return true;
    }
}
