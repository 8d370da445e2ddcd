package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A soft key in the button bar of a {@link RootScreen}.
 */
public final class SoftButton extends NestedContainer {

	/**
	 * Selects the side of the bar the key is aligned to.
	 */
	private boolean defaultFocus;

	/**
	 * Layout data with the side alignment applied; cleared on refresh.
	 */
	private LayoutData styleCache;

	/**
	 * True for the keys shown while a page has a panel.
	 */
	private boolean popup;

	/**
	 * Visibility requested through {@link #setVisible(boolean)}.
	 */
	private boolean requested;

	/**
	 * Visibility set by the owning {@link RootScreen}.
	 */
	private boolean active;

	private final RootScreen owner;

	public SoftButton(RootScreen owner, int id, boolean defaultFocus, boolean popup) {
		super(id);
		this.owner = owner;
		requested = active = true;
		this.defaultFocus = defaultFocus;
		this.popup = popup;
	}

	public final LayoutData getLayoutData() {
		if (styleCache == null) {
			// Keys with defaultFocus go right unless soft keys are swapped, in which case they go
			// left.
			Alignment align = (Game.swapSoftKeys && defaultFocus) || (!Game.swapSoftKeys && !defaultFocus) ? Alignment.LEFT : Alignment.RIGHT;
			LayoutData style;
			if ((style = super.getLayoutData()) instanceof CellConstraints) {
				CellConstraints attrs = (CellConstraints) style;
				styleCache = new CellConstraints(Alignment.combine(attrs.alignment, align), attrs.widthHint, attrs.heightHint);
			} else {
				styleCache = new CellConstraints(align);
			}
		}
		return styleCache;
	}

	/**
	 * Drops the cached layout data so a changed swap setting or parent data is picked up.
	 */
	public final void refresh(boolean t) {
		styleCache = null;
		super.refresh(t);
	}

	public final boolean isFocusable() {
		return false;
	}

	public final void onClose() {
		owner.updateSoftKeys();
		super.onClose();
	}

	public final void layoutPanel() {
		moveTo(getAbsoluteX(), getAbsoluteY());
	}

	/**
	 * The second argument tells whether this is a popup key; the third is true for the "select"
	 * side key of that kind.
	 */
	public final boolean canHandleEvents() {
		if (!owner.onTargetChanged(this, popup, //
			(popup && this == RootScreen.menuButtonOf(owner)) //
				|| (!popup && this == RootScreen.rightSoftKeyOf(owner))//
			)) return super.canHandleEvents();
		return true;
	}

	public final void setVisible(boolean requested) {
		this.requested = requested;
		clearHover();
	}

	/**
	 * The key is shown only while both the owner and the caller allow it.
	 */
	private void clearHover() {
		super.setVisible(active && requested);
	}

	/**
	 * Soft keys are not drawn while a page is on top.
	 */
	public final void render(Graphics gfx) {
		if (owner.getCurrentPage() == null) super.render(gfx);
	}

	static void setActive(SoftButton button, boolean active) {
		button.active = active;
		button.clearHover();
	}

}
