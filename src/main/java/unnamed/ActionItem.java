package unnamed;

/**
 * A bar of the {@link RootScreen}. Its layout data depends on the root's mirrored setting.
 */
public final class ActionItem extends Component {

	/**
	 * True for the menu bar, false for the button bar.
	 */
	private final boolean highlighted;

	/**
	 * Cell constraints used while the root is mirrored.
	 */
	private CellConstraints cachedStyle;

	private final RootScreen owner;

	public ActionItem(RootScreen owner, int id, boolean highlighted) {
		super(id);
		this.owner = owner;
		this.highlighted = highlighted;
	}

	public final Layout getLayout() {
		return BoxLayout2.INSTANCE;
	}

	/**
	 * Mirrored roots use box cell constraints, cached after first use; otherwise the menu bar goes
	 * north and the button bar south.
	 */
	public final LayoutData getLayoutData() {
		if (owner.mirrored) {
			if (cachedStyle == null) {
				cachedStyle = new CellConstraints(highlighted ? Alignment.CENTER : Alignment.TOP_LEFT, Ints.RANGE, -1);
			}
			return cachedStyle;
		} else {
			return highlighted ? BorderConstraint.NORTH : BorderConstraint.SOUTH;
		}
	}
}
