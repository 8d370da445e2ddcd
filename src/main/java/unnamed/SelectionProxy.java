package unnamed;

/**
 * The part of a MainScreen that shows the chosen item: ChoiceItem.setTarget copies the item's
 * content in here. The last component shown is kept as the screen's focus target.
 */
final class SelectionProxy extends Component {
    private final MainScreen screen;

    public SelectionProxy(MainScreen screen) {
        this.screen = screen;
    }

    public final Layout getLayout() {
        return BoxLayout2.INSTANCE;
    }

    /**
     * Each attached child replaces the focus target, so the last one attached wins.
     */
    protected final void onChildAttached(Component c) {
        MainScreen.setFocusTarget(screen, c);
    }
}
