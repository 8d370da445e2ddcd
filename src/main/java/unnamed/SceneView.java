package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The on-map sprite of an actor: its animation with shadow, name and title labels, direction and
 * action, pixel and tile position on the 16-pixel grid, a queue of pixel points to walk, idle
 * wandering around a home tile and a chain of followers. GameBoard ticks and renders it and calls
 * its listener on contact.
 */
public class SceneView extends BaseItem {
    /** Step vectors of the eight directions: 0 up, 2 left, 4 down, 6 right, odd ones between. */
    private static final int[] STEP_X = {0, -1, -1, -1, 0, 1, 1, 1};
    /**
     * Direction 3 steps (-1, +1), down and left; tryMove multiplies the step by speed, so 4 pixels
     * along each axis by default.
     */
    private static final int[] STEP_Y = {-1, -1, 0, 1, 1, 1, 0, -1};

    /**
     * The animation. It is also reachable as anim and sprite; an animation assigned through any of
     * the three names is taken up by the next tick, render or action change.
     */
    public Animation animation;
    public Animation anim;
    public Animation sprite;
    /**
     * The animation as of the last sync; comparing anim and sprite with it shows which name was
     * reassigned.
     */
    private Animation shown;
    /** Icon drawn above the head (npc marks, level-up effect). */
    public Animation overlay;
    public Actor owner;
    public ActionHandler listener;
    /** Next sprite of the team chain; it walks where this one was. */
    public SceneView next;
    /** Pet following this sprite. */
    public SceneView follower;
    public int layer;
    /** Drawn but never touched: GameBoard keeps it out of its contact list (a pet's sprite). */
    public boolean hidden;
    public boolean focused;
    public String title;
    public int drawMode;
    public int offsetX;
    public int offsetY;
    public int screenX;
    public int screenY;
    public int mapX;
    public int mapY;
    /** Pixel position; after a trial tryMove it holds the candidate position. */
    public int pixelX;
    public int pixelY;
    /** Tile the sprite stood on at the start of the last tick. */
    public int tileX;
    public int tileY;
    public int homeX;
    public int homeY;
    public int wanderRange;
    public int idleTime = 20;
    /** Action shown while standing. */
    public int currentAction;
    /** Action shown while walking. */
    public int walkAction = 1;
    public int direction;
    /** Pixels moved per tick. */
    public int speed = 4;
    /** Direction held by a key, -1 for none. */
    public byte pendingIndex = -1;
    /** Queue of pixel points {x, y} to walk; a one-element entry {n} waits n ticks. */
    public Vector path = new Vector();
    /**
     * The same Vector as path, so points queued through either name are shared; reassigning one
     * field does not change the other.
     */
    public Vector steps = path;
    /** Pixel points walked since the last clearPath, reported to the server. */
    private Vector trail = new Vector();
    private int labelColor;
    private int labelOutline;
    private String titleText;
    private int titleColor;
    private int titleOutline;
    private boolean nameVisible = true;
    private boolean titleVisible = true;
    private int anchorX;
    private int anchorY;

    public SceneView(String name, Animation animation) {
        this.name = name;
        this.title = name;
        this.visible = true;
        this.animation = this.anim = this.sprite = this.shown = animation;
    }

    /**
     * Takes up an animation assigned through anim or sprite and makes the three names agree.
     */
    private Animation sync() {
        // If both anim and sprite were reassigned since the last sync, anim wins; if neither was,
        // animation is kept as assigned.
        if (anim != shown) {
            animation = anim;
        } else if (sprite != shown) {
            animation = sprite;
        }
        anim = sprite = shown = animation;
        return animation;
    }

    public final void setOwner(Actor owner) {
        this.owner = owner;
        this.listener = owner;
    }

    public final void setListener(ActionHandler listener) {
        this.listener = listener;
    }

    public final void setLabel(String text, int color, int outline) {
        name = text;
        labelColor = color;
        labelOutline = outline;
    }

    public final void setTitleLabel(String text, int color, int outline) {
        titleText = text;
        titleColor = color;
        titleOutline = outline;
    }

    public final void setNameVisible(boolean flag) {
        nameVisible = flag;
    }

    public final void setTitleVisible(boolean flag) {
        titleVisible = flag;
    }

    /**
     * Where the labels go: y below zero puts them above the head, otherwise under the feet; x
     * shifts them sideways.
     */
    public final void setAnchor(int x, int y) {
        anchorX = x;
        anchorY = y;
    }

    public final void setMode(byte mode) {
        drawMode = mode;
    }

    /** Half extents of the body, used for the draw order. */
    public final void setPadding(int w, int h) {
        extentLeft = extentRight = w;
        extentTop = extentBottom = h;
    }

    /** Footprint used for the draw order. */
    public final void setSize(int w, int h) {
        spriteWidth = w;
        spriteHeight = h;
    }

    /** Without a shadow the animation's shadow image is dropped. */
    public final void setShadow(boolean flag) {
        if (!flag && sync() != null) {
            animation.setImage(null, 0, 0);
        }
    }

    /** Stand and walk actions. */
    public final void configure(int standAction, int walkAction) {
        this.currentAction = standAction;
        this.walkAction = walkAction;
    }

    public final void setLayer(int layer) {
        this.layer = layer;
    }

    public final void setVisible(boolean flag) {
        visible = flag;
    }

    public final void setIcon(Animation icon) {
        overlay = icon;
    }

    /**
     * Faces one of the eight directions; the right-hand ones (5, 6, 7) mirror the animation.
     */
    public final void setDirection(int dir) {
        direction = dir;
        if (sync() != null) {
            // Directions 0 to 4 draw with transform 0, and 5 to 7 with the mirrored transform 2.
            animation.transform = dir >= 5 ? 2 : 0;
        }
    }

    /** Makes the action the standing action and shows it. */
    public final void setAction(int action) {
        currentAction = action;
        playAction(action);
    }

    /** Shows the action without changing the standing action. */
    public final void playAction(int action) {
        if (sync() != null) {
            animation.setAction(action);
        }
    }

    private void show(int action) {
        // Unlike playAction, this sets the action only when it differs from the one already
        // showing.
        if (sync() != null && animation.action != action) {
            animation.setAction(action);
        }
    }

    public final void refresh() {
        show(currentAction);
    }

    public final void refreshAll() {
        for (SceneView v = this; v != null; v = v.next) {
            v.refresh();
            if (v.follower != null) {
                v.follower.refresh();
            }
        }
    }

    public void reset() {
        stopMoving();
        clearPath();
        setDirection(4);
        refresh();
    }

    /** Places the sprite on a tile, which also becomes its home. */
    public void setPosition(int x, int y, int w) {
        super.setPosition(x, y, w);
        // contentWidth and contentHeight hold the pixel position of the tile centre: tile (3, 5)
        // gives (56, 88).
        setContentSize(x << 4 | 8, y << 4 | 8, 0);
        pixelX = contentWidth;
        pixelY = contentHeight;
        tileX = homeX = mapX = x;
        tileY = homeY = mapY = y;
    }

    public final void setPixelPosition(int px, int py) {
        contentWidth = pixelX = px;
        contentHeight = pixelY = py;
        // Pixel 56 gives tile 3; any pixel from 48 to 63 lies on that tile.
        tileX = mapX = px >> 4;
        tileY = mapY = py >> 4;
    }

    /** Current tile column. */
    public final int getX() {
        // Derived from the pixel position, so it changes mid-step, before tick updates tileX.
        return contentWidth >> 4;
    }

    public final int getY() {
        return contentHeight >> 4;
    }

    /** Points walked since the last clearPath. */
    public final Vector getPath() {
        return trail;
    }

    public final void clearPath() {
        trail.removeAllElements();
    }

    /**
     * Queues pixel points to walk; with replace the current walk is dropped first.
     */
    public final void setPath(int[][] points, boolean replace) {
        if (replace) {
            stopMoving();
        }
        for (int i = 0; points != null && i < points.length; i++) {
            walkTo(points[i]);
        }
    }

    public final void walkTo(int[] point) {
        path.addElement(point);
    }

    /** Walks in the direction while the key is held. */
    public final void move(byte dir) {
        pendingIndex = dir;
    }

    /**
     * One step in the direction: a trial only puts the new position in pixelX/pixelY, otherwise
     * the sprite moves there and turns.
     */
    public final void tryMove(byte dir, boolean trial) {
        // pixelX and pixelY are overwritten even on a trial, and tick puts them back to the real
        // position.
        pixelX = contentWidth + STEP_X[dir] * speed;
        pixelY = contentHeight + STEP_Y[dir] * speed;
        if (!trial) {
            contentWidth = pixelX;
            contentHeight = pixelY;
            setDirection(dir);
            show(walkAction);
        }
    }

    public final void stopMoving() {
        pendingIndex = -1;
        path.removeAllElements();
        show(currentAction);
    }

    /** Rests for the given ticks before the next queued point. */
    public final void setIdle(int ticks) {
        // A one-element entry marks a wait, which tick tells apart from a two-element pixel point.
        path.addElement(new int[] {ticks});
    }

    public final void setMoveRange(int range) {
        wanderRange = range;
    }

    public final void setFollower(SceneView follower) {
        this.follower = follower;
    }

    public final void setNext(SceneView next) {
        this.next = next;
    }

    /**
     * Records the tile it stands on, then walks toward the first queued point. Entering a new tile
     * adds to the reported path and sends the followers to the tile left.
     */
    public void tick() {
        sync();
        // The tile of the previous tick is kept to see whether this tick's movement crossed into a
        // new tile.
        int lastX = tileX;
        int lastY = tileY;
        tileX = mapX = getX();
        tileY = mapY = getY();
        if (tileX != lastX || tileY != lastY) {
            trail.addElement(new int[] {contentWidth, contentHeight});
            // The centre of the tile just left: tile (3, 5) gives (56, 88), the point the
            // followers walk to.
            int[] left = new int[] {(lastX << 4) + 8, (lastY << 4) + 8};
            if (next != null) {
                next.walkTo(left);
            }
            // A follower that is also next gets the point once, not twice.
            if (follower != null && follower != next) {
                follower.walkTo(left);
            }
        }
        if (path.size() > 0) {
            int[] point = (int[]) path.elementAt(0);
            if (point.length == 1) {
                show(currentAction);
                // The count is decremented in the queued array itself; a wait of 0 or less is
                // dropped after one tick.
                if (--point[0] <= 0) {
                    path.removeElementAt(0);
                }
            } else {
                int dx = point[0] - contentWidth;
                int dy = point[1] - contentHeight;
                // The larger axis sets the facing, and a tie goes to horizontal; when the point is
                // already reached, the direction is kept.
                if (Math.abs(dx) >= Math.abs(dy)) {
                    if (dx != 0) {
                        setDirection(dx < 0 ? 2 : 6);
                    }
                } else {
                    setDirection(dy < 0 ? 0 : 4);
                }
                // Each axis moves at most speed pixels and never overshoots: with speed 4, a gap
                // of 10 moves 4 and a gap of -3 moves -3, so the point is hit exactly.
                contentWidth += dx > speed ? speed : dx < -speed ? -speed : dx;
                contentHeight += dy > speed ? speed : dy < -speed ? -speed : dy;
                show(walkAction);
                if (contentWidth == point[0] && contentHeight == point[1]) {
                    path.removeElementAt(0);
                    if (path.size() == 0) {
                        show(currentAction);
                    }
                }
            }
        } else if (pendingIndex == -1) {
            show(currentAction);
        }
        // This discards any candidate position left by a trial tryMove.
        pixelX = contentWidth;
        pixelY = contentHeight;
        if (animation != null) {
            animation.update();
        }
        if (overlay != null) {
            overlay.update();
        }
    }

    public void render(Graphics g, int scrollX, int scrollY) {
        paintAt(g, contentWidth - scrollX + offsetX, contentHeight - scrollY + offsetY);
    }

    /**
     * Draws the animation with the icon above it and the name and title labels at the anchor.
     */
    public void paintAt(Graphics g, int x, int y) {
        screenX = x;
        screenY = y;
        if (!visible || sync() == null) {
            return;
        }
        animation.drawAt(g, x, y);
        // The icon and the above-head labels start at y plus the animation data's originX.
        int top = y + animation.data.originX;
        if (overlay != null) {
            overlay.drawAt(g, x, top);
        }
        // Above the head, labels are bottom-anchored 2 pixels over top and stack upward; otherwise
        // they are top-anchored 2 pixels under y and stack downward.
        int labelY = anchorY < 0 ? top - 2 : y + 2;
        int anchor = anchorY < 0 ? Graphics.BOTTOM | Graphics.HCENTER : Graphics.TOP | Graphics.HCENTER;
        if (nameVisible && name != null && !"".equals(name)) {
            Painter.drawOutlinedText(g, name, x + anchorX, labelY, anchor, labelColor, labelOutline, null);
            // The title goes one font height further from the sprite only when a name was drawn.
            labelY += anchorY < 0 ? -g.getFont().getHeight() : g.getFont().getHeight();
        }
        if (titleVisible && titleText != null && !"".equals(titleText)) {
            Painter.drawOutlinedText(g, titleText, x + anchorX, labelY, anchor, titleColor, titleOutline, null);
        }
    }

    /**
     * The links to other sprites are dropped so the chain no longer reaches this one.
     */
    public void destroy() {
        path.removeAllElements();
        trail.removeAllElements();
        listener = null;
        owner = null;
        next = null;
        follower = null;
        overlay = null;
    }
}
