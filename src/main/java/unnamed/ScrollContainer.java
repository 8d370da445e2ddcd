/*
 * Scrolls a content layer along one axis. Children added here go into contentItem, while the
 * scroll bar and the two end indicators are attached straight to this container through
 * super.addChild. Content and view sizes arrive through the package-level static setters, and the
 * clamp methods keep scrollX or scrollY between 0 and content minus view. updateIndicators then
 * pushes knob size and position into the scroll bar and shows or hides the indicators. With
 * vertical set, scrolling runs along x using scrollX; otherwise it runs along y using scrollY.
 */
package unnamed;

/**
 * Container that scrolls its content along one axis, with an optional scroll bar and optional step indicators at
 * both ends.
 */
public class ScrollContainer extends Component {

	/**
	 * Layer that holds the scrolled children; addChild and removeAllChildren are routed here
	 * instead of to this container.
	 */
	protected final Component contentItem;

	private final ScrollPanel scrollPanel;

	/**
	 * Created lazily by getFlash; shown while the position is past the start of the axis.
	 */
	private ScrollIndicator verticalIndicator;

	/**
	 * Created lazily by getHorizontalIndicator; shown while more content lies beyond the end of
	 * the view.
	 */
	private ScrollIndicator horizontalIndicator;

	/**
	 * When set, {@link #startItem} and {@link #endItem} frame the content.
	 */
	private boolean indicatorsEnabled = false;

	private InteractiveItem startItem, endItem;

	/**
	 * showIndicators being true implies both indicators exist, because setShowIndicators(true)
	 * creates them before updateIndicators reads them; dragEnabled is only stored here and read
	 * through isDragEnabled.
	 */
	private boolean vertical, showIndicators, dragEnabled = false;

	/**
	 * Set when a change below this container invalidates it; cleared through clearDirty.
	 */
	private boolean dirty;

	/**
	 * Content and view sizes are written by the static setters. The clamp methods keep scrollX and
	 * scrollY between 0 and content minus view. The drag fields hold the pointer and scroll
	 * position captured when a drag starts.
	 */
	private int contentWidthValue, contentHeightValue, viewWidth, viewHeight, scrollX, scrollY, dragStartX, dragStartY, startScrollX, startScrollY,
		 edgeThreshold;

	/**
	 * Both shorter constructors end in id 36 with the step items enabled.
	 */
	public ScrollContainer() {
		this(36);
	}

	private ScrollContainer(int id) {
		this(36, true);
	}

	public ScrollContainer(int id, boolean indicatorsEnabled) {
		super(id);
		dirty = false;
		scrollX = scrollY = dragStartX = dragStartY = 0;
		contentItem = new ScrollLayer(this);
		// super.addChild is needed because this class's own addChild forwards into contentItem,
		// which would insert the layer into itself.
		super.addChild(contentItem);
		this.indicatorsEnabled = indicatorsEnabled;
		if (indicatorsEnabled) {
			{

				startItem = new InteractiveItem();
				endItem = new InteractiveItem();
				contentItem.addChild(startItem);
				contentItem.addChild(endItem);
			}
		}
		// The scroll bar must exist before setScrollable and setVertical run, since both of them
		// touch it.
		scrollPanel = new ScrollLayoutPanel(this);
		setScrollable(true);
		setShowIndicators(false);
		// Resets the scroll position and aligns the bar and the content layout to the default
		// axis.
		setVertical(false);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public final boolean setAttribute(int index, String value) {
		switch (index) {
			case 33 :
				this.setVertical(TileMapView.parseBoolean(value));
				return true;
			case 35 :
				this.setScrollable(TileMapView.parseBoolean(value));
				return true;
			case 34 :
				dragEnabled = TileMapView.parseBoolean(value);
				return true;
			case 36 :
				this.setShowIndicators(TileMapView.parseBoolean(value));
				return true;
			// Only turning the step items off changes the tree; they are detached but the fields
			// keep them, so isStepItem still recognises them.
			case 63 :
				indicatorsEnabled = TileMapView.parseBoolean(value);
				{
					if (!indicatorsEnabled) {
						if (startItem != null) startItem.removeFromParent();
						if (endItem != null) endItem.removeFromParent();
					}
				}
				return true;
		}
		return super.setAttribute(index, value);
	}

	/**
	 * Indices 39 and 40 create the indicators on demand, even while they are not shown.
	 */
	public final Component childAt(int index) {
		switch (index) {
			case 37 :
				return contentItem;
			case 38 :
				return scrollPanel;
			case 39 :
				return getFlash();
			case 40 :
				return getHorizontalIndicator();
			default :
				return super.childAt(index);
		}
	}

	public final Layout getLayout() {
		return BorderLayout.INSTANCE;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public final void setVertical(boolean vertical) {
		// The position is reset on every axis change because the old offset belongs to the other
		// axis; with vertical set, the bar and the content layout run horizontally, so scrolling
		// happens along x.
		this.vertical = vertical;
		scrollX = scrollY = 0;
		this.scrollPanel.setHorizontal(vertical);
		((BoxLayout) contentItem.getLayout()).horizontal = vertical;
		// The cast above requires the content layer's layout to be a BoxLayout.
		contentItem.invalidate();
	}

	public final void setScrollable(boolean scrollable) {
		if (scrollable) {
			// The parent check keeps repeated calls from adding the bar twice.
			if (scrollPanel.parent != this) super.addChild(scrollPanel);
		} else if (scrollPanel.parent == this) {
			scrollPanel.removeFromParent();
		}
	}

	public final void setShowIndicators(boolean showIndicators) {
		this.showIndicators = showIndicators;
		if (showIndicators) {
			// getFlash and getHorizontalIndicator create the indicators first, so the fields are
			// non-null when they are added.
			if (getFlash().parent != this) super.addChild(verticalIndicator);
			if (getHorizontalIndicator().parent != this) super.addChild(horizontalIndicator);
		} else {
			if (verticalIndicator != null) verticalIndicator.removeFromParent();
			if (horizontalIndicator != null) horizontalIndicator.removeFromParent();
		}
	}

	/**
	 * Lets callers tell the framing step items apart from real content; a null item never counts
	 * as one.
	 */
	public final boolean isStepItem(Component item) {
		return item != null && (item == startItem || item == endItem);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected final Component getContent() {
		return contentItem;
	}

	private ScrollIndicator getFlash() {
		if (verticalIndicator == null) //
			verticalIndicator = new ScrollIndicator(this, 39);
		return verticalIndicator;
	}

	private ScrollIndicator getHorizontalIndicator() {
		if (horizontalIndicator == null) //
			horizontalIndicator = new ScrollIndicator(this, 40);
		return horizontalIndicator;
	}

	////////////////////////////////////////////////////////////////////////////////////////////// scroll

	/**
	 * Sets the horizontal scroll position, clamped to the content.
	 * 
	 * @return true if the content fits or the position changed
	 */
	private boolean clampScrollX(int value) {
		// When everything fits, the position is forced to 0 and true is returned even if it was
		// already 0. Example: content 300, view 100 and a request of 250 give min(200, 250) = 200;
		// a second identical request then returns false.
		if (contentWidthValue <= viewWidth) {
			scrollX = 0;
			return true;
		}
		int old = scrollX;
		this.scrollX = Math.max(0, Math.min(contentWidthValue - viewWidth, value));
		if (old != scrollX) {
			return true;
		}
		return false;
	}

	/**
	 * Vertical counterpart of {@link #clampScrollX(int)}.
	 */
	private boolean clampScrollY(int value) {
		if (contentHeightValue <= viewHeight) {
			scrollY = 0;
			return true;
		}
		int old = scrollY;
		this.scrollY = Math.max(0, Math.min(contentHeightValue - viewHeight, value));
		if (old != scrollY) {
			return true;
		}
		return false;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public final void invalidateFrom(Component from) {
		// Invalidations coming from this container itself or from its scroll bar leave the flag
		// alone, so only changes in the content set it.
		super.invalidateFrom(from);
		if (from != this && from != scrollPanel) {
			this.dirty = true;
		}
	}

	/**
	 * Scrolls so that the source becomes visible. With complete set, a jump is limited to the edge threshold and
	 * false is returned.
	 */
	public final boolean scrollIntoView(Component source, boolean complete) {
		// A null source is never scrolled to. The x branch serves vertical set and the y branch
		// the other case; each converts the source position to content-layer coordinates, then
		// moves the view by the least amount that reveals it.
		if (source == null) return false;

		boolean resume = true;
		if (vertical) {
			// Step limiting applies only once the view has a size.
			complete &= viewWidth > 0;
			int x0 = source.getX() - contentItem.getInsets().left;
			Component column;
			// Adds each ancestor's offset up to the content layer; reaching null means the source
			// is not inside this content, and nothing scrolls.
			for (column = source.parent; column != null && column != contentItem; column = column.parent)
				x0 += column.getX();

			if (column == null) return false;
			else if (x0 < scrollX) {
				final int relative = scrollX - x0;
				if (!complete || relative <= edgeThreshold) {
					clampScrollX(x0);
				} else {
					clampScrollX(scrollX - edgeThreshold);
					resume = false;
				}
			} else if (scrollX + viewWidth < x0 + source.getWidth2()) {
				final int relative = x0 + source.getWidth2() - (scrollX + viewWidth);
				if (!complete || relative <= edgeThreshold) {
					clampScrollX(x0 + source.getWidth2() - viewWidth);
				} else {
					clampScrollX(scrollX + edgeThreshold);
					resume = false;
				}
			}

		} else {
			complete &= viewHeight > 0;
			int y0 = source.getY() - contentItem.getInsets().top;
			Component column;
			for (column = source.parent; column != null && column != contentItem; column = column.parent)
				y0 += column.getY();

			if (column == null) return true;
			else if (y0 < scrollY) {
				final int relative = scrollY - y0;
				if (!complete || relative <= edgeThreshold) {
					clampScrollY(y0);
				} else {
					clampScrollY(scrollY - edgeThreshold);
					resume = false;
				}
			} else if (scrollY + viewHeight < y0 + source.getHeight2()) {
				final int relative = y0 + source.getHeight2() - (scrollY + viewHeight);
				if (!complete || relative <= edgeThreshold) {
					clampScrollY(y0 + source.getHeight2() - viewHeight);
				} else {
					clampScrollY(scrollY + edgeThreshold);
					resume = false;
				}
			}
		}
		// Runs even when nothing moved, keeping the bar and the indicators in step with the
		// current position.
		updateIndicators();
		return resume;
	}

	/**
	 * Hook the node on to the underlying {@link #contentItem}.
	 */
	public final Component addChild(Component model) {
		// This container is returned, not the child.
		contentItem.insertChild(model, contentItem.getLastChild(), !indicatorsEnabled);
		return this;
	}

	public final void removeAllChildren() {
		contentItem.removeAllChildren();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Updates the scroll bar and the indicators from the current scroll position.
	 */
	private void updateIndicators() {
		// The bar is hidden when the content fits. Knob position is the offset as a proportion of
		// the largest offset, and knob size is the view as a proportion of the content. Example:
		// content 400, view 100 and offset 150 give position 150/300 and size 100/400.
		if (vertical) {
			if (contentWidthValue <= viewWidth) //
				scrollPanel.setVisible(false);
			else
				scrollPanel.setVisible(true);
			// The zero guard skips the bar update while no content size is known.
			if (contentWidthValue != 0) {
				scrollPanel.setOffsetY(Ints.proportion(scrollX, contentWidthValue - viewWidth));
				scrollPanel.setOffsetX(Ints.proportion(viewWidth, contentWidthValue));
			}
			if (showIndicators) {
				verticalIndicator.setVisible(scrollX != 0);
				horizontalIndicator.setVisible(contentWidthValue > viewWidth && scrollX < contentWidthValue - viewWidth);
			}
		} else {
			if (contentHeightValue <= viewHeight) //
				scrollPanel.setVisible(false);
			else
				scrollPanel.setVisible(true);
			if (contentHeightValue != 0) {
				scrollPanel.setOffsetY(Ints.proportion(scrollY, contentHeightValue - viewHeight));
				scrollPanel.setOffsetX(Ints.proportion(viewHeight, contentHeightValue));
			}
			if (showIndicators) {
				verticalIndicator.setVisible(scrollY != 0);
				horizontalIndicator.setVisible(contentHeightValue > viewHeight && scrollY < contentHeightValue - viewHeight);
			}

		}
	}

	/**
	 * Type 20 starts a drag by remembering the pointer and scroll position; type 22 computes the
	 * position from those, so each move is measured from the drag start, not from the last event.
	 */
	public final boolean dispatchByteInt(byte type, int arg2, int arg3) {
		switch (type) {
			/////////////////////////////////// start
			case 20 :
				dragStartX = arg2;
				dragStartY = arg3;
				startScrollX = scrollX;
				startScrollY = scrollY;
				return true;

				/////////////////////////////////////// drag, at twice the pointer distance
			case 22 :
				if (vertical) {
					// The position moves against the pointer at twice its distance: start scroll
					// 50 and pointer 100 to 80 give 50 - (-20 << 1) = 90. False is returned when
					// the clamp leaves the position unchanged.
					if (clampScrollX(startScrollX - ((arg2 - dragStartX) << 1))) {
						updateIndicators();
						return true;
					}
				} else if (clampScrollY(startScrollY - ((arg3 - dragStartY) << 1))) {
					updateIndicators();
					return true;
				}
				return false;
			default :
				return super.dispatchByteInt(type, arg2, arg3);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public final Component copy(DataProvider handler) {
		// The copy gets its own step items from the constructor, so the loop below skips the
		// source's step items and copies only real content through addChild.
		ScrollContainer self;
		(self = new ScrollContainer(getType(), indicatorsEnabled)).setVertical(vertical);
		self.setText(getText());
		if (this.getStyleRules() != null) self.setStyleRules(this.getStyleRules().copy());
		self.setStyleClasses(getStyleClasses());
		if (getHandler() != null) {
			self.setHandler(handler);
			if (hasActions()) {
				// Template rules form a linked list, walked through next for size() steps, with
				// each rule rebuilt as an inner rule of the copy.
				TemplateRule container = (TemplateRule) templateRules.getFirst();
				self.templateRules = new RecordList();
				for (int i = 0, y = this.templateRules.size(); i < y; i++, container = container.next) {
					self.templateRules.add(self.new TemplateRule(container.index, container.argNames, container.expression));
				}
			}
			// The copy registers with the handler passed in, not with this container's handler.
			handler.addListener(self);
		}
		Component child = contentItem.getFirstChild();
		Component current;
		while (child != null) {
			current = child;
			if (child != startItem && child != endItem) self.addChild(child.copy(handler));
			child = current.nextSibling;
		}
		return self;
	}

	static boolean isVertical(ScrollContainer container) {
		return container.vertical;
	}

	static ScrollIndicator getVerticalIndicator(ScrollContainer container) {
		return container.verticalIndicator;
	}

	static int getScrollX(ScrollContainer container) {
		return container.scrollX;
	}

	static int getScrollY(ScrollContainer container) {
		return container.scrollY;
	}

	static int getContentWidthValue(ScrollContainer container) {
		return container.contentWidthValue;
	}

	static int getContentHeightValue(ScrollContainer container) {
		return container.contentHeightValue;
	}

	/**
	 * The setters return the stored value so that they can be used inside an expression.
	 */
	static int setViewWidth(ScrollContainer container, int value) {
		container.viewWidth = value;
		return value;
	}

	static int setContentWidthValue(ScrollContainer container, int value) {
		container.contentWidthValue = value;
		return value;
	}

	static int setContentHeightValue(ScrollContainer container, int value) {
		container.contentHeightValue = value;
		return value;
	}

	static int setEdgeThreshold(ScrollContainer container, int value) {
		container.edgeThreshold = value;
		return value;
	}

	static int getViewWidth(ScrollContainer container) {
		return container.viewWidth;
	}

	static boolean isDragEnabled(ScrollContainer container) {
		return container.dragEnabled;
	}

	static boolean isDirty(ScrollContainer container) {
		return container.dirty;
	}

	/**
	 * Clamps without refreshing the bar; refreshIndicators has to follow for the display to match.
	 */
	static boolean scrollXTo(ScrollContainer container, int value) {
		return container.clampScrollX(value);
	}

	/**
	 * Always returns false after clearing the flag.
	 */
	static boolean clearDirty(ScrollContainer container) {
		container.dirty = false;
		return false;
	}

	static int setViewHeight(ScrollContainer container, int value) {
		container.viewHeight = value;
		return value;
	}

	static int getViewHeight(ScrollContainer container) {
		return container.viewHeight;
	}

	static boolean scrollYTo(ScrollContainer container, int value) {
		return container.clampScrollY(value);
	}

	static void refreshIndicators(ScrollContainer container) {
		container.updateIndicators();
	}

}
