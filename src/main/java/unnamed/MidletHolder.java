package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet base that keeps the running instance. The first start creates the Game canvas, puts it on
 * the display, starts the main scheduler, then lets the application load its style sheet and its
 * settings; later starts (after a pause) only show the canvas again.
 */
public abstract class MidletHolder extends MIDlet {
    private static MidletHolder midlet;
    private boolean started = false;

    protected MidletHolder() {
        // Each construction replaces the instance that getMidlet returns.
        midlet = this;
    }

    public static MidletHolder getMidlet() {
        return midlet;
    }

    /** Loads the style sheet; runs before the first layout. */
    public abstract void loadStyle();

    /** Reads the application properties and registers the first handlers. */
    public abstract void initSettings();

    protected void startApp() {
        if (!started) {
            // Set first, so a startApp after a pause only shows the canvas again.
            started = true;
            // The canvas is shown and the main scheduler started before the style sheet and the
            // settings load.
            Game game = new Game();
            Display.getDisplay(this).setCurrent(game);
            TaskScheduler.main.start();
            loadStyle();
            initSettings();
        } else {
            refresh();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Stops both schedulers. exit calls this before notifyDestroyed.
        TaskScheduler.main.stop();
        TaskScheduler.background.stop();
    }

    /** Puts the canvas on the display again and repaints it. */
    public final void refresh() {
        Display.getDisplay(this).setCurrent(Game.getInstance());
        Game.flush();
    }

    /** Ends the application. */
    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
