package unnamed;

/**
 * Scheduled task that steps the sprite of an ImageWidget to its next frame every frame duration
 * (attribute 10, in ms; 0 steps on every tick) while the widget is shown.
 */
final class FrameTicker implements Task {
    private final ImageWidget owner;

    FrameTicker(ImageWidget widget) {
        owner = widget;
    }

    /**
     * Lets the widget schedule a fresh ticker on its next paint.
     */
    public final void onRemoved(int hash) {
        // Clearing the widget's animation lets its next paint schedule a new ticker.
        ImageWidget.clearAnimation(owner);
    }

    public final boolean execute(int hash) {
        // A hidden widget is not advanced, but the task keeps running until the widget is disabled
        // in the tree.
        if (owner.isShown()) {
            long now = System.currentTimeMillis();
            // The duration is a minimum. A late tick steps only one frame, so missed frames are
            // not caught up.
            if (ImageWidget.getSprite(owner) != null && now - ImageWidget.getFrameTime(owner) >= ImageWidget.getFrameDuration(owner)) {
                ImageWidget.getSprite(owner).nextFrame();
                // Timed from now rather than from the last frame time plus the duration. For
                // example, with a duration of 100 ms and a tick at 130 ms, the next step comes at
                // 230 ms or later.
                ImageWidget.setFrameTime(owner, now);
            }
        }
        // Like FrameTicker2, the task ends once the widget is no longer enabled in the tree.
        return !owner.isEnabledInTree();
    }
}
