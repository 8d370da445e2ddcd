package unnamed;

/**
 * Used for ChoiceGroup component.
 */
public final class ChoiceItem extends ToggleControl {
	private String label;
	
	public ChoiceItem() {
		this(12);
	}
			
	private ChoiceItem(int type) {
		super(type);
	}
	
	public final boolean setAttribute(int attr, String value) {
		if(12 == attr) {
			setLabel(value);
			return true;
		}
		
		return super.setAttribute(attr, value);
	}
	
	public final Object getAttribute(int attr) {
		if(12 == attr) {
			return label;
		}
		
		return super.getAttribute(attr);
	}
	
	/**
	 * Sets the selection state.
	 * @param selected : set to true if this item should be selected.
	 */
	public final void setSelected(boolean selected) {
		applySelection(selected, true);
	}

	/**
	 * Sets the selection state of this item and optionally notifies the parent group.
	 * 
	 * @param selected true if this item should be selected.
	 * @param notifyGroup true if the parent group should be notified about this selection state.
	 */
	protected final void applySelection(boolean selected, boolean notifyGroup) {
		// When notifying the group, the group drives the selection and calls back with notifyGroup
		// false. The selected argument is then ignored, so setSelected(false) on an item inside a
		// group still selects it.
		if(notifyGroup) {
			ChoiceGroup parent = getOwnerGroup();
			
			if(parent != null) {
				parent.selectItem(this, true);
				return;
			}
		}
		
		super.setSelected(selected);
	}
	
	public final String clearHover() {
		return label;
	}
	
	private void setLabel(String text) {
		// The group is told after the label changes so that a pending label can match this item.
		label = text;
		
		ChoiceGroup owner = getOwnerGroup();
		
		if(owner != null) {
			owner.onItemAdded(this);
		}
	}

	/**
	 * Shows this item in target: the target's children are replaced by copies of this item's
	 * children, each bound to its own data.
	 */
	public final void setTarget(Component target) {
		target.removeAllChildren();
		for(Component child = getFirstChild(); child != null; child = child.nextSibling) {
			target.addChild(child.copy(child.getHandler()));
		}
	}

	private ChoiceGroup getOwnerGroup() {
		return (parent instanceof ChoiceGroup) ? ((ChoiceGroup) parent) : null;
	}

	public final Component copy(DataProvider db) {
		ChoiceItem item = new ChoiceItem(getType());
		
		item.visible = visible;
		item.setText(getText());
		// The label is set while the copy has no parent, so no group is notified at this point.
		item.setLabel(label);
		item.enabled2 = enabled2;
		item.hidden = hidden;
		item.selected = selected;
		item.setInteractive(interactive);
		item.setText2(getText2());
		item.setEnabled(isFocusable());
		item.setPressAction(getPressAction());
		item.setReleaseAction(getReleaseAction());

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
