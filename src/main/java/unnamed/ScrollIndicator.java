package unnamed;

/**
 * Step indicator of a {@link ScrollContainer}, placed at one end of the scroll axis.
 */
public final class ScrollIndicator extends Component {

	private final ScrollContainer scrollContainer;
	public ScrollIndicator(ScrollContainer owner, int id) {
		super(id);
		this.scrollContainer = owner;
	}

	protected final Object getDefaultProperty(String id) {
		// The vertical indicator field goes west or north, the other east or south, following the
		// scroll axis.
		if ("layout-data".equals(id)) {
			if (ScrollContainer.isVertical(scrollContainer)) 
			return ScrollContainer.getVerticalIndicator(scrollContainer) == this ? BorderConstraint.WEST : BorderConstraint.EAST;
			return ScrollContainer.getVerticalIndicator(scrollContainer) == this ? BorderConstraint.NORTH : BorderConstraint.SOUTH;
		}
		return super.getDefaultProperty(id);
	}
}
