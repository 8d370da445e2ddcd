/*
 * A type-47 control that owns a content view, shown as its only child, and a separate page holding
 * a scroll container that contains an overlay. When activated, it saves the fullScreen flag of the
 * desktop's current screen, clears that flag and hands the page to the desktop; restoreFocus
 * undoes these steps. Static accessors give read and write access to the pending transition and
 * the focus target, and read access to the content view.
 */
package unnamed;

public final class MainScreen extends Control {
    private final Component contentView;
    private final PageView scrollPanel;
    private final ChoiceGroup overlay;
    private RootScreen activeFocus;
    private boolean savedFocusFlag = false;
    private ChoiceItem pendingTransition = null;
    private Component focusTarget;

    public MainScreen() {
        this(47);
    }

    private MainScreen(int unused) {
        super(47);
        this.contentView = new SelectionProxy(this);
        // super.addChild is needed because this class's addChild adds nothing.
        super.addChild(this.contentView);
        this.scrollPanel = new CloseHandler(this);
        ScrollContainer scroll = new ScrollContainer();
        this.scrollPanel.setContent(scroll);
        this.scrollPanel.setupSoftKeys();
        this.overlay = new FocusHandler(this);
        scroll.addChild(this.overlay);
    }

    @Override
    public final boolean setAttribute(int type, String value) {
        // Attribute 23 is accepted and nothing is stored for it.
        if (23 == type) {
            return true;
        }
        return super.setAttribute(type, value);
    }

    @Override
    public final Component childAt(int id) {
        // Id 48 maps to the content view and id 50 to the overlay.
        if (48 == id) {
            return this.contentView;
        }
        if (50 == id) {
            return this.overlay;
        }
        return super.childAt(id);
    }

    @Override
    public final Layout getLayout() {
        return GridLayout.DEFAULT;
    }

    @Override
    public final Component findByText(String text) {
        // The page is searched first, because it is not among this control's children.
        Component cmp = this.scrollPanel.findByText(text);
        return cmp == null ? super.findByText(text) : cmp;
    }

    @Override
    public final Component addChild(Component component) {
        // Any child passed in is discarded and this screen is returned.
        return MainScreen.this;
    }

    @Override
    public final void destroy() {
        super.destroy();
        // The page is destroyed explicitly because it was never added as a child.
        this.scrollPanel.destroy();
    }

    @Override
    public final boolean canHandleEvents() {
        RootContainer root = Game.getDesktop();
        if (root!=null) {
            // Before the page is shown, a pending transition is pointed at the content view.
            if (pendingTransition != null)
                pendingTransition.setTarget(contentView);

            // The current screen and its flag are saved so that restoreFocus can put them back.
            activeFocus = root.getCurrent();
            savedFocusFlag = activeFocus.fullScreen;
            activeFocus.fullScreen = false;
            root.onItemDropped(scrollPanel);
        }
        return super.canHandleEvents();
    }

    static ChoiceItem getPendingTransition(MainScreen screen) {
        return screen.pendingTransition;
    }

    static Component getFocusTarget(MainScreen screen) {
        return screen.focusTarget;
    }

    static Component setFocusTarget(MainScreen screen, Component target) {
        screen.focusTarget = target;
        return target;
    }

    // Closes the overlay page and gives the previous screen its flag back.
    static void restoreFocus(MainScreen screen) {
        MainScreen self = screen;
        // Once activeFocus is cleared, a repeat call does nothing; the soft keys are updated
        // before the flag is restored.
        if (screen.activeFocus != null) {
            self.scrollPanel.removeFromParent();
            self.activeFocus.updateSoftKeys();
            self.activeFocus.fullScreen = self.savedFocusFlag;
            self.activeFocus = null;
        }
    }

    static Component getContentView(MainScreen screen) {
        return screen.contentView;
    }

    static ChoiceItem setPendingTransition(MainScreen screen, ChoiceItem transition) {
        screen.pendingTransition = transition;
        return transition;
    }
}
