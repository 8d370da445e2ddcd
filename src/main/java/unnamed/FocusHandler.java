package unnamed;

/**
 * The choices of a MainScreen. Choosing an item shows it in the screen and closes the choice
 * page.
 */
final class FocusHandler extends ChoiceGroup {
    private final MainScreen screen;

    public FocusHandler(MainScreen screen) {
        this.screen = screen;
    }

    public final void selectItem(ChoiceItem item, boolean saveSelection) {
        super.selectItem(item, saveSelection);
        // Nothing more happens for a null item or when the super call did not leave the item
        // selected.
        if (item != null && item == getSelectedItem()) {
            MainScreen.setPendingTransition(screen, item);
            item.setTarget(MainScreen.getContentView(screen));
            // Only a saving selection hands focus back, which closes the choice page.
            if (saveSelection) MainScreen.restoreFocus(screen);
        }
    }
}
