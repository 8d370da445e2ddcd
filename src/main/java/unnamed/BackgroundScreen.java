/*
 * Draws a black full screen with the "bg_0" image centred on it, through a lazily created
 * singleton. init loads the image once and release drops it; both cancel this screen's scheduled
 * tasks. Input is ignored.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BackgroundScreen implements ActionHandler2, Task {
    private static BackgroundScreen instance;
    private Image background;

    public static BackgroundScreen getInstance() {
        return instance == null ? (instance = new BackgroundScreen()) : instance;
    }

    public final void release() {
        this.background = null;
        TaskScheduler.main.cancel(this);
    }

    public final void init() {
        TaskScheduler.main.cancel(this);
        if (this.background == null) {
            this.background = ModelCache.INSTANCE.getModel("bg_0.cpng").getImage();
        }

    }

    /**
     * Removing task 2 cancels it on the scheduler and starts loading through GameMain; other ids
     * are ignored.
     */
    public final void onRemoved(int id) {
        switch(id) {
            case 2:
                this.registerTimer(2);
                GameMain.INSTANCE.startLoading();
            default:
        }
    }

    /**
     * Only task 2 reports true.
     */
    public final boolean execute(int id) {
        switch(id) {
            case 2:
                return true;
            default:
                return false;
        }
    }

    public final void paint(Graphics g) {
        // The black fill comes first so areas outside the image stay black.
        g.setColor(0);
        g.fillRect(0, 0, MainMIDlet.screenWidth, MainMIDlet.screenHeight);
        if (this.background != null) {
            Painter.drawImage(g, this.background, 0, MainMIDlet.screenWidth >> 1, MainMIDlet.screenHeight >> 1, 3);
        }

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

    public final void registerTimer(int id) {
        TaskScheduler.main.cancelById(this, 2);
    }
}
