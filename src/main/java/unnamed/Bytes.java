package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A filled rectangle of one ARGB colour, kept as an image so translucent colours blend when drawn;
 * plus big-endian reading from byte arrays.
 */
public final class Bytes {

    private final Image image;

    private Bytes(Image image) {
        this.image = image;
    }

    /**
     * A w by h tile of the colour argb, alpha in the top byte.
     */
    public static Bytes create(int w, int h, int argb) {
        // One pixel per cell. MIDP's createRGBImage rejects a width or height of 0 or less.
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; ++i) {
            rgb[i] = argb;
        }
        // processAlpha is true, so the top byte is kept and a colour with alpha below 0xff blends
        // with what is drawn beneath it.
        return new Bytes(Image.createRGBImage(rgb, w, h, true));
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    /**
     * The big-endian int in the four bytes from offset; 0 for a missing block (Component.hasBinaryFlags
     * passes a component's absent touch data straight here, and such a component has no flags).
     */
    public static int readInt(byte[] data, int offset) {
        if (data == null) return 0;
        // The 0xff masks stop negative bytes from sign-extending. For example, 0x12 0x34 0x56 0x78
        // gives 0x12345678. The four bytes from offset must lie inside data.
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }
}
