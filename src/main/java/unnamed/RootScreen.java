package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * Root container of the screen. Hosts the page layer, the menu and button bars and the soft keys.
 */

public final class RootScreen extends Component {

	/**
	 * Page set through {@link #setPage(PageView)}.
	 */
	private PageView currentPage;

	/**
	 * Layer holding the pages; it is drawn above the root's own children.
	 */
	private final ChildWatcher rootWatcher;

	/**
	 * Focus managers of the attached children; the most recently pushed one is the current one.
	 */
	private final Stack panelStack = new Stack();

	/**
	 * Focus manager used while no child supplies one.
	 */
	private final FocusManager basePanel;

	/**
	 * Layer that receives the children added to the root.
	 */
	private final Component rootLayer;

	/**
	 * Menu bar, created on demand.
	 */
	private ActionItem menuItem;

	/**
	 * Button bar holding the soft keys, created on demand.
	 */
	private ActionItem buttonBarItem;

	/**
	 * Label shown in the menu bar.
	 */
	private TextNode softLabel;

	/**
	 * When set, the root is destroyed once it is removed.
	 */
	public boolean fullScreen = false;


	/**
	 * Selects the box layout instead of the border layout for the root and its bars.
	 */
	public boolean mirrored = false;

	/**
	 * The "right", or in practice, "select"
	 */
	private SoftButton rightSoftKey;

	/**
	 * The "left", or in practice, "cancel"
	 */
	private SoftButton leftSoftKey;

	/**
	 * The "select" key shown while a page has a panel.
	 */
	private SoftButton menuButton;

	/**
	 * The "cancel" key shown while a page has a panel.
	 */
	private SoftButton cancelButton;

	private String cacheName = "cache";

	private boolean cacheEnabled = true;


	/**
	 * The page layer shares the root's bounds so it can overlay the whole screen.
	 */
	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		rootWatcher.setBounds(x, y, width, height);
	}

	/**
	 * Removes every page-layer child whose kind matches; the next sibling is read before removal
	 * because removing clears the link.
	 */
	public final void removeItemsWithId(int kind) {
		Component child = rootWatcher.getFirstChild();
		while (child != null) {
			if (kind == child.getKind()) {
				Component next = child.nextSibling;
				child.removeFromParent();
				child = next;
				continue;
			}
			child = child.nextSibling;
		}
	}

	/**
	 * Hook root-level view.
	 * 
	 * @param child
	 */
	public final void addItem(Component child) {
		rootWatcher.addChild(child);
	}

	/**
	 * Returns the most recently pushed focus manager, or the base one while the stack is empty.
	 */
	public final FocusManager getCurrentManager() {
		return panelStack.isEmpty() ? basePanel : ((FocusManager) panelStack.lastElement());
	}

	/**
	 * Searches the root's own tree first, then the page layer.
	 */
	public final Component findByText(String text) {
		Component result;
		if ((result = super.findByText(text)) == null) result = rootWatcher.findByText(text);
		return result;
	}

	/**
	 * With a page on top, the search is limited to that page; otherwise only the root's own tree
	 * is searched.
	 */
	public final Component findOnPage(String text) {
		Component t = getCurrentPage();
		if (t == null) {
			return super.findByText(text);
		} else {
			return t.findByText(text);
		}
	}

	public final boolean containsPage(PageView page) {
		Component child = rootWatcher.getFirstChild();
		while (child != null) {
			if (child.equals(page)) return true;
			child = child.nextSibling;
		}
		return false;
	}

	/**
	 * Only the last child of the page layer counts, and only if it is a page; a non-page on top
	 * yields null.
	 */
	public final PageView getCurrentPage() {
		return rootWatcher.getLastChild() instanceof PageView ? (PageView) rootWatcher.getLastChild() : null;
	}

	/**
	 * Null and already stacked managers are ignored, so a manager appears at most once; a newly
	 * pushed one gets a focus if it has none.
	 */
	public final void pushPanel(FocusManager panel) {
		if (panel != null && !panelStack.contains(panel)) {
			panelStack.push(panel);
			if (panel.getFocused() == null) panel.refreshFocus();
		}
	}

	public final void popPanel(FocusManager panel) {
		panelStack.removeElement(panel);
	}

	public RootScreen() {
		this(30);
	}

	/**
	 * The root layer is added as a real child, while the page layer only has the root as parent
	 * and is laid out and drawn separately.
	 */
	private RootScreen(int id) {
		super(id);
		rootWatcher = new ChildWatcher(this);
		rootLayer = new StyleBoxes(this);
		super.addChild(rootLayer);
		basePanel = new PassthroughHandler(this);
	}

	/**
	 * Asking for a bar or soft key creates it on first access.
	 */
	public final Component childAt(int index) {
		if (31 == index) return getMenuItem();
		if (32 == index) return getButtonBar();
		if (33 == index) return getRightSoftKey();
		if (34 == index) return getLeftSoftKey();
		return super.childAt(index);
	}

	public final boolean setAttribute(int index, String value) {
		switch (index) {
			// Attribute 23 sets the menu bar label, creating the menu bar if needed.
			case 23 :
				// menu bar label; null removes it
				if (value == null) {
					if (softLabel != null) {
						softLabel.removeFromParent();
						softLabel = null;
					}
				} else {
					if (softLabel == null) {
						softLabel = new TextNode();
						getMenuItem().addChild(softLabel);
					}
					softLabel.setName(value);
				}
				return true;
			case 40 :
				basePanel.setEnabled(TileMapView.parseBoolean(value));
				return true;
			case 41 :
				fullScreen = TileMapView.parseBoolean(value);
				return true;
			// Changing mirrored switches the layout, so the root must be laid out again.
			case 42 :
				mirrored = TileMapView.parseBoolean(value);
				invalidate();
				return true;
			case 65 :
				cacheName = value;
				return true;
			case 69 :
				cacheEnabled = TileMapView.parseBoolean(value);
				return true;
		}
		return super.setAttribute(index, value);
	}

	public final Object getAttribute(int index) {
		if (65 == index) return cacheName;
		return super.getAttribute(index);
	}

	/**
	 * Returns the flag set through attribute 69.
	 */
	public final boolean getFlash() {
		return cacheEnabled;
	}

	public final FocusManager getManager() {
		return basePanel;
	}

	public final Layout getLayout() {
		return mirrored ? (Layout) BoxLayout2.INSTANCE : (Layout) BorderLayout.INSTANCE;
	}

	public final Alignment getAlign() {
		return Component.defaultAlign;
	}

	public final Spacing getGap() {
		return Component.defaultGap;
	}

	protected final Object getDefaultProperty(String id) {
		if ("layout".equals(id)) return GridLayout.DEFAULT;
		return super.getDefaultProperty(id);
	}

	/**
	 * Created lazily and added through the superclass so it bypasses the redirect into the root
	 * layer.
	 */
	private ActionItem getMenuItem() {
		if (menuItem == null) {
			menuItem = new ActionItem(RootScreen.this, 31, true);
			super.addChild(menuItem);
		}
		return menuItem;
	}

	private ActionItem getButtonBar() {
		if (buttonBarItem == null) {
			buttonBarItem = new ActionItem(RootScreen.this, 32, false);
			super.addChild(buttonBarItem);
		}
		return buttonBarItem;
	}

	/**
	 * Key code 32 or 64 selects the "select" side, depending on whether soft keys are swapped; a
	 * hidden or missing plain key falls back to its popup counterpart, which may be null.
	 */
	public final NestedContainer getSoftKey(int keymap) {
		if ((Game.swapSoftKeys && keymap == 32)//
			|| ((!Game.swapSoftKeys && keymap == 64))) {
			if (rightSoftKey != null && rightSoftKey.isShown()) return rightSoftKey;
			return menuButton;
		} else {
			if (leftSoftKey != null && leftSoftKey.isShown()) return leftSoftKey;
			return cancelButton;
		}
	}

	public final NestedContainer getRightSoftKey() {
		if (rightSoftKey == null) {
			rightSoftKey = new SoftButton(RootScreen.this, 33, true, false);
			getButtonBar().addChild(rightSoftKey);
		}
		return rightSoftKey;
	}

	public final NestedContainer getLeftSoftKey() {
		if (leftSoftKey == null) {
			leftSoftKey = new SoftButton(RootScreen.this, 34, false, false);
			getButtonBar().addChild(leftSoftKey);
		}
		return leftSoftKey;
	}

	/**
	 * Restores the plain soft keys and hides the popup ones.
	 */
	protected final void updateSoftKeys() {
		if (menuButton != null) {
			SoftButton.setActive(menuButton, false);
		}
		if (cancelButton != null) {
			SoftButton.setActive(cancelButton, false);
		}
		if (rightSoftKey != null) {
			SoftButton.setActive(rightSoftKey, true);
		}
		if (leftSoftKey != null) {
			SoftButton.setActive(leftSoftKey, true);
		}
	}

	public final void showDisplay() {
		try {
			Game.getInstance().show(this);
		} catch (Exception p) {
			DebugConsole.logError("setCurrent", p);
		}
	}

	/**
	 * After layout, refocuses when nothing is focused or the focused component is no longer shown.
	 */
	public final void layout() {
		super.layout();
		rootWatcher.layout();
		Component focus;
		if ((focus = basePanel.getFocused()) == null //
			|| ((focus != null) && !focus.isShown())) basePanel.refreshFocus();
	}

	/**
	 * Children added to the root go into the root layer, not directly under the root.
	 */
	public final Component addChild(Component child) {
		return rootLayer.addChild(child);
	}

	/**
	 * Clears the focus stack too, since the managers belonged to the removed children.
	 */
	public final void removeAllChildren() {
		rootLayer.removeAllChildren();
		panelStack.removeAllElements();
	}

	public final boolean dispatchByteInt(byte type, int arg2, int arg3) {
		return false;
	}

	/**
	 * Called by a soft key when it is activated. Popup keys update the soft key set; the other keys show the popup
	 * "SELECT" and "CANCEL" keys when the target has a panel.
	 */
	protected final boolean onTargetChanged(NestedContainer target, boolean impulse, boolean outcome) {
		// A popup key: "select" sends a key event to the current manager and keeps the popup keys
		// if focus then rests on a nested container; "cancel" notifies the open container.
		if (impulse) {
			boolean refresh = true;
			if (outcome) {
				FocusManager focus;
				if ((focus = getScreen().getCurrentManager()) != null) {
					refresh = focus.dispatchKey((byte) 10, 16) && !(focus.getFocused() instanceof NestedContainer);
				}
			} else {
				NestedContainer.notifyOpen();
			}
			if (refresh) updateSoftKeys();
			return true;
		}
		// A plain key whose target has a panel swaps the plain keys for popup "SELECT" and
		// "CANCEL" keys, created once and reused.
		if (target.panel != null) {
			if (rightSoftKey != null) {
				SoftButton.setActive(rightSoftKey, false);
			}
			if (leftSoftKey != null) {
				SoftButton.setActive(leftSoftKey, false);
			}
			if (menuButton == null) {
				menuButton = new SoftButton(RootScreen.this, 33, true, true);
				menuButton.setStyleClass("menubuttom");
				menuButton.addChild(new TextNode().setName(Game.getString("SELECT")));
				getButtonBar().addChild(menuButton);
			}
			SoftButton.setActive(menuButton, true);
			if (cancelButton == null) {
				cancelButton = new SoftButton(RootScreen.this, 34, false, true);
				cancelButton.setStyleClass("menubuttom");
				cancelButton.addChild(new TextNode().setName(Game.getString("CANCEL")));
				getButtonBar().addChild(cancelButton);
			}
			SoftButton.setActive(cancelButton, true);
		}
		return false;
	}

	protected final void onRemoved() {
		if (fullScreen) {
			destroy();
		}
	}

	public final void setPage(PageView page) {
		currentPage = page;
	}

	public final PageView getPage() {
		return currentPage;
	}

	public final String toString() {
		return new StringBuffer().append('{').append(getText()).append('}').toString();
	}

	public final void render(Graphics gfx) {
		super.render(gfx);
		Color overlay;
		// hatch the screen with the top page's grayed colour
		if (rootWatcher.getLastChild() != null && (overlay = rootWatcher.getLastChild().getGrayedColor()) != null) {
			// Diagonal lines every two pixels: the first loop covers the top-left triangle up to
			// the longer side, the second continues from that side across the shorter one.
			int widthN = Math.max(getWidth2(), getHeight2());
			int diff = Math.min(getWidth2(), getHeight2());
			int gfxColor = overlay.getValue();
			gfx.setColor(gfxColor);
			int i;
			for (i = 0; i < widthN; i += 2) {
				gfx.drawLine(i, 0, 0, i);
			}
			for (int j = 0; j < diff; j += 2) {
				gfx.drawLine(i, j, j, i);
			}
		}
		// Pages are drawn after the root's own content, so they appear on top.
		rootWatcher.render(gfx);
	}

	/** The topmost page-layer component under the absolute point (x, y), or null. */
	final Component hitPageLayer(int x, int y) {
		Component hit = rootWatcher.hitTestSelf(x - getAbsoluteX(), y - getAbsoluteY());
		return hit == rootWatcher ? null : hit;
	}

	static SoftButton menuButtonOf(RootScreen root) {
		return root.menuButton;
	}

	static SoftButton rightSoftKeyOf(RootScreen root) {
		return root.rightSoftKey;
	}
}
