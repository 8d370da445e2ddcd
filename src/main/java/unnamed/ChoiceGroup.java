/*
 * Keeps at most one ChoiceItem child selected and reports the choice through attribute 12 as the
 * selected item's label. A label that matches no child is held as pending until a child with that
 * label is added. A change can be saved under the cache name set by attribute 52.
 */
package unnamed;

/**
 * A group of ChoiceItems where at most one item is selected.
 */
public class ChoiceGroup extends ListContainer {
	private String cacheName;
	private ChoiceItem selectedItem = null;
	/**
	 * Label that still awaits a matching child; any selectItem call that accepts its item clears
	 * it.
	 */
	private String pendingLabel;

	public ChoiceGroup() {
		this(13);
	}

	public ChoiceGroup(int type) {
		super(type);
	}

	public final boolean setAttribute(int attr, String value) {
		if(12 == attr) {
			selectByLabel(value);
			return true;
		}

		if(52 == attr) {
			cacheName = value;
			return true;
		}

		return super.setAttribute(attr, value);
	}

	public final Object getAttribute(int attr) {
		if(12 == attr) {
			return (selectedItem != null) ? selectedItem.clearHover() : null;
		} else if(45 == attr) {
			return selectedItem;
		}

		return super.getAttribute(attr);
	}

	private void selectByLabel(String label) {
		if(label != null) {
			for(Component child = getFirstChild(); child != null; child = child.nextSibling) {
				if(child instanceof ChoiceItem) {
					ChoiceItem item = (ChoiceItem)child;
					
					if(label.equals(item.clearHover())) {
						selectItem(item, false);
						return;
					}
				}
			}
		}

		// Clearing must come before storing the label, because selectItem resets pendingLabel.
		// Example: selectByLabel("b") with no child labelled "b" leaves no selection and "b"
		// pending.
		this.selectItem((ChoiceItem) null, false);
		
		// Kept so that a matching item added later gets selected.
		pendingLabel = label;
	}

	public final ChoiceItem getSelectedItem() {
		return selectedItem;
	}

	public void selectItem(ChoiceItem item, boolean saveSelection) {
		// Items owned by another parent are ignored.
		if(item == null || item.parent == this) {
			pendingLabel = null;
			if(selectedItem != item) {
				if(selectedItem != null) {
					// Just update the selected state manually to avoid recursion
					selectedItem.applySelection(false, false);
				}
				selectedItem = item;
				if(item != null) {
					item.applySelection(true, false);
				}
				// Saving happens only on an actual change, when asked to and when a cache name is
				// set.
				if(saveSelection && cacheName != null) {
					Game.saveSelection(Game.encodeSelection(cacheName, this));
				}
			}
		}
	}

	public final Component addChild(Component child) {
		// The super call runs first so that the child's parent is this group, which onItemAdded
		// requires.
		super.addChild(child);
		
		if(child instanceof ChoiceItem) {
			onItemAdded((ChoiceItem) child);
		}

		return this;
	}

	public final void destroy() {
		selectedItem = null;
		pendingLabel = null;
		super.destroy();
	}

	protected final void onItemAdded(ChoiceItem item) {
		// Selects the item if it already reports itself selected or if its label equals the
		// pending one.
		if(item != null && item.parent == this && (item.isSelected() || pendingLabel != null && pendingLabel.equals(item.clearHover()))) {
			selectItem(item, false);
		}
	}

	protected final void onChildRemoved(Component child) {
		// The selection is cleared before the child is detached.
		if(child == selectedItem) {
			selectItem((ChoiceItem) null, false);
		}
		
		super.onChildRemoved(child);
	}

	public final Component copy(DataProvider db) {
		ChoiceGroup item = new ChoiceGroup(getType());
		
		item.visible = visible;
		// Carries the pending label over before the children are copied, so a copied child with
		// that label is selected as it is added.
		item.selectByLabel(pendingLabel);
		item.cacheName = cacheName;
		item.setText(getText());

		if(getStyleRules() != null) {
			item.setStyleRules(getStyleRules().copy());
		}

		item.setStyleClasses(getStyleClasses());

		if(getHandler() != null) {
			item.setHandler(db);
			if(hasActions()) {
				TemplateRule node = (TemplateRule) templateRules.getFirst();
				item.templateRules = new RecordList();
				for(int i = 0, length = templateRules.size(); i < length; ++i) {
					item.templateRules.add(new TemplateRule(item, node.index, node.argNames, node.expression));
					node = (TemplateRule) node.next;
				}
			}
			db.addListener(item);
		}
		for(Component child = getFirstChild(); child != null; child = child.nextSibling) {
			item.addChild(child.copy(db));
		}
		return item;
	}
}
