package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Animated scenery of a scene file: each frame lists tile specs (see TileMapView) drawn at the
 * tile's centre. The packed value holds the footprint (low nibbles, in tiles) and the number of
 * paints a frame is shown (bits 8-15). Tiles are not ticked, so the frame advances as they are
 * painted.
 */
public final class Tile extends BaseItem {
    private short[][] frames;
    private short[][] specs;
    private AbstractModel[] tilesets;
    private int paints;

    public Tile(byte posX, byte posY, int mapWidth, short[][] frames, short[][] specs, AbstractModel[] tilesets,
            int value) {
        this.frames = frames;
        this.specs = specs;
        this.tilesets = tilesets;
        this.value = value;
        this.visible = true;
        setTilePosition(posX, posY, mapWidth);
        spriteWidth = getPackedField((byte) 0);
        spriteHeight = getPackedField((byte) 1);
        // The extents cover the largest spec of any frame.
        for (int f = 0; f < frames.length; f++) {
            for (int i = 0; i < frames[f].length; i++) {
                short[] spec = specs[frames[f][i]];
                // Specs are drawn centred, so each extent is half of the largest width (spec[3])
                // or height (spec[4]). Left equals right, and top equals bottom.
                extentLeft = extentRight = Math.max(extentRight, spec[3] >> 1);
                extentTop = extentBottom = Math.max(extentBottom, spec[4] >> 1);
            }
        }
    }

    public final void paintAt(Graphics g, int x, int y) {
        if (!visible || frames.length == 0) {
            return;
        }
        // A delay of 0 counts as 1.
        int delay = getPackedField((byte) 2) & 0xff;
        // The frame is paints / delay mod frames. With delay 3 and 2 frames, paints 0-2 show frame
        // 0, 3-5 frame 1, and 6 frame 0 again.
        short[] frame = frames[paints++ / (delay < 1 ? 1 : delay) % frames.length];
        for (int i = 0; i < frame.length; i++) {
            short[] spec = specs[frame[i]];
            // A spec whose tileset is not loaded is skipped, not drawn.
            if (tilesets[spec[0]] != null) {
                Painter.drawRegion(g, tilesets[spec[0]].getImage(), spec[1], spec[2], spec[3], spec[4],
                        GameBoard.sequenceTable[spec[5]], x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    public final void destroy() {
        // After this the tile must not be painted, because frames is null.
        frames = null;
        tilesets = null;
    }
}
