/*
 * Shows a map-loading screen: an animation that moves across, a 12-segment progress bar and a
 * percentage caption. init resets the counters, chooses the animation, lays out the segments and
 * schedules two repeating tasks on the main scheduler. execute advances them and paint draws the
 * result. release drops the animation and images and cancels the tasks, so init calls it first to
 * avoid running duplicate tasks.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen implements ActionHandler2, Task {
    public static LoadingScreen instance;
    private int progress = 0;
    private int frameTick = 0;
    private int filledSegments = 0;
    private Animation anim;
    private static Image emptySegment;
    private static Image fillSegment;
    private int[][] segmentPos;
    private int screenWidth;
    private int screenHeight;
    private int textX;
    private int textY;
    private int barX;
    private int barY;
    private int stepX = 0;
    private static String loadingText = "\u5730\u56fe\u52a0\u8f7d\u4e2d ";
    private static RootScreen loadingForm;

    public static LoadingScreen getInstance() {
        return instance == null ? new LoadingScreen() : instance;
    }

    public final void init() {
        this.release();
        this.filledSegments = 0;
        this.frameTick = 0;
        this.progress = 0;
        this.stepX = 0;
        this.barX = 0;
        this.barY = 0;
        this.screenWidth = ((Canvas) Game.getInstance()).getWidth();
        this.screenHeight = ((Canvas) Game.getInstance()).getHeight();
        // Picks a random model from the group named by the "load" game property; a null result
        // falls back to the player's own sprite animation.
        this.anim = (Animation)ModelCache.INSTANCE.getRandomGroupModel(MainMIDlet.gameProps.getString("load"));
        if (this.anim == null) {
            // No loading animation configured: reuse the player's sprite
            this.anim = new Animation(PlayerScreen.current.sprite.animation, false);
            this.anim.transform = 0;
            this.anim.setAction(7);
        } else {
            this.anim.setAction(1);
        }

        emptySegment = ModelCache.INSTANCE.getModel("ui_hjy.cpng").getImage();
        fillSegment = ModelCache.INSTANCE.getModel("ui_ljy.cpng").getImage();
        // Segments are 13 pixels apart, starting one pixel left of barX, with even ones at barY
        // and odd ones 5 pixels lower in a zigzag. For example, width 240 gives barX = 43, segment
        // 0 at x 42 and segment 11 at x 185.
        this.segmentPos = new int[12][2];
        this.barX = (this.screenWidth >> 1) - 77;
        this.barY = 7 * (this.screenHeight >> 3);

        for(int segment = 0; segment < 12; ++segment) {
            if (segment % 2 == 0) {
                this.segmentPos[segment][0] = this.barX + segment * 13 - 1;
                this.segmentPos[segment][1] = this.barY;
            } else {
                this.segmentPos[segment][0] = this.barX + segment * 13 - 1;
                this.segmentPos[segment][1] = this.barY + 5;
            }
        }

        this.textX = MainMIDlet.screenWidth >> 1;
        this.textY = this.barY + 22;
        // The segments span 143 pixels, so the animation moves 143/10 + 1 = 15 pixels per progress
        // step, whatever the width.
        this.stepX = (this.segmentPos[11][0] - this.segmentPos[0][0]) / 10 + 1;
        // Task 1 drives the animation frames and task 2 the progress, with periods 10 and 1.
        TaskScheduler.main.schedule(this, 1, 0L, 10L);
        TaskScheduler.main.schedule(this, 2, 0L, 1L);
    }

    public final void onRemoved(int id) {
    }

    public final boolean execute(int id) {
        switch(id) {
            case 1:
                if (this.anim != null) {
                    this.anim.update();
                }

                return false;
            case 2:
                // Adding 9 always exceeds 7, so each run fills one more segment, up to 12.
                this.frameTick += 9;
                if (this.frameTick > 7) {
                    this.frameTick = 0;
                    if (this.filledSegments < 12) {
                        ++this.filledSegments;
                    }
                }

                // Progress climbs 0, 9, ... 90 over ten runs while barX moves stepX each time. On
                // the eleventh run filledSegments reaches 11, progress stays 90 and execute
                // returns true.
                if (this.progress < 90) {
                    this.progress += 9;
                    this.barX += this.stepX;
                    return false;
                }

                return true;
            default:
                return false;
        }
    }

    public final void paint(Graphics g) {
        if (this.anim != null) {
            // execute has been moving barX, so the animation travels while segmentPos stays where
            // init placed it.
            this.anim.drawAt(g, this.barX, this.barY);

            for(int segment = 0; segment < 12; ++segment) {
                Painter.drawImage(g, emptySegment, 0, this.segmentPos[segment][0], this.segmentPos[segment][1], 20);
            }

            // Filled images are drawn over the empty ones for the first filledSegments slots.
            for(int segment = 0; segment < this.filledSegments; ++segment) {
                Painter.drawImage(g, fillSegment, 0, this.segmentPos[segment][0], this.segmentPos[segment][1], 20);
            }

            if (loadingText != null) {
                Painter.drawOutlinedText(g, loadingText + this.progress + "%", this.textX, this.textY, 17, 15595979, 16740864, (byte[])null);
            }
        }
    }

    public final void release() {
        this.anim = null;
        emptySegment = null;
        fillSegment = null;
        TaskScheduler.main.cancel(this);
    }

    public final boolean onKeyEvent(byte type, int x, int y) {
        return false;
    }

    public final boolean onPointerEvent(byte type, int x, int y) {
        return false;
    }

    public final boolean handleAction(byte type, int x, int y) {
        return onKeyEvent(type, x, y);
    }

    public final boolean handlePointer(byte type, int x, int y) {
        return onPointerEvent(type, x, y);
    }

    /**
     * Loads the "load" document once with an empty DataProvider and reuses it afterwards.
     */
    public static RootScreen getLoadingForm() {
        if (loadingForm == null) {
            loadingForm = MainMIDlet.loadDocument("load", new DataProvider());
        }

        return loadingForm;
    }
}
