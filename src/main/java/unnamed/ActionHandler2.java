package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene hosted by the World component: World passes its key and pointer input on and lets the
 * scene paint itself.
 */
public interface ActionHandler2 {
    /**
     * Key input: event type, a second value (World passes -1) and the key code. Returns true when
     * the key was used.
     */
    boolean handleAction(byte event, int param, int key);

    /**
     * Pointer input: event type and the point. Returns true when the event was used.
     */
    boolean handlePointer(byte event, int x, int y);

    /**
     * Draws the scene on the graphics World hands over; the scene is given no position or size.
     */
    void paint(Graphics g);
}
