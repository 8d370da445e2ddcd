package unnamed;

/**
 * Page layer of a {@link RootScreen}. Keeps the root's focus managers and soft keys in step with its children.
 */
final class ChildWatcher extends Component {

	private final RootScreen owner;

	public ChildWatcher(RootScreen owner) {
		this.owner = owner;
		this.parent = owner;
	}

	public final Layout getLayout() {
		return BoxLayout2.INSTANCE;
	}

	/**
	 * Attach node interceptor.
	 */
	protected final void onChildAttached(Component child) {
		{
			FocusManager panel;
			if ((panel = child.getManager()) != null) {
				owner.pushPanel(panel);
			}
		}
		if (child instanceof PageView) {
			if (child.getStyleClasses() != null && !"splash".equals(child.getStyleClasses()[0])) {
				owner.getRightSoftKey().paintable = false;
				owner.getLeftSoftKey().paintable = false;
			}
		}
	}

	/**
	 * Remove node interceptor.
	 */
	protected final void onChildRemoved(Component child) {
		{
			FocusManager panel;
			if ((panel = child.getManager()) != null) {
				owner.popPanel(panel);
			}
		}
		if (getFirstChild() == null) {
			owner.getRightSoftKey().paintable = true;
			owner.getLeftSoftKey().paintable = true;
		}
	}
}
