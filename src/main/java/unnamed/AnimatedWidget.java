/*
 * Shows one Animation as a leaf component and keeps it running. setTarget caches a content size
 * from the animation's template. getWidth2, getHeight2 and computeSize fall back on that size, and
 * layout uses it to place the animation inside the insets. The first paintChildren after a target
 * is set schedules a FrameTicker2, which advances the animation and reads and writes the cached
 * size through the static accessors; layout cancels that ticker and onRemoved clears it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 显示动画的部件。
 * 
 * @see Component
 */
public final class AnimatedWidget extends Component {
	private static final Alignment defaultAlign3 = Alignment.FILL;
	/** 动画的对齐方式. */
	private int alignValue = 0;
	/** 动画. */
	private Animation target;
	/** 根据动画大小自动计算的宽度. */
	private int targetWidth;
	/** 根据动画大小自动计算的高度. */
	private int targetHeight;
	/** 驱动动画的计时任务. */
	private Task pendingTask;
	/** 自动循环的帧. */
	int[] frames;
	/** 当前帧索引. */
	int frameIndex;

	public AnimatedWidget() {
		this(51);
	}
	private AnimatedWidget(final int code) {
		super(code);
	}

	/**
	 * 设置目标动画。标记该节点已经无效，需要重新排版和绘制。
	 * 
	 * @see Animation
	 */
	public final AnimatedWidget setTarget(final Animation target) {
		this.target = target;
		if (target != null) {
			// Width is |boundsX| + |boundsY| and height is |originX| + |originY|, so boundsX -12
			// and boundsY 20 give a width of 32; a null target zeroes both.
			targetWidth = Math.abs(target.template.boundsX) + Math.abs(target.template.boundsY);
			targetHeight = Math.abs(target.template.originX) + Math.abs(target.template.originY);
		} else {
			targetWidth = 0;
			targetHeight = 0;
		}
		invalidate();
		return this;
	}

	public final int getWidth2() {
		// Any non-zero value from Component wins, and only zero falls back to the cached animation
		// width.
		if (super.getWidth2() != 0) {
			return super.getWidth2();
		} else {
			return targetWidth;
		}
	}
	public final int getHeight2() {
		if (super.getHeight2() != 0) {
			return super.getHeight2();
		} else {
			return targetHeight;
		}
	}

	public final boolean isShown() {
		// True only when visible is set and either there is no parent or parent.isShown() is true;
		// FrameTicker2 does no animation work otherwise.
		if (visible) {
			if (parent != null) {
				return parent.isShown();
			} else {
				return true;
			}
		} else {
			return visible;
		}
	}

	public final AnimatedWidget setTargetByName(final String targetName) {
		// A null or empty name leaves the current target unchanged; otherwise the cached model is
		// cast to Animation, so another model type throws ClassCastException.
		if (targetName != null && targetName.length() != 0) {
			setTarget((Animation) ModelCache.INSTANCE.getModel(targetName));
		}
		return this;
	}


	public final Layout getLayout() {
		return null;
	}


	public final boolean setAttribute(int key, String value) {
		switch (key) {
			case 4:
				setTargetByName(value);
				return true;
			case 6:
				// Only stored here; layout copies it into the animation's transform field.
				int align = StyleParser.parseInt(value);
				this.alignValue = align;
				return true;
			case 57:
				// Replaces the cycle and resets the index to 0; FrameTicker2 moves to index 1 at
				// the first finished action, so the ticker reaches frames[0] only after wrapping.
				int[] frameIndex = StyleParser.parseIntArray(value, 1, ",");
				this.frames = frameIndex;
				this.frameIndex = 0;
				return true;
			case 58:
				Integer.parseInt(value);
				return true;
			default:
				return super.setAttribute(key, value);
		}
	}

	/**
	 * Sets an attribute that references an object value.
	 * <p>
	 * For key 59, the {@code data} object is expected to be an instance of the
	 * {@link Animation} class.
	 * 
	 * @param key the attribute identifier
	 * @param data the attribute value
	 * @return <code>true</code> if the attribute was successfully assigned
	 * @see #setAttribute
	 */
	public final boolean setAttributeObject(final int key, final Object data) {
		switch (key) {
			case 59:
				setTarget((Animation) data);
				return true;
			default:
				return super.setAttributeObject(key, data);
		}
	}

	/**
	 * @param key the attribute identifier
	 * @return <code>true</code> for key 59, otherwise the result of the superclass
	 */
	public final boolean handleAction(final int key) {
		switch (key) {
			case 59:
				return true;
			default:
				return super.handleAction(key);
		}
	}

	/** @see Component#getAttribute(int) */
	public final Object getAttribute(final int key) {
		return super.getAttribute(key);
	}

	/** {@inheritDoc} */
	public final LayoutNode computeSize(final int swapMode) {
		LayoutNode dx2;
		if (isCacheStale(swapMode)) {
			dx2 = super.computeSize(swapMode);

			// 如果有目标动画，按其大小调整尺寸。
			if (target != null) {
				final LayoutNode dx1 = getMinSize();
				// Grows the inherited size only by the amount the animation exceeds the minimum
				// size: a minimum width of 20 with targetWidth 50 adds 30, and a minimum of 60
				// adds nothing.
				dx2.width += Math.max(dx1.width, targetWidth) - dx1.width;
				dx2.height += Math.max(dx1.height, targetHeight) - dx1.height;
			}
		} else {
			dx2 = getScratchSize();
		}
		return dx2;
	}


	protected final Object getDefaultProperty(final String name) {
		if ("align".equals(name)) {
			return defaultAlign3;
		}
		return super.getDefaultProperty(name);
	}


	public final Component addChild(final Component child) {
		// Takes no children: the child is not stored and null is returned.
		return null;
	}

	public final void layout() {
		// Cancels and forgets any running ticker, so the next paintChildren schedules a new one;
		// FrameTicker2 itself calls layout after a size change.
		if (pendingTask != null) {
			TaskScheduler.main.cancel(pendingTask);
			pendingTask = null;
		}
		if (target != null) {
			// 移动目标坐标
			final Animation animation1 = target;
			animation1.transform = alignValue;
			final Insets insets = getInsets();
			int dx1 = insets.left;
			int dy1 = insets.top;
			final Alignment alignment;
			if ((alignment = getAlign()) != null) {
				// The alignment places a targetWidth by targetHeight box inside the area left
				// after the insets; with no alignment the animation stays at the inset corner.
				dx1 += alignment.horizontalOffset(getWidth2() - insets.left - insets.right, targetWidth);
				dy1 += alignment.verticalOffset(getHeight2() - insets.top - insets.bottom, targetHeight);

				// Moves from the box corner to the animation's x,y: |boundsX| across and
				// targetHeight - |originY| down, which equals |originX| while targetHeight matches
				// the template.
				dx1 += Math.abs(target.template.boundsX);
				dy1 += targetHeight - Math.abs(target.template.originY);
			}
			final Animation animation2 = target;
			animation2.x = dx1;
			animation2.y = dy1;
		}
		markLayoutValid();
	}

	protected final void paintChildren(final Graphics graphics) {
		if (target != null) {
			// 创建定时任务驱动动画
			if (pendingTask == null) {
				// Created only on paint, so the animation ticks once it has been painted; the null
				// check stops a second ticker from being scheduled.
				pendingTask = new FrameTicker2(this);
				TaskScheduler.main.schedule(pendingTask, 0);
			}

			// 绘制目标动画
			target.draw(graphics);
		}
	}


	/**
	 * The copy shares the same Animation instance, gets copied style rules, and binds to db1
	 * rather than this widget's handler; each TemplateRule is rebuilt for the copy by walking the
	 * list through next.
	 */
	public final Component copy(final DataProvider db1) {
		final AnimatedWidget animatedWidget1;
		(animatedWidget1 = new AnimatedWidget()).visible = visible;
		animatedWidget1.setText(getText());
		animatedWidget1.setTarget(target);
		if (getStyleRules() != null) {
			animatedWidget1.setStyleRules(getStyleRules().copy());
		}
		animatedWidget1.setStyleClasses(getStyleClasses());
		if (getHandler() != null) {
			animatedWidget1.setHandler(db1);
			if (hasActions()) {
				TemplateRule r = (TemplateRule) (this.templateRules.getFirst());
				animatedWidget1.templateRules = new RecordList();
				for (int i = 0, l = this.templateRules.size(); i < l; ++i) {
					animatedWidget1.templateRules.add(new TemplateRule(animatedWidget1, r.index, r.argNames, r.expression));
					r = r.next;
				}
			}
			db1.addListener(animatedWidget1);
		}
		return animatedWidget1;
	}

	/**
	 * These accessors give FrameTicker2 access to the private fields; clearPendingTask always
	 * returns null.
	 */
	static Task clearPendingTask(final AnimatedWidget widget) {
		widget.pendingTask = null;
		return null;
	}

	static int getTargetWidth(final AnimatedWidget widget) {
		return widget.targetWidth;
	}

	static int getTargetHeight(final AnimatedWidget widget) {
		return widget.targetHeight;
	}

	static Animation getTarget(final AnimatedWidget widget) {
		return widget.target;
	}

	static int setTargetWidth(final AnimatedWidget widget, final int width) {
		widget.targetWidth = width;
		return width;
	}

	static int setTargetHeight(final AnimatedWidget widget, final int height) {
		widget.targetHeight = height;
		return height;
	}
}
