package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A named object placed on the map by the server (3/-10): an animation shown on a tile. MapScreen
 * keeps it under its name and puts it on the board.
 */
public final class MapScript extends BaseItem {
    public Animation animation;

    /**
     * Reads the animation model name; the tile position follows in the packet and is set with
     * setPosition.
     */
    public MapScript(DataInputStream stream) throws IOException {
        String model = stream.readUTF();
        visible = true;
        // With an empty model name, animation stays null and tick and paintAt do nothing.
        if (!"".equals(model)) {
            animation = new Animation((Animation) ModelCache.INSTANCE.getModel(model + ".anmt"), false);
        }
    }

    /** Places the marker on the tile (x, y). */
    public final void setPosition(int x, int y, int w) {
        super.setPosition(x, y, w);
        // Content position is tile times 16 plus 8, e.g. tile 3 gives 56.
        setContentSize(x << 4 | 8, y << 4 | 8, 0);
    }

    public final void tick() {
        if (animation != null) {
            animation.update();
        }
    }

    public final void paintAt(Graphics g, int x, int y) {
        if (visible && animation != null) {
            animation.drawAt(g, x, y);
        }
    }

    public final void destroy() {
        // After this, tick and paintAt do nothing.
        animation = null;
    }
}
