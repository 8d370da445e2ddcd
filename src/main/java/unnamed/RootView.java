/*
 * Popup container for a NestedContainer form, with its own key-driven focus manager and a
 * CellConstraints whose offsets place it on a RootContainer.
 */
package unnamed;

/**
 * 表示弹出的视图
 */
public final class RootView extends ListContainer {
	private final NestedContainer form;
	private final CellConstraints focus;
	private final FocusManager layout;

	public RootView(NestedContainer form) {
		super(29);
		
		this.form = form;
		this.focus = new CellConstraints(null, -1, -1);
		this.layout = new KeyHandler(this, this);
	}

	public final NestedContainer getForm() {
		return form;
	}

	public final FocusManager getManager() {
		return layout;
	}

	public final LayoutData getLayoutData() {
		return focus;
	}

	public final boolean isActive() {
		return form.isActive();
	}

	public final void positionItem(RootContainer root, int x, int y) {
		if(root == null) {
			return;
		}
		
		int w = root.getWidth2();
		int h = root.getHeight2();
		LayoutNode size = computeSize(w);
		int dw = size.width;
		int dh = Math.min(size.height, h);
		int dx = x;
		// The popup sits above the point and is pulled back inside the root. Example: with a
		// 240x320 root, a 100x50 size and the point (200, 30), dx becomes 140 because 300 > 240,
		// and dy changes from -20 to 0.
		int dy = y - dh;
		
		if(x + dw > w) {
			dx = w - dw;
		}
		if(dy < 0) {
			dy = 0;
		}
		
		focus.offsetX = dx;
		focus.offsetY = dy;

		root.onItemDropped(this);
	}

	public final void getFlash() {
		if(parent == null) {
			return;
		}

		// Each NestedContainer child is refreshed before the view leaves its parent; without a
		// parent nothing happens.
		for(Component child = getFirstChild(); child != null; child = child.nextSibling) {
			if(child instanceof NestedContainer) {
				((NestedContainer) child).refreshPanel();
			}
		}
		
		removeFromParent();
	}

	protected final void onRemoved() {
		layout.reset();
	}
}
