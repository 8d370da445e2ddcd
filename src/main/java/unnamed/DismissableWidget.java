/*
 * Widget that closes its popup: when placed directly in a RootView, and not itself a
 * NestedContainer, it calls onClose on that view's form and always answers true.
 */
package unnamed;

/**
 * 表示可以关闭弹出框的小工具，例如按钮
 */
public class DismissableWidget extends ListItem {
	public DismissableWidget() {
		this(10);
	}

	public DismissableWidget(int type) {
		super(type);
	}

	public boolean canHandleEvents() {
		Component parent = this.parent;
		
		super.canHandleEvents();

		if(parent instanceof RootView && parent != null && !(this instanceof NestedContainer)) {
			NestedContainer form = ((RootView) parent).getForm();
			form.onClose();
		}

		return true;
	}
	
}
