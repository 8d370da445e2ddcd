/*
 * Draws and drags the knob of a scroll bar. The knob size lives in offsetX and its position in
 * offsetY, both clamped to 0..Ints.RANGE. The size is written into the contentItem constraints
 * along the bar's axis, with -1 on the cross axis, and the position is applied at paint time by
 * translating the children. Pointer events 20 and 22 turn movement along the axis into a new
 * position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scroll bar of a {@link ScrollContainer}: a knob inside a track that can be dragged.
 */
public class ScrollPanel extends Component {

	/**
	 * Constraints whose axis hint holds the knob size; exposed through getContentItem.
	 */
	private final CellConstraints contentItem;

	/**
	 * Knob layer; it is invalidated whenever the knob size or the axis changes.
	 */
	private final Component scrollBarItem;

	/**
	 * Knob size and knob position, both scaled to {@link Ints#RANGE}.
	 */
	private int offsetX, offsetY;

	private boolean horizontal;

	private int dragStartX, dragStartY;
	
	private int scrollStart;
	
	/**
	 * True when the knob is empty or fills the whole track.
	 */
	private boolean nothingToDrag = true;

	public ScrollPanel() {
		this(26);
	}

	public ScrollPanel(int id) {
		super(id);
		dragStartX = dragStartY = scrollStart = 0;
		horizontal = false;
		contentItem = new CellConstraints(null, -1, -1);
		scrollBarItem = new HiddenAwareLayer(this);
		addChild(scrollBarItem);
	}

	public final boolean setAttribute(int idx, String value) {
		switch (idx) {
			case 33 :
				this.setHorizontal(TileMapView.parseBoolean(value));
				return true;
			case 14 :
				this.setOffsetX(Ints.parse(value));
				return true;
			case 12 :
				this.setOffsetY(Ints.parse(value));
				return true;
		}
		return super.setAttribute(idx, value);
	}

	public final Component childAt(int index) {
		if (27 == index) return scrollBarItem;
		return super.childAt(index);
	}

	//////////////////////////////////////////////////////////////////////////////////////// scroll

	public final void setOffsetX(int value) {
		final int old = this.offsetX;
		// Clamping happens before the comparison, so a request that clamps to the current size
		// changes nothing.
		this.offsetX = Math.min(Ints.RANGE, Math.max(0, value));
		if (this.offsetX != old) {
			if (horizontal) {
				contentItem.widthHint = this.offsetX;
				contentItem.heightHint = -1;
			} else {
				contentItem.widthHint = -1;
				contentItem.heightHint = this.offsetX;
			}
			// nothingToDrag is true at both ends, when there is nothing to drag.
			nothingToDrag = this.offsetX == Ints.RANGE || this.offsetX == 0;
			scrollBarItem.invalidate();
		}
	}

	public final int getOffsetY() {
		return offsetY;
	}

	public final void setOffsetY(int value) {
		final int old = this.offsetY;
		this.offsetY = Math.min(Ints.RANGE, Math.max(0, value));
		// A new position invalidates the panel but leaves the size hints untouched.
		if (this.offsetY != old) this.invalidate();
	}

	public final void setHorizontal(boolean b) {
		if (this.horizontal != b) {
			// Swapping the hints moves the knob size to the new axis and the -1 to the other, so
			// the size survives an axis change.
			final int hint = contentItem.widthHint;
			contentItem.widthHint = contentItem.heightHint;
			contentItem.heightHint = hint;
			scrollBarItem.invalidate();
		}
		this.horizontal = b;
	}

	public final Layout getLayout() {
		return BoxLayout2.INSTANCE;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Paints the children shifted by the knob position.
	 * 
	 * @param gfx
	 */
	protected final void paintChildren(Graphics gfx) {
		// The shift along the axis is the knob position scaled by the free track, which is the
		// inner length times the part of the range the knob does not cover. The translation is
		// undone after painting so later drawing is not shifted.
		int offsetX = horizontal ? Ints.multiply(this.offsetY, Ints.multiply(this.getInnerWidth(), Ints.RANGE - this.offsetX)) : 0;
		int offsetY = horizontal ? 0 : Ints.multiply(this.offsetY, Ints.multiply(this.getInnerHeight(), Ints.RANGE - this.offsetX));
		gfx.translate(offsetX, offsetY);
		super.paintChildren(gfx);
		gfx.translate(-offsetX, -offsetY);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Called after the knob has been dragged.
	 */
	protected void onScrollEnd() {
	}

	public final boolean dispatchByteInt(byte type, int arg2, int arg3) {
		switch (type) {
			/////////////////////////////////// start
			case 20 :
				dragStartX = arg2;
				dragStartY = arg3;
				scrollStart = offsetY;
				return true;

				/////////////////////////////////////// drag
			case 22 :
				// The track is the panel length along the axis minus insets, and a zero track is
				// skipped so it is never divided by. The pointer delta since drag start is
				// converted in proportion to the free track and added to the position captured at
				// start; onScrollEnd runs after each step.
				final Insets insets = getInsets();
				if (horizontal) {
					final int trackHeight;
					if ((trackHeight = getWidth2() - insets.left - insets.right) != 0) {
						setOffsetY(scrollStart + Ints.proportion(arg2 - dragStartX, Ints.multiply(trackHeight, Ints.RANGE - offsetX)));
						onScrollEnd();
					}
				} else {
					final int trackHeight;
					if ((trackHeight = getHeight2() - insets.top - insets.bottom) != 0) {
						setOffsetY(scrollStart + Ints.proportion(arg3 - dragStartY, Ints.multiply(trackHeight, Ints.RANGE - offsetX)));
						onScrollEnd();
					}
				}
				// A drag event is consumed even when the track is empty.
				return true;
		}
		return super.dispatchByteInt(type, arg2, arg3);
	}

	static CellConstraints getContentItem(ScrollPanel panel) {
		return panel.contentItem;
	}

	static boolean hasNothingToDrag(ScrollPanel panel) {
		return panel.nothingToDrag;
	}

}
