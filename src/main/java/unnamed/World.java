/*
 * Component that passes input and painting to an ActionHandler2 scene set through setScene.
 * Without a scene, both dispatch methods return false and paint draws nothing. Exceptions from
 * scene.paint are logged with DebugConsole.logDebug and go no further.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class World extends InteractiveItem {
	/**
	 * 场景。交互和绘制都转交给它。
	 */
	private ActionHandler2 scene;

	public World() {
		this(52);
	}
	private World(final int code) {
		super(code);
	}

	public final boolean dispatchByte(final byte actionID, final int value) {
		// The key event is passed with -1 as its second argument.
		return scene == null ? false : scene.handleAction(actionID, -1, value);
	}
	public final boolean dispatchByteInt(final byte byteActionID, final int x, final int y) {
		return scene == null ? false : scene.handlePointer(byteActionID, x, y);
	}


	/**
	 * Adds nothing to the layout inherited from InteractiveItem.
	 */
	public final void layout() {
		super.layout();
	}

	public final void paint(final Graphics graphics) {
		try {
			if (scene == null) {
				return;
			}

			scene.paint(graphics);
		} catch (final Exception e) {
			DebugConsole.logDebug("World.paint", e);
		}
	}

	public final void setScene(final ActionHandler2 scene) {
		this.scene = scene;
	}

	/**
	 * The copy has no scene until setScene is called on it.
	 */
	public final Component copy(final DataProvider db1) {
		final World world11;
		(world11 = new World()).setText(getText());
		world11.visible = visible;
		if (getStyleRules() != null) {
			world11.setStyleRules(getStyleRules().copy());
		}
		world11.setStyleClasses(getStyleClasses());
		if (getHandler() != null) {
			world11.setHandler(db1);
			if (hasActions()) {
				TemplateRule fk1 = (TemplateRule) (this.templateRules.getFirst());
				world11.templateRules = new RecordList();
				for (int i1 = 0, c1 = this.templateRules.size(); i1 < c1;) {
					world11.templateRules.add(new TemplateRule(world11, fk1.index, fk1.argNames, fk1.expression));
					fk1 = fk1.next;
					++i1;
				}
			}
			db1.addListener(world11);
		}
		return world11;
	}
}
