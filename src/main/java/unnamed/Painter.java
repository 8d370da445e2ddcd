package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers: transformed images and image regions (Sprite TRANS_ codes 0-7) and
 * outlined text.
 */
public final class Painter {
    /**
     * true draws transformed regions through a copied image (Image.createImage with transform);
     * false hands them straight to Graphics.drawRegion.
     */
    public static boolean rendering = true;

    /**
     * transformTable[a][b] is the single transform equal to applying a first and then b, e.g.
     * MIRROR (2) followed by ROT180 (3) gives MIRROR_ROT180 (1).
     */
    public static final byte[][] transformTable = {
        {0, 1, 2, 3, 4, 5, 6, 7},
        {1, 0, 3, 2, 5, 4, 7, 6},
        {2, 3, 0, 1, 6, 7, 4, 5},
        {3, 2, 1, 0, 7, 6, 5, 4},
        {4, 6, 5, 7, 0, 2, 1, 3},
        {5, 7, 4, 6, 1, 3, 0, 2},
        {6, 4, 7, 5, 2, 0, 3, 1},
        {7, 5, 6, 4, 3, 1, 2, 0},
    };

    private Painter() {
    }

    public static void drawImage(Graphics g, Image image, int transform, int x, int y, int anchor) {
        if (image == null)
            return;
        // Transform 0 needs no region call.
        if (transform == 0)
            g.drawImage(image, x, y, anchor);
        else
            drawRegion(g, image, 0, 0, -1, -1, transform, x, y, anchor);
    }

    /**
     * A width or height of -1 stands for the whole image.
     */
    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        if (image == null)
            return;
        if (w == -1)
            w = image.getWidth();
        if (h == -1)
            h = image.getHeight();
        // A region with no area draws nothing, because createImage and drawRegion would throw for
        // it.
        if (w <= 0 || h <= 0)
            return;
        // With rendering on, every call makes a new transformed copy of the region, and nothing is
        // cached.
        if (rendering && transform != 0)
            g.drawImage(Image.createImage(image, sx, sy, w, h, transform), x, y, anchor);
        else
            g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }

    /**
     * Draws the text in outlineColor shifted by outline[0..3] pixels up, right, down and left
     * (1 pixel each when outline is null), then in color on top.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor, byte[] outline) {
        if (text == null)
            return;
        g.setColor(outlineColor);
        // A non-null outline needs at least four entries.
        g.drawString(text, x, y - (outline != null ? outline[0] : 1), anchor);
        g.drawString(text, x + (outline != null ? outline[1] : 1), y, anchor);
        g.drawString(text, x, y + (outline != null ? outline[2] : 1), anchor);
        g.drawString(text, x - (outline != null ? outline[3] : 1), y, anchor);
        // Drawn last so the main text covers the outline.
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
