package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a root page.
 */
public class PageView extends Control {
	private static final LayoutData defaultLayoutData = new CellConstraints(Alignment.CENTER);
	private int selectedIndex = -1;
	private final FocusManager pageLayout;
	/** the main area of the page. */
	private final Component contentArea;
	private final Component buttonArea;
	/** the soft key area. */
	private Component cacheItem;
	private boolean showMenu = false;
	SoftKey leftSoftKey;
	private SoftKey rightSoftKey;
	public boolean retainFocus = false;
	private String cacheName = "cache";
	public Task refresher;

	/**
	 * Creates a new blank root form.
	 */
	public PageView() {
		// Type 41 is the default type for a root page.
		this(41);
	}
	
	/**
	 * The constructor, Internal use
	 * @param type type of item
	 */
	public PageView(int type) {
		super(type);

		// Children added through addChild() go into buttonArea, which sits inside contentArea.
		contentArea = new DefaultLayout(this);
		super.addChild(contentArea);

		buttonArea = new MaxSizeBox(this);
		contentArea.addChild(buttonArea);
		
		pageLayout = new SelectKeyHandler(this, this);
	}

	/**
	 * Gets the component at the index specified.
	 * 
	 * @param index index for the child.
	 * @return the child, or null if not present.
	 */
	public final Component childAt(int index) {
		// Indices 44 to 46 create the menu area or soft keys on demand. All other indices go to
		// the superclass.
		switch(index) {
			case 44:
				return getCacheItem();

			case 45:
				return clearHover();

			case 46:
				return getRightSoftKey();

			default:
				return super.childAt(index);
		}
	}

	public final boolean setAttribute(int attr, String value) {
		switch(attr) {
			case 40:
				pageLayout.setEnabled(TileMapView.parseBoolean(value));
				return true;

			case 41:
				showMenu = TileMapView.parseBoolean(value);
				return true;

			case 42:
				retainFocus = TileMapView.parseBoolean(value);
				invalidate();
				return true;

			case 65:
				this.cacheName = value;
				return true;
		}
		
		return super.setAttribute(attr, value);
	}

	public final Object getAttribute(int attr) {
		if(65 == attr) {
			return cacheName;
		}

		return super.getAttribute(attr);
	}

	/**
	 * Gets the menu area.
	 */
	private Component getCacheItem() {
		// The menu area is created lazily and added through super.addChild(), so it is placed
		// beside contentArea and not inside buttonArea.
		if(cacheItem == null) {
			cacheItem = new PaintLayer(this);
			super.addChild(cacheItem);
		}
		
		return cacheItem;
	}

	public final FocusManager getManager() {
		return pageLayout;
	}

	public final boolean isFocusable() {
		return false;
	}

	protected final Object getDefaultProperty(String name) {
		if("layout".equals(name)) {
			return GridLayout.DEFAULT;
		} else if("layout-data".equals(name)) {
			return defaultLayoutData;
		} else {
			return super.getDefaultProperty(name);
		}
	}

	public final Insets getMargin() { return Component.defaultMargin; }
	public final Insets getBorder() { return Component.defaultBorder; }
	public final Insets getPadding() { return Component.defaultPadding; }
	public final Alignment getAlign() { return Component.defaultAlign; }
	public final Spacing getGap() { return Component.defaultGap; }
	public final Layout getLayout() {
		// With retainFocus set, BoxLayout2 is used in place of BorderLayout. Setting attribute 42
		// invalidates the page so this takes effect.
		if(retainFocus) {
			return BoxLayout2.INSTANCE;
		}
		return BorderLayout.INSTANCE;
	}
	public final LayoutData getLayoutData() { return CellConstraints.DEFAULT; }

	public final void paint(Graphics graphics) {
		super.paint(graphics);
	}

	public final Color getBgColor() { return null; }
	public final Image[] getBgImage() { return null; }

	public final void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	/**
	 * Sets the content of the page.
	 * @param item either a String or a Component
	 */
	public final void setContent(Object item) {
		// Any earlier content is removed first. An item that is neither a String nor a Component
		// leaves the area empty.
		buttonArea.removeAllChildren();

		if(item instanceof String) {
			TextBlock label = new TextBlock();
			label.setName((String) item);
			label.setMarkupEnabled(true);
			
			buttonArea.addChild(label);
		} else if(item instanceof Component) {
			buttonArea.addChild((Component) item);
		}
	}

	/**
	 * Gets the current content of the page.
	 * @return the text of a TextBlock content, the content component, or null
	 */
	public final Object getSelectedItem() {
		Component first = buttonArea.getFirstChild();
		if(first instanceof TextBlock) {
			return ((TextBlock) first).getName();
		}
		if(first instanceof Component) {
			return first;
		}
		return null;
	}

	/**
	 * Lays out the page and updates the focus when the focused item is not shown.
	 */
	public final void layout() {
		super.layout();
		
		Component focus = pageLayout.getFocused();
		// Focus is recomputed when nothing is focused or the focused item is hidden after layout.
		if(focus == null || focus != null && !focus.isShown()) {
			pageLayout.update();
		}
	}
	
	public final Component addChild(Component child) {
		return buttonArea.addChild(child);
	}

	/**
	 * Gets the softkey which receives events.
	 * 
	 * @param keyCode
	 * @return null if no softkey is focused, or the softkey in use.
	 */
	public final DismissableWidget getActiveSoftKey(int keyCode) {
		// Which key code means the left soft key depends on Game.alternateKeys. Any other code is
		// routed to the right soft key.
		if(Game.alternateKeys && keyCode == 32 || !Game.alternateKeys && keyCode == 64) {
			if(leftSoftKey != null && leftSoftKey.isShown()) {
				return leftSoftKey;
			}
		} else if(rightSoftKey != null && rightSoftKey.isShown()) {
			return rightSoftKey;
		}
		
		return null;
	}

	/**
	 * Gets the softkey on the left.
	 */
	public final DismissableWidget clearHover() {
		if(leftSoftKey == null) {
			// Type 45 marks the left soft key and type 46 the right one. These match the childAt()
			// indices.
			leftSoftKey = new SoftKey(this, 45, true);
			getCacheItem().addChild(leftSoftKey);
		}

		return leftSoftKey;
	}

	/**
	 * Gets the softkey on the right.
	 */
	public final DismissableWidget getRightSoftKey() {
		if(rightSoftKey == null) {
			rightSoftKey = new SoftKey(this, 46, false);
			getCacheItem().addChild(rightSoftKey);
		}
		
		return rightSoftKey;
	}

	/**
	 * Sets up new default soft keys.
	 */
	public final void setupSoftKeys() {
		// Hide the old soft keys.
		if(leftSoftKey != null) {
			leftSoftKey.setVisible(false);
		}
		if(rightSoftKey != null) {			
			rightSoftKey.setVisible(false);
		}
		
		// Create new ones.
		leftSoftKey = new SoftKey(this, 45, true);
		leftSoftKey.setStyle("menubuttom");
		leftSoftKey.addChild(new TextNode().setName(Game.getString("SELECT")));
		getCacheItem().addChild(leftSoftKey);

		rightSoftKey = new SoftKey(this, 46, false);
		rightSoftKey.setStyle("menubuttom");
		rightSoftKey.addChild(new TextNode().setName(Game.getString("CANCEL")));
		getCacheItem().addChild(rightSoftKey);
	}
	

	protected final void onParentChanged(Component parent) {
		// The refresher is scheduled only when a selected index was set. The index is passed as
		// the third argument to schedule.
		if(selectedIndex != -1) {
			if(refresher == null) {
				refresher = new RepaintTicker(this);
			}
			TaskScheduler.main.schedule(refresher, 0, selectedIndex);
		}
	}
	
	protected final void onRemoved() {
		if(showMenu) {
			this.destroy();
		}
		
		this.canHandleEvents();
		Game.flush();
	}

	/**
	 * Checks if the page handles a press of one of its soft keys itself.
	 * 
	 * @param left true for the left soft key
	 * 
	 * @return true if the press is handled by the page
	 */
	protected boolean shouldClose(boolean left) {
		return false;
	}

	public final Component copy(DataProvider db) {
		PageView menu = new PageView();
		menu.setText(getText());
		menu.visible = visible;
		if(leftSoftKey != null) {
			menu.leftSoftKey = (SoftKey) leftSoftKey.copy(db);
			// The copied keys are added to the copy's own menu area. Content is copied through
			// addChild() into its buttonArea.
			menu.getCacheItem().addChild(menu.leftSoftKey);
		}
		if(rightSoftKey != null) {
			menu.rightSoftKey = (SoftKey) rightSoftKey.copy(db);
			menu.getCacheItem().addChild(menu.rightSoftKey);
		}
				
		if(getStyleRules() != null) {
			menu.setStyleRules(getStyleRules().copy());	
		}
		menu.setStyleClasses(getStyleClasses());
		
		if(getHandler() != null) {
			menu.setHandler(db);
			if(hasActions()) {
				TemplateRule node = (TemplateRule) templateRules.getFirst();
				menu.templateRules = new RecordList();
				for(int i = 0, length = templateRules.size(); i < length; ++i) {
					menu.templateRules.add(new TemplateRule(menu, node.index, node.argNames, node.expression));
					node = (TemplateRule) node.next;
				}
			}
			
			db.addListener(menu);	
		}
		
		for(Component child = buttonArea.getFirstChild(); child != null; child = child.nextSibling) {
			menu.addChild(child.copy(db));
		}
		
		// The focus state is copied last, after all children exist.
		menu.pageLayout.setState(pageLayout.getState());
		
		return menu;
	}
}
