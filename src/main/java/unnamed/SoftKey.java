/*
 * Soft key button of a PageView. Its layout data aligns it to one side of the soft key area. On a
 * press it first asks the page through shouldClose whether the page handles the key itself, and
 * otherwise falls back to the dismiss behaviour.
 */
package unnamed;

/**
 * A soft key of a page.
 */
public final class SoftKey extends DismissableWidget {
	private boolean isLeft;
	private final PageView page;
	private LayoutData cachedLayout;
	
	public SoftKey(PageView page, int type, boolean isLeft) {
		super(type);
		this.page = page;
		this.isLeft = isLeft;
	}

	public final int getKind() {
		return isLeft ? 33 : 34;
	}
	
	public final LayoutData getLayoutData() {
		if(cachedLayout == null) {
			Alignment align;
			
			// A left key aligns left only when Game.alternateKeys is set, and a right key only
			// when it is not, so the flag swaps the sides.
			if(Game.alternateKeys && isLeft || !Game.alternateKeys && !isLeft) {
				align = Alignment.LEFT;
			} else {
				align = Alignment.RIGHT;
			}
			
			LayoutData data = super.getLayoutData();
			
			if(data instanceof CellConstraints) {
				CellConstraints cc = (CellConstraints) data;
				// The alignment from the style's constraints is combined with the side, and its
				// width and height hints are kept.
				cachedLayout = new CellConstraints(Alignment.combine(cc.alignment, align), cc.widthHint, cc.heightHint);
			} else {
				cachedLayout = new CellConstraints(align);
			}
		}

		return cachedLayout;
	}

	public final void refresh(boolean switched) {
		// Dropping the cache makes the next getLayoutData read the style and the key mode again.
		cachedLayout = null;
		super.refresh(switched);
	}

	public final boolean isFocusable() {
		return false;
	}

	public final boolean canHandleEvents() {
		// Whether this is the left key is judged by identity with the page's leftSoftKey, not by
		// isLeft; a true answer skips the dismiss behaviour.
		if(page.shouldClose(this == page.leftSoftKey)) {
			return true;
		} else {
			return super.canHandleEvents();
		}
	}
	
	public final Component copy(DataProvider db) {
		SoftKey menu = new SoftKey(page, getType(), isLeft);
		menu.setText(getText());
		menu.visible = visible;
		menu.enabled2 = enabled2;
		menu.hidden = hidden;
		menu.selected = selected;
		menu.setInteractive(interactive);
		menu.setText2(getText2());
		menu.setEnabled(false);
		menu.setPressAction(getPressAction());
		menu.setReleaseAction(getReleaseAction());
		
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
		
		for(Component child = getFirstChild(); child != null; child = child.nextSibling) {
			menu.addChild(child.copy(db));
		}
		
		return menu;
	}
}
