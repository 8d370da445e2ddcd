/*
 * Builds a tile-map scene from a stream and runs it each animation tick. readBody reads the
 * tilesets, a layer pattern grid, tile objects, markers and a per-cell collision-flag grid, then
 * hands them to a TileMapView. The same call schedules the board on the animation runner and
 * registers it as the PathFinder's map. Each execute call recentres the camera and steps the
 * active sprite around blocked cell quarters. It also checks that sprite's contacts with markers
 * and other sprites, makes idle sprites wander, culls and depth-sorts the visible entities, and
 * ticks them. paint then draws in layers: the map, path highlights, marker animations, the sorted
 * entities, marker labels, an optional collision overlay and the cursor. readBody must have run
 * before execute or paint, because it creates the vectors, flags and layers those methods read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as the scene model, as the handler for debug-console and walkability queries through
 * onAction, and as the scheduled task whose execute drives the per-tick update.
 */
public final class GameBoard extends AbstractModel implements ActionHandler, Task {
    /**
     * The sidestep direction last tried when a move was blocked; moveSprite keeps it between calls
     * so repeated blocks keep turning the same way.
     */
    private byte lastDirection;
    /**
     * Blocked move attempts since the last successful one. It survives between moveSprite calls
     * and is reset only when a move succeeds.
     */
    private int stuckCount;

    protected static final short[] sequenceTable = {0, 6, 3, 5, 2, 1, 7, 4};

    public int mapWidth;
    public int mapHeight;
    protected int viewWidth;
    protected int viewHeight;
    /**
     * Top-left corner of the view in map pixels. It is negative on an axis where the map is
     * smaller than the view, which centres the map on screen.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Drawing offsets that paint and paintMap apply with translate before drawing and undo
     * afterwards; setViewport writes them.
     */
    private int shakeX;
    private int shakeY;
    public static GameBoard instance;

    private TileMapView layers;
    private BaseItem target;
    /**
     * Everything drawn and ticked: tiles, sprites, scripts and the tracked player sprite.
     */
    private Vector entities;
    private Vector visibleEntities;
    /**
     * Map markers. Their type and version fields are used throughout as the marker's tile column
     * and row.
     */
    public Vector markers;
    private PathFinder sceneManager;
    private boolean halted;
    /**
     * Collision flags per cell, indexed [row][column]. Bits 0 to 3 block the top-left, top-right,
     * bottom-right and bottom-left 8x8 quarters of the 16-pixel cell.
     */
    private byte[][] flags2;
    /**
     * The contact list scanned in execute: the markers read from the stream plus every non-hidden
     * sprite that is added later.
     */
    protected Vector sprites;
    private SceneView selected;
    private Animation overlay;
    /**
     * Map-pixel point where the overlay animation is drawn as a walk cursor; null hides it.
     */
    private int[] cursorPos;
    private static boolean debugView;
    /**
     * Path cells as {column, row} pairs, each drawn with highlightImage.
     */
    private int[][] highlights;
    private Image highlightImage;

    /**
     * Fixed tag values for this model type; the class gives them no other meaning.
     */
    public final int getTypeTag() {
        return 1396919877;
    }

    public final int getEndTag() {
        return 1397050948;
    }

    /**
     * The view size starts as the full screen, so Game.getInstance() must return a Canvas.
     */
    public GameBoard(InputStream stream, boolean flag) {
        super(stream, flag);
        visibleEntities = new Vector();
        halted = false;
        stuckCount = 0;
        viewWidth = ((Canvas) Game.getInstance()).getWidth();
        viewHeight = ((Canvas) Game.getInstance()).getHeight();
    }

    /**
     * Field order in the stream: tileset entries, the layer pattern grid, set indices, tile
     * definitions, markers, then map height and width followed by interleaved cell bytes. Any
     * exception is printed, and the remaining fields are left as they were when it happened.
     */
    protected final void readBody(DataInputStream stream) {
        int i1;
        int i2;
        try {
            entities = new Vector();
            markers = new Vector();
            
            short numTilesets = stream.readShort();
            AbstractModel tilesetRefs[] = new AbstractModel[numTilesets];
            boolean externalMapPack = false;
            String tilesetNames[] = new String[numTilesets];
            String sharedTilesetGroups[] = new String[numTilesets];
            
            // Each tileset entry is a name plus a length. A positive length means the data follows
            // inline and is read in place, so the stream stays aligned for the next entry.
            for(i2 = 0; i2 < numTilesets; i2++) {
                String tilesetName = stream.readUTF();
                int dataLength = stream.readInt();
                
                // With no inline data, a name starting with "tl_" is loaded later from "map.pack".
                // Any other name is fetched by name after that.
                if(dataLength <= 0) {
                    if(tilesetName.startsWith("tl_")) {
                        tilesetNames[i2] = tilesetName;
                        externalMapPack = true;
                    } else {
                        sharedTilesetGroups[i2] = tilesetName;
                    }
                } else {
                    tilesetRefs[i2] = ModelCache.INSTANCE.fromNamedStream(tilesetName, stream);
                }
            }
            
            // loadModels returns a new array, so only the "tl_" entries are copied from it and
            // the inline tilesets read above are kept; shared names are filled in after.
            if(externalMapPack) {
                AbstractModel packRefs[] = ModelCache.INSTANCE.loadModels(tilesetNames, "map.pack");
                for(int k = 0; k < tilesetNames.length; k++) {
                    if(tilesetNames[k] != null) {
                        tilesetRefs[k] = packRefs[k];
                    }
                }
            }
            
            for(int k = 0; k < sharedTilesetGroups.length; k++) {
                if(sharedTilesetGroups[k] != null) {
                    tilesetRefs[k] = ModelCache.INSTANCE.getOrFetch(sharedTilesetGroups[k]);
                }
            }
            
            // A rows-by-columns grid of shorts that is shared by every Tile and by the
            // TileMapView.
            short layerRows = stream.readShort();
            short layerCols = stream.readShort();
            short layerData[][] = new short[layerRows][layerCols];
            
            for(i1 = 0; i1 < layerRows; i1++) {
                for(int l = 0; l < layerCols; l++) {
                    layerData[i1][l] = stream.readShort();
                }
            }
            // The set index list is passed only to TileMapView.
            short numSets = stream.readShort();
            short setIndices[] = new short[numSets];
            for(i1 = 0; i1 < numSets; i1++) {
                setIndices[i1] = stream.readShort();
            }
            
            // The tile definition count is an unsigned byte, so from 0 to 255 tiles. Each tile has
            // frames of short patterns, a byte position and a trailing int.
            int tileDefCount = stream.readUnsignedByte();
            for(int tileIdx = 0; tileIdx < tileDefCount; tileIdx++) {
                byte frameCount = stream.readByte();
                
                // Read tile patterns
                short[][] animFrames = new short[frameCount][];
                for(int frame = 0; frame < animFrames.length; frame++) {
                    byte patternSize = stream.readByte();
                    animFrames[frame] = new short[patternSize];
                    for(int patternIdx = 0; patternIdx < animFrames[frame].length; patternIdx++) {
                        animFrames[frame][patternIdx] = stream.readShort();
                    }
                }
                
                byte posX = stream.readByte();
                byte posY = stream.readByte();
                
                Tile tile = new Tile(posX, posY, 0, animFrames, layerData, tilesetRefs, stream.readInt());
                entities.addElement(tile);
            }
            
            // Read markers
            byte markerCount = stream.readByte();
            for(int markIdx = 0; markIdx < markerCount; markIdx++) {
                ResourceRef resourceRef = new ResourceRef(stream);
                markers.addElement(resourceRef);
            }
            // Height is read before width, and each is a signed byte.
            byte mapHeight = stream.readByte();
            byte mapWidth = stream.readByte();
            
            // Markers go into the contact list too, so execute can detect the active sprite
            // stepping onto one.
            sprites = new Vector();
            for(i2 = 0; i2 < markers.size(); i2++) {
                ResourceRef resource = (ResourceRef)markers.elementAt(i2);
                sprites.addElement(resource);
            }
            
            // Each cell has two bytes: an unsigned tile index for the map layer, then its
            // collision flags.
            short mapData[][] = new short[mapHeight][mapWidth];
            flags2 = new byte[mapHeight][mapWidth];
            
            for(i1 = 0; i1 < mapHeight; i1++) {
                for(int x = 0; x < mapWidth; x++) {
                    mapData[i1][x] = (short)stream.readUnsignedByte();
                    flags2[i1][x] = stream.readByte();
                }
            }
            
            // The size is taken from the arrays just built, so mapWidth and mapHeight always match
            // flags2.
            this.mapWidth = mapData[0].length;
            this.mapHeight = mapData.length;
            layers = new TileMapView(this.mapWidth, this.mapHeight, setIndices, layerData, mapData, tilesetRefs);
            // Registers execute on the animation runner and this board under the debug command
            // name that onAction case -1 recognises.
            TaskScheduler.animationRunner.schedule(this, 0);
            DebugConsole.getInstance().registerHandler("\u906e\u6321\u663e\u793a", this);
            sceneManager = PathFinder.getInstance();
            // When a static board is already set, the path finder keeps using it instead of this
            // one.
            if(instance != null) {
                sceneManager.setMap(instance);
            } else {
                sceneManager.setMap(this);
            }
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Removes the node from both the contact list and the entity list. detachSprite does the same
     * in the other order.
     */
    public final void removeSprite(SceneView node) {
        sprites.removeElement(node);
        entities.removeElement(node);
    }

    public final void detachSprite(SceneView removedentity) {
        entities.removeElement(removedentity);
        sprites.removeElement(removedentity);
    }

    /**
     * A hidden sprite is still culled, drawn and ticked through entities, but it never enters the
     * contact list, so execute ignores it. insertSprite behaves the same way.
     */
    public final void addSprite(SceneView entity) {
        entities.addElement(entity);
        if(!entity.hidden) {
            sprites.addElement(entity);
        }
    }

    public final void insertSprite(SceneView entity) {
        entities.addElement(entity);
        if(!entity.hidden) {
            sprites.addElement(entity);
        }
    }

    /**
     * The player's own sprite: drawn and ticked with the entities, but kept out of the contact
     * list, so it never bumps into itself.
     */
    public final void setTracked(SceneView sprite) {
        if (!entities.contains(sprite)) {
            entities.addElement(sprite);
        }
    }

    /** A server map object: drawn and ticked with the other entities. */
    public final void addScript(MapScript script) {
        entities.addElement(script);
    }

    public final void removeScript(MapScript script) {
        entities.removeElement(script);
    }

    public final void addTile(Tile tile) {
        entities.addElement(tile);
    }

    public final void removeTile(Tile tile) {
        entities.removeElement(tile);
    }

    /**
     * Bubble sort of the visible list into draw order; sprite2 is moved in front of sprite1 when
     * it should be drawn first. Each swap removes both items at index i3 and reinserts sprite1 and
     * then sprite2 at i3, which leaves sprite2 first.
     */
    private static void sortSprites(Vector v) {
        int i1 = v.size() - 1;
        for(int i2 = 0; i2 < i1; i2++) {
            for(int i3 = 0; i3 < i1 - i2; i3++) {
                BaseItem sprite1 = (BaseItem)v.elementAt(i3);
                BaseItem sprite2 = (BaseItem)v.elementAt(i3 + 1);
                // The first swap case: sprite2 sits higher (smaller contentHeight) and the two
                // horizontal extents do not overlap.
                if(sprite2.contentHeight < sprite1.contentHeight && (sprite2.contentWidth - sprite2.extentLeft > sprite1.contentWidth + sprite1.extentRight || sprite2.contentWidth + sprite2.extentRight < sprite1.contentWidth - sprite1.extentLeft)) {
                    v.removeElementAt(i3);
                    v.removeElementAt(i3);
                    v.insertElementAt(sprite1, i3);
                    v.insertElementAt(sprite2, i3);
                } else {
                    int i6;
                    int i4;
                    int i7;
                    // Otherwise the pair is compared by a reference height lowered by half of
                    // (size << 3). The width or height used depends on which sprite is further
                    // right. Example: spriteWidth 2 gives (2 << 3) / 2 = 8 pixels.
                    if(sprite2.contentWidth > sprite1.contentWidth) {
                        i4 = (sprite2.spriteWidth << 3) / 2;
                        i6 = (sprite1.spriteHeight << 3) / 2;
                    } else {
                        i4 = (sprite2.spriteHeight << 3) / 2;
                        i6 = (sprite1.spriteWidth << 3) / 2;
                    }
                    i7 = sprite2.contentHeight - i4;
                    if(i7 < sprite1.contentHeight - i6) {
                        v.removeElementAt(i3);
                        v.removeElementAt(i3);
                        v.insertElementAt(sprite1, i3);
                        v.insertElementAt(sprite2, i3);
                    }
                }
            }
        }
    }

    /**
     * The second argument becomes the vertical draw offset, the horizontal offset is reset to 0,
     * and the last two set the view size used by culling and centring.
     */
    public final void setViewport(int i1, int i2, int i3, int i4) {
        shakeX = 0;
        shakeY = i2;
        viewWidth = i3;
        viewHeight = i4;
    }

    public final int getViewWidth() {
        return viewWidth;
    }

    /**
     * Steps the sprite one move, trying up to two sideways turns around blocked quarters.
     * tryMove(dir, true) places a candidate position in pixelX and pixelY, and tryMove(dir, false)
     * runs only once that position is free.
     */
    private void moveSprite(SceneView sprite, byte direction, byte alternateDir) {
        // A direction of -1 means start with the alternate direction straight away.
        boolean altMove = direction == -1;
        while(true) {
            byte currentDir = altMove ? alternateDir : direction;
            sprite.tryMove(currentDir, true);
            int i3 = sprite.pixelX;
            int i4 = sprite.pixelY;
            int i5 = i3 / 16;
            int i6 = i4 / 16;
            boolean flag2;
            // A position is rejected if it lies within 8 pixels of the left, right or bottom edge
            // or above y = 40. Inside those limits, the quarter containing the point decides.
            // Example: (37, 50) is cell (2, 3) with offsets (5, 2), so bit 0 (top-left) of
            // flags2[3][2] decides.
            if(i3 <= (mapWidth << 4) - 8 && i3 >= 8) {
                if(i4 <= (mapHeight << 4) - 8 && i4 >= 40) {
                    byte byte0 = flags2[i6][i5];
                    int i7 = i3 % 16;
                    int i8 = i4 % 16;
                    if(i7 < 8) {
                        if(i8 < 8) {
                            flag2 = (byte0 & 0x1) != 1;
                        } else {
                            flag2 = ((byte0 >> 3) & 0x1) != 1;
                        }
                    } else if(i8 < 8) {
                        flag2 = ((byte0 >> 1) & 0x1) != 1;
                    } else {
                        flag2 = ((byte0 >> 2) & 0x1) != 1;
                    }
                } else {
                    flag2 = false;
                }
            } else {
                flag2 = false;
            }
            // On success the failure count resets. Otherwise three blocked tries in total, counted
            // across calls, end the attempt.
            if(flag2) {
                stuckCount = 0;
                sprite.tryMove(currentDir, false);
                break;
            }
            stuckCount++;
            if(stuckCount >= 3) {
                break;
            }
            // A blocked primary direction turns to lastDirection if it is perpendicular, otherwise
            // to a fixed side. A blocked sidestep reverses to the opposite side. Example: primary
            // 0 blocked with lastDirection 4 turns to 6, and if 6 is blocked too it tries 2.
            switch(currentDir) {
                case 0:
                    if(altMove) {
                        lastDirection = 4;
                        alternateDir = lastDirection;
                        altMove = true;
                    } else {
                        if(lastDirection != 2 && lastDirection != 6) {
                            lastDirection = 6;
                        }
                        alternateDir = lastDirection;
                        altMove = true;
                    }
                    break;
                case 2:
                    if(altMove) {
                        lastDirection = 6;
                        alternateDir = lastDirection;
                        altMove = true;
                    } else {
                        if(lastDirection != 0 && lastDirection != 4) {
                            lastDirection = 0;
                        }
                        alternateDir = lastDirection;
                        altMove = true;
                    }
                    break;
                case 4:
                    if(altMove) {
                        lastDirection = 0;
                        alternateDir = lastDirection;
                        altMove = true;
                    } else {
                        if(lastDirection != 2 && lastDirection != 6) {
                            lastDirection = 2;
                        }
                        alternateDir = lastDirection;
                        altMove = true;
                    }
                    break;
                case 6:
                    if(altMove) {
                        lastDirection = 2;
                        alternateDir = lastDirection;
                        altMove = true;
                    } else {
                        if(lastDirection != 0 && lastDirection != 4) {
                            lastDirection = 4;
                        }
                        alternateDir = lastDirection;
                        altMove = true;
                    }
                    break;
                // Only the directions 0, 2, 4 and 6 have turns; any other value stops after the
                // first blocked try.
                default:
                    return;
            }
        }
    }

    public final void follow(BaseItem target) {
        this.target = target;
        // follow(null) (the menu keys fstm/senm) only stops following; the view stays where it is
        if (target == null) return;
        centerOn(this.target.contentWidth, this.target.contentHeight);
    }

    /**
     * Passing null halts movement and contact handling in execute but keeps the selected sprite. A
     * non-null sprite becomes the active one, is marked focused, and clears the halt.
     */
    public final void setActive(SceneView sprite) {
        if(sprite == null) {
            halted = true;
        } else {
            halted = false;
            selected = sprite;
            if(selected != null) {
                selected.focused = true;
            }
        }
    }

    /**
     * Centres the view on a map-pixel point, clamped to the map. Example: view width 240 and map
     * width 480 pixels: x = 100 gives 0, x = 400 gives 240, x = 200 gives 80.
     */
    public final void centerOn(int i1, int i2) {
        // If the map fits inside the view, the scroll becomes negative and centres it. Example:
        // 160 pixels of map in a 240-pixel view gives -(80 >> 1) = -40.
        if(mapWidth << 4 <= viewWidth) {
            scrollX = -(viewWidth - (mapWidth << 4) >> 1);
        } else if(i1 < viewWidth >> 1) {
            scrollX = 0;
        } else if(i1 > (mapWidth << 4) - (viewWidth >> 1)) {
            scrollX = (mapWidth << 4) - viewWidth;
        } else {
            scrollX = i1 - (viewWidth >> 1);
        }
        if(mapHeight << 4 <= viewHeight) {
            scrollY = -(viewHeight - (mapHeight << 4) >> 1);
            return;
        }
        if(i2 < viewHeight >> 1) {
            scrollY = 0;
        } else if(i2 > (mapHeight << 4) - (viewHeight >> 1)) {
            scrollY = (mapHeight << 4) - viewHeight;
        } else {
            scrollY = i2 - (viewHeight >> 1);
        }
    }

    /**
     * Each tick runs camera follow, overlay animation, active-sprite movement and contacts,
     * culling and sorting, then entity and marker ticks. Any exception is logged and the method
     * returns false in every case.
     */
    public final boolean execute(int i) {
        try {
            if(target != null) {
                centerOn(target.contentWidth, target.contentHeight);
            }
            if(overlay != null) {
                overlay.update();
            }

            int i4;
            boolean flag;
            // Movement and contacts run only while a sprite is selected and not halted.
            if(selected != null && !halted) {
                final SceneView selected = this.selected;
                // A pending direction is a step from direct input, and any walk cursor is dropped.
                // The cursor is also cleared once the queued path is empty.
                if (selected.pendingIndex!= -1) {
                    cursorPos = null;
                    moveSprite(selected, selected.pendingIndex, (byte) -1);
                } else if (selected.path == null || selected.path.size() == 0) {
                    cursorPos = null;
                }
                if (sprites != null) {
                    for (int i2 = 0, l = sprites.size(); i2 < l; i2++) {
                        if (sprites.elementAt(i2) instanceof ResourceRef) {
                            ResourceRef entity = (ResourceRef) sprites.elementAt(i2);
                            // The sprite counts as entering a tile when getX/getY differ from
                            // tileX/tileY. Only then can a marker whose column and row match fire,
                            // so standing on a marker does not trigger it again.
                            flag = this.selected.getX() == this.selected.tileX
                                    && this.selected.getY() == this.selected.tileY;
                            if (!flag && entity.type == this.selected.getX() && entity.version == this.selected.getY()) {
                                this.selected.stopMoving();
                                cursorPos = null;
                                // Markers named "jb" are removed from both lists when reached, so
                                // they fire only once.
                                if (entity.name.equals("jb")) {
                                    sprites.removeElement(entity);
                                    markers.removeElement(entity);
                                }
                                // The active sprite's listener gets the marker, then the board
                                // halts, and the break skips the rest of the contact list for this
                                // tick.
                                this.selected.listener.onAction(0, entity);
                                setActive(null);
                                break;
                            }
                        } else {
                            SceneView sprite = (SceneView) sprites.elementAt(i2);
                            // Sprites more than a screen away on either axis are skipped, with no
                            // wandering and no contact.
                            if (Math.abs(sprite.contentWidth - this.selected.contentWidth) > viewWidth || Math.abs(sprite.contentHeight - this.selected.contentHeight) > viewHeight) {
                                continue;
                            }
                            // An idle wandering sprite has a 1 in 4 chance of resting for its idle
                            // time. Otherwise it picks one of four neighbouring cells.
                            if (sprite.wanderRange > 0 && sprite.path.size() <= 0 && sprite.animation.action == sprite.currentAction) {
                                flag = RandomUtil.nextInt(4) == 0;
                                int dx = 0, dy = 0;
                                if (flag) {
                                    sprite.setIdle((int) sprite.idleTime);
                                } else {
                                    int r = RandomUtil.nextInt(4);
                                    switch (r) {
                                        case 0:
                                            dy += 1;
                                            break;
                                        case 1:
                                            dy -= 1;
                                            break;
                                        case 2:
                                            dx -= 1;
                                            break;
                                        case 3:
                                            dx += 1;
                                            break;
                                    }
                                    // A free neighbour within wanderRange of home on both axes
                                    // becomes a walk target at the cell centre (cell × 16 + 8).
                                    // Example: cell (3, 5) gives (56, 88). A blocked neighbour
                                    // sends the sprite back to its home cell instead.
                                    if (isWalkable(new int[]{sprite.tileX + dx, sprite.tileY + dy}) == "true") {
                                        if (Math.abs(sprite.tileX + dx - sprite.homeX) <= sprite.wanderRange) {
                                            if (Math.abs(sprite.tileY + dy - sprite.homeY) <= sprite.wanderRange) {
                                                sprite.walkTo(new int[]{(sprite.tileX + dx << 4) + 8, (sprite.tileY + dy << 4) + 8});
                                            }
                                        }
                                    } else {
                                        sprite.walkTo(new int[]{(sprite.homeX << 4) + 8, (sprite.homeY << 4) + 8});
                                    }
                                }
                            }

                            // When the active sprite's current tile equals another sprite's tile,
                            // both stop and the board halts. That sprite's listener is then called
                            // with no argument.
                            if (sprite.tileX == this.selected.getX() && sprite.tileY == this.selected.getY()) {
                                sprite.stopMoving();
                                this.selected.stopMoving();
                                // back onto the tile it came from (tileX/Y: last tick), so standing
                                // still after the contact does not touch the sprite again
                                this.selected.setPixelPosition((this.selected.tileX << 4) + 8, (this.selected.tileY << 4) + 8);
                                cursorPos = null;
                                setActive(null);
                                sprite.listener.onAction(0, null);
                                break;
                            }
                        }
                    }
                }
            }
            // Tiles are kept if their extent box overlaps the view. Every other entity is kept
            // only if its point (contentWidth, contentHeight) lies strictly inside the view.
            Vector visible = new Vector();
            int viewLeft = this.scrollX;
            int viewRight = this.scrollX + this.viewWidth;
            int viewTop = this.scrollY;
            int viewBottom = this.scrollY + this.viewHeight;
            for (int index = 0; index < entities.size(); index++) {
                BaseItem entity = (BaseItem) entities.elementAt(index);
                if (entity instanceof Tile) {
                    flag = entity.contentWidth - entity.extentLeft < viewRight;
                    if (flag && entity.contentWidth + entity.extentRight > viewLeft) {
                        if (entity.contentHeight + entity.extentBottom > viewTop) {
                            if (entity.contentHeight - entity.extentTop < viewBottom) {
                                visible.addElement(entity);
                            }
                        }
                    }
                } else if (entity.contentWidth < viewRight && entity.contentWidth > viewLeft && entity.contentHeight > viewTop
                        && entity.contentHeight < viewBottom) {
                    visible.addElement(entity);
                }
            }
            visibleEntities = visible;
            sortSprites(visibleEntities);
            // Tiles are drawn but never ticked here. The count is read once, before the loop.
            int n = entities.size();
            for (i4 = 0; i4 < n; i4++) {
                if (!(entities.elementAt(i4) instanceof Tile)) {
                    ((BaseItem) entities.elementAt(i4)).tick();
                }
            }
            // Marker animations advance even when the marker is off screen.
            for (i4 = 0; i4 < markers.size(); i4++) {
                ResourceRef resourceref = (ResourceRef) markers.elementAt(i4);
                if (resourceref.animation != null) {
                    resourceref.animation.update();
                }
            }
        } catch (Exception e) {
            DebugConsole.logInfo("DBoard.run", e);
        }

        return false;
    }

    /**
     * Asks the layer view to redraw its pattern.
     */
    public final void reset() {
        
        layers.drawPattern();
    }

    public final void onRemoved(int i) {
    }

    /**
     * Releases the layers and destroys every entity except the selected sprite and those reachable
     * from it through its next chain. It then detaches the path finder, cancels the scheduled
     * task, runs the debug command and clears the static board.
     */
    public final void dispose() {
        flags2 = null;
        layers.release();
        layers = null;
        // For each other entity, the walk follows selected.next until it finds that entity, which
        // spares it, or reaches null, which destroys it.
        for(int i1 = 0; i1 < entities.size(); i1++) {
            BaseItem entity = (BaseItem)entities.elementAt(i1);
            if(entity != selected) {
                SceneView entity1 = selected;
                do {
                    entity1 = entity1 == null ? null : entity1.next;
                    if(entity1 == null) {
                        entity.destroy();
                        break;
                    }
                } while(entity != entity1);
            }
        }
        
        sceneManager.setMap(null);
        TaskScheduler.animationRunner.cancel(instance);
        
        DebugConsole.getInstance().runCommand("\u906e\u6321\u663e\u793a");
        instance = null;
    }

    /**
     * Takes {column, row}. The result is "true" only for an in-range cell whose flag byte is zero,
     * so all four quarters must be clear; otherwise it returns "false".
     */
    private String isWalkable(int index[]) {
        String s = "false";
        if(index[0] >= 0 && index[1] >= 0 && index[0] <= flags2[0].length - 1 && index[1] <= flags2.length - 1) {
            if(flags2[index[1]][index[0]] == 0) {
                s = "true";
            }
        }
        return s;
    }

    /**
     * Case -1 toggles the collision overlay when the parameter's text is the registered debug
     * command name. Case 0 answers a walkability query with an int[] {column, row}.
     */
    public final Object onAction(int action, Object param) {
        switch(action) {
            case -1:
                if("\u906e\u6321\u663e\u793a".equals(param.toString())) {
                    if(debugView) {
                        debugView = false;
                    } else {
                        debugView = true;
                    }
                    return "true";
                }
                return "false";
            case 0:
                return isWalkable((int[])param);
        }
        return null;
    }

    public final void setListener(Animation animation) {
        overlay = animation;
    }

    /**
     * Converts a tile to the screen coordinates of its centre, which moveTo converts back.
     * Example: tile (4, 2) with scroll (10, 0) gives (62, 40), then (72 / 16, 40 / 16) = (4, 2).
     */
    public final void moveToTile(int x, int y) {
        moveTo((x << 4) + 8 - scrollX, (y << 4) + 8 - scrollY);
    }

    /**
     * Takes screen coordinates. A null path from the path finder leaves the sprite as it is.
     */
    private void moveTo(int x, int y) {
        int path[][] = sceneManager.findPath(selected.tileX, selected.tileY, (x + scrollX) / 16, (y + scrollY) / 16);
        if(path != null) {
            selected.stopMoving();
            if(overlay != null) {
                // The cursor is stored in map pixels and only when an overlay animation exists to
                // draw it.
                cursorPos = new int[] {
                    x + scrollX, y + scrollY
                };
            }
            // Path cells are turned into pixel centres and passed to walkTo from the last entry
            // down to the first.
            for(int i = path.length; --i >= 0;) {
                path[i][0] = (path[i][0] << 4) + 8;
                path[i][1] = (path[i][1] << 4) + 8;
                selected.walkTo(path[i]);
            }
        }
    }

    /**
     * Snaps a screen tap to a nearby marker or sprite before walking there; otherwise it walks to
     * the tapped point. The first match in contact-list order wins.
     */
    public final void scrollToPixel(int x, int y) {
        int px = x + scrollX;
        int py = y + scrollY;
        for(int i = 0, l = sprites.size(); i < l; i++) {
            if(sprites.elementAt(i) instanceof ResourceRef) {
                ResourceRef entity = (ResourceRef)sprites.elementAt(i);
                // A marker catches taps within 20 pixels left or right of column × 16, and from 40
                // above to 10 below row × 16. Example: column 5, row 3 accepts x in (60, 100) and
                // y in (8, 58).
                if(px > (entity.type << 4) - 20 && px < (entity.type << 4) + 20 && py > (entity.version << 4) - 40 && py < (entity.version << 4) + 10) {
                    x = 0 - scrollX + (entity.type << 4);
                    y = 0 - scrollY + (entity.version << 4);
                    break;
                }
                continue;
            }
            SceneView sprite = (SceneView)sprites.elementAt(i);
            // For sprites, the animation template's boundsX, boundsY, originX and originY are used
            // as the left, right, top and bottom offsets around the sprite's point.
            if(px > sprite.contentWidth + sprite.animation.template.boundsX && px < sprite.contentWidth + sprite.animation.template.boundsY && py > sprite.contentHeight + sprite.animation.template.originX && py < sprite.contentHeight + sprite.animation.template.originY) {
                x = 0 - scrollX + sprite.contentWidth;
                y = 0 - scrollY + sprite.contentHeight;
                break;
            }
        }

        moveTo(x, y);
    }

    /**
     * Draws only the map layers, with the same offset handling as paint.
     */
    public final void paintMap(Graphics g) {
        if(shakeX != 0 || shakeY != 0) {
            g.translate(shakeX, shakeY);
        }
        layers.drawView(g, scrollX, scrollY);
        if(shakeX != 0 || shakeY != 0) {
            g.translate(-shakeX, -shakeY);
        }
    }

    /**
     * Draw order: map, highlights, marker animations, sorted visible entities, marker labels,
     * collision overlay, cursor. Later items cover earlier ones.
     */
    public final void paint(Graphics g) {
        if(shakeX != 0 || shakeY != 0) {
            g.translate(shakeX, shakeY);
        }
        layers.drawView(g, scrollX, scrollY);
        if(highlights != null && highlightImage != null) {
            for(int i = 0; i < highlights.length; i++) {
                // Anchor 20 is Graphics TOP|LEFT, and each highlight is placed 5 pixels into its
                // cell.
                g.drawImage(highlightImage, 0 - scrollX + (highlights[i][0] << 4) + 5, 0 - scrollY + (highlights[i][1] << 4) + 5, 20);
            }

        }
        for(int i = 0, l = markers.size(); i < l; i++) {
            ResourceRef entity = (ResourceRef)markers.elementAt(i);
            // A marker is drawn only if its 16-pixel cell overlaps the view.
            if(16 * (entity.type + 1) > scrollX && 16 * entity.type < viewWidth + scrollX && 16 * (entity.version + 1) > scrollY && 16 * entity.version < viewHeight + scrollY) {
                int x = scrollX;
                int y = scrollY;
                Graphics g1 = g;
                int k = 0 - x + 16 * entity.type + 8;
                int l1 = 0 - y + 16 * entity.version + 8;
                if(entity.animation != null) {
                    entity.animation.drawAt(g1, k, l1);
                }
            }
        }

        for(int i = 0, l = visibleEntities.size(); i < l; i++) {
            ((BaseItem)visibleEntities.elementAt(i)).render(g, scrollX, scrollY);
        }

        for(int i = 0, l = markers.size(); i < l; i++) {
            ResourceRef entity1 = (ResourceRef)markers.elementAt(i);
            if(16 * (entity1.type + 1) > scrollX && 16 * entity1.type < viewWidth + scrollX && 16 * (entity1.version + 1) > scrollY && 16 * entity1.version < viewHeight + scrollY) {
                int x = scrollX;
                int y = scrollY;
                Graphics g1 = g;
                if(entity1.target != null) {
                    int l1 = 0 - x + 16 * entity1.type + 8;
                    int i2 = 0 - y + 16 * entity1.version + 8;
                    g1.setColor(0);
                    g1.drawString(entity1.target, l1 + 1, i2 - 8, 33);
                    g1.drawString(entity1.target, l1 - 1, i2 - 8, 33);
                    g1.drawString(entity1.target, l1, (i2 - 8) + 1, 33);
                    g1.drawString(entity1.target, l1, (i2 - 8) - 1, 33);
                    g1.setColor(0xffc000);
                    g1.drawString(entity1.target, l1, i2 - 8, 33);
                }
                if(entity1.extra != null) {
                    int i2 = 0 - x + 16 * entity1.type + 8;
                    int j2 = 0 - y + 16 * entity1.version + 8;
                    g1.setColor(0);
                    // Anchor 17 (TOP|HCENTER) puts the extra text just below that same line, under
                    // the name.
                    g1.drawString(entity1.extra, i2 + 1, j2 - 8, 17);
                    g1.drawString(entity1.extra, i2 - 1, j2 - 8, 17);
                    g1.drawString(entity1.extra, i2, (j2 - 8) + 1, 17);
                    g1.drawString(entity1.extra, i2, (j2 - 8) - 1, 17);
                    g1.setColor(0xffc000);
                    g1.drawString(entity1.extra, i2, j2 - 8, 17);
                }
            }
        }

        if(debugView) {
            g.setColor(0);
            for(int i = 0; i < flags2.length; i++) {
                for(int j = 0; j < flags2[i].length; j++) {
                    int i1 = 0 - scrollX + (j << 4) + 8;
                    int j1 = 0 - scrollY + (i << 4) + 8;
                    // Each set flag bit fills its 8x8 quarter in black, using the same
                    // bit-to-quarter mapping as moveSprite.
                    if((flags2[i][j] & 0x1) == 1) {
                        g.fillRect(i1 - 8, j1 - 8, 8, 8);
                    }
                    if(((flags2[i][j] >> 1) & 0x1) == 1) {
                        g.fillRect(i1, j1 - 8, 8, 8);
                    }
                    if(((flags2[i][j] >> 2) & 0x1) == 1) {
                        g.fillRect(i1, j1, 8, 8);
                    }
                    if(((flags2[i][j] >> 3) & 0x1) == 1) {
                        g.fillRect(i1 - 8, j1, 8, 8);
                    }
                }

            }

        }
        // The cursor appears only while cursorPos is set and an overlay exists.
        if(cursorPos != null && overlay != null) {
            overlay.drawAt(g, 0 - scrollX + cursorPos[0], 0 - scrollY + cursorPos[1]);
        }
        if(shakeX != 0 || shakeY != 0) {
            g.translate(-shakeX, -shakeY);
        }
    }

    public final boolean containsSprite(SceneView sprite) {
        return entities.contains(sprite);
    }

    public final void highlightByName(String s) {
        for(int i = 0; i < markers.size(); i++) {
            ResourceRef entity = (ResourceRef)markers.elementAt(i);
            if(entity.target != null && entity.target.equals(s)) {
                // Each matching marker replaces the previous path, so the last match in the marker
                // list is the one shown.
                highlights = sceneManager.findPath(selected.tileX, selected.tileY, entity.type, entity.version);
            }
        }
    }

    public final void highlightTile(int i, int j) {
        highlights = sceneManager.findPath(selected.tileX, selected.tileY, i, j);
    }

    public final void clearHighlight() {
        highlights = null;
    }

    public final void setHighlightImage(Image image) {
        highlightImage = image;
    }

    public final boolean isHalted() {
        return halted;
    }

    static {
        debugView = false;
    }

    /**
     * Only true has an effect, asking the layer view to create its buffer.
     */
    public final void setSoundEnabled(boolean flag) {
        if(flag) {
            layers.createBuffer();
        }
    }
}
