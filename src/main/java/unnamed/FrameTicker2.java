/*
 * Scheduled task that drives one AnimatedWidget. While the widget is shown it refreshes the cached
 * animation size and lays the widget out again when that size changes, updates the animation, and
 * steps through the frame cycle. It asks to stop once the widget is not enabled in the tree, and
 * onRemoved clears pendingTask so that a later paint schedules a new ticker.
 */
package unnamed;

final class FrameTicker2 implements Task {
	private final AnimatedWidget owner;

	FrameTicker2(final AnimatedWidget widget) {
		owner = widget;
	}


	public final void onRemoved(final int tickPeriod) {
		AnimatedWidget.clearPendingTask(owner);
	}

	public final boolean execute(final int tickPeriod) {
		// A hidden widget is skipped without ending the task; only isEnabledInTree decides
		// removal.
		if (owner.isShown()) {
			// 如果目标动画在这一帧改变了尺寸，重排当前组件。
			if (AnimatedWidget.getTargetWidth(owner) == 0 && AnimatedWidget.getTargetHeight(owner) == 0 && AnimatedWidget.getTarget(owner).template.invalid
					|| AnimatedWidget.getTargetWidth(owner) != Math.abs(AnimatedWidget.getTarget(owner).template.boundsX) + Math.abs(AnimatedWidget.getTarget(owner).template.boundsY)
					|| AnimatedWidget.getTargetHeight(owner) != Math.abs(AnimatedWidget.getTarget(owner).template.originX) + Math.abs(AnimatedWidget.getTarget(owner).template.originY)) {
				AnimatedWidget.setTargetWidth(owner, Math.abs(AnimatedWidget.getTarget(owner).template.boundsX) + Math.abs(AnimatedWidget.getTarget(owner).template.boundsY));
				AnimatedWidget.setTargetHeight(owner, Math.abs(AnimatedWidget.getTarget(owner).template.originX) + Math.abs(AnimatedWidget.getTarget(owner).template.originY));
				owner.invalidate();
				owner.layout();
			}

			// 更新目标动画
			AnimatedWidget.getTarget(owner).update();

			// 动画取帧
			if (owner.frames != null && AnimatedWidget.getTarget(owner).isFinished()) {
				// Moves on only after the current action reports finished.
				owner.frameIndex++;
				// Wraps when the index reaches length, so every entry is used in turn. For
				// example, frames of {3,5,7} cycle through 3, 5 and 7.
				if (owner.frameIndex >= owner.frames.length) {
					owner.frameIndex = 0;
				}
				AnimatedWidget.getTarget(owner).setAction(owner.frames[owner.frameIndex]);
			}
		}

		if (!owner.isEnabledInTree()) {
			return true;// 任务完成
		}
		return false;
	}
}
