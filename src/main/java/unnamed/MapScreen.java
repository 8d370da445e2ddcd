/*
 * Runs one of two map screens, chosen when the instance is built. The main instance (getInstance)
 * loads the current map from a stream, keeps tables of players, NPCs, pets, gather objects,
 * scripts and pet templates keyed by Integer ids, turns key and pointer input into leader
 * movement, and paints the board, minimap, status HUD and a scrolling map caption. The node-view
 * instance (getMapInstance) shows linked map nodes: initMapData, allocateLinks, loadMapAt and
 * setLinkPoint fill it, the camera field must be set, and selectMap must run before it is painted
 * or navigated. Both modes do their timed work in execute(id), called for the task ids scheduled
 * on TaskScheduler.main.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Receives input through handleAction and handlePointer, and timed callbacks through execute; the
 * isMain flag decides which of the two screen behaviours every one of these methods follows.
 */
public final class MapScreen implements ActionHandler2, Task {
    /**
     * Main-mode singleton. getInstance creates it on first use and dispose sets it back to null.
     */
    public static MapScreen instance;
    /**
     * Node-view singleton. getMapInstance creates it on first use and releaseImages sets it back
     * to null.
     */
    public static MapScreen mapInstance;

    /**
     * Node-view map modules, filled slot by slot through loadMapAt. Index i also indexes mapIcons
     * and mapRects, so all three arrays must stay in the same order.
     */
    private DataModule[] maps;
    /**
     * Module parsed by loadMap. Its name goes into the caption and its id is sent in task 2.
     */
    private DataModule mapData;
    /**
     * Board of the node view. It must be assigned before initMapData, which reads its mapWidth and
     * mapHeight, and before selectMap and paint, which use its scroll fields.
     */
    public GameBoard camera;
    private ModelImage minimap;
    /**
     * Other players, keyed by new Integer(getLevel()); lookups use that same value as the player
     * id. Values are cast to PlayerScreen wherever they are read.
     */
    public Hashtable players;
    private Hashtable objects;
    private Hashtable npcs;
    private Hashtable pets;
    private Hashtable templates;
    private Hashtable scripts;
    /**
     * Pet id to the number of task-0 runs left before addPet puts the sleeping pet back on the
     * board.
     */
    private Hashtable cooldowns;
    private boolean isMain = true;
    public static boolean showTopBadge = false;
    public static boolean showBottomBadge = false;
    /**
     * Id of the highlighted node. Keys, taps and selectMap change it, and paint centres the camera
     * on it.
     */
    private int selectedMapId;
    /**
     * Node id given to selectMap. The player's avatar is drawn on this node when the player's
     * "cmpid" equals it.
     */
    private int targetId;
    /**
     * Built by selectMap: per node {centre x, centre y, width, height} in board pixels. Width and
     * height are fixed at 25.
     */
    private int[][] mapRects;
    /**
     * Rows of {from map id, to map id}. paint draws one line per row between the two nodes'
     * rectangles.
     */
    private int[][] links;
    private Image[] mapIcons;
    private Image selectionRing;
    private Image nodeBackground;
    private Image closedIcon;
    public static byte phase = 0;
    /**
     * Strip that paint repeats in 30-pixel steps along the top of the node view.
     */
    private Bytes tileBackground;
    /**
     * Board size in pixels, that is tile count times 16 via << 4. Half of it shifts every node
     * position in selectMap and toScreenPos.
     */
    private int tileWidth;
    private int tileHeight;
    /**
     * Switches between 0 and pulseStep on each run of task 101. It makes the selection ring
     * corners and the avatar bob.
     */
    private int pulseOffset;
    private int pulseStep = 2;
    private int screenWidth, screenHeight;
    /**
     * Anchor for the minimap image. The constructor sets it to the screen width and the top of the
     * screen.
     */
    private int panelX, panelY;
    private int panelWidth;
    private String caption;
    private ImageFontText font;
    /**
     * Shared counter. Any key or pointer input resets it, and task 0 raises it until the pet's
     * idle action is triggered at 200.
     */
    private static int idleTicks = 0;
    private boolean pendingRefresh = false;

    public static boolean showPanel = true;
    public static boolean showMinimap = true;
    /**
     * Current layer mode, 0 to 3, used by applyLayerMode. cycleLayerMode wraps it from 3 back to
     * 0.
     */
    public static int stageIndex = 0;
    /**
     * Current display mode, 0 to 3, used by applyDisplayMode. cycleDisplayMode wraps it from 3
     * back to 0.
     */
    public static int levelIndex = 0;
    public static boolean showFrame = true;
    public static boolean showGrid = true;
    public static boolean showLabels = true;
    /**
     * Switches between 3 and 4 in task 1. It is also the size passed to drawBox for the player's
     * dot, so the dot pulses between those sizes.
     */
    private int arrowFrame;
    /**
     * Class-wide HUD and marker images, loaded from ModelCache when the class is first
     * initialised, so every instance shares them.
     */
    private static Image questIcon = ModelCache.INSTANCE.getModel("ui_sw.cpng").getImage();
    private static Image sighIcon = ModelCache.INSTANCE.getModel("ui_sg.cpng").getImage();
    private static Image lockBadge = ModelCache.INSTANCE.getModel("equ_116.cpng").getImage();
    private static Image muRedBadge = ModelCache.INSTANCE.getModel("ui_mured.cpng").getImage();
    private static Image numberIcons = ModelCache.INSTANCE.getModel("ui_num.cpng").getImage();
    private static Image levelIcon = ModelCache.INSTANCE.getModel("ui_rlv.cpng").getImage();
    private static Image hpIcon = ModelCache.INSTANCE.getModel("ui_rhp.cpng").getImage();
    private static Image mpIcon = ModelCache.INSTANCE.getModel("ui_rmp.cpng").getImage();
    private static Image expIcon = ModelCache.INSTANCE.getModel("ui_rexp.cpng").getImage();
    private static Image hpGaugeIcon = ModelCache.INSTANCE.getModel("ui_rhpg.cpng").getImage();
    private static Image mpGaugeIcon = ModelCache.INSTANCE.getModel("ui_rmpg.cpng").getImage();
    private static Image expGaugeIcon = ModelCache.INSTANCE.getModel("ui_rexpg.cpng").getImage();
    private static Image petLevelIcon = ModelCache.INSTANCE.getModel("ui_plv.cpng").getImage();
    private static Image petHpIcon = ModelCache.INSTANCE.getModel("ui_php.cpng").getImage();
    private static Image petMpIcon = ModelCache.INSTANCE.getModel("ui_pmp.cpng").getImage();
    private static Image petExpIcon = ModelCache.INSTANCE.getModel("ui_pexp.cpng").getImage();
    private static Image panelFrame = ModelCache.INSTANCE.getModel("ui_tbd.cpng").getImage();
    private static Animation emoteAnim = (Animation) ModelCache.INSTANCE.getModel("biaoqing.anmt");
    private static Image cachedImageA = null;
    private static Image cachedImageB = null;
    private static Image cachedImageC = null;
    private static Image cachedImageD = null;
    /**
     * Set by task 25 and cleared by task 225 once the caption has scrolled out of its clip area on
     * the left.
     */
    private boolean captionVisible = false;
    private int captionX;
    private int captionY;
    /**
     * Cap on known plus requested players in syncPlayers. It starts at -1 and is set to 50 on the
     * first call.
     */
    private static int maxFriends = -1;
    /**
     * Number of task-2 runs since openAlert. The alert closes once it passes 100.
     */
    private int ticks = 0;
    private SliderItem alertMenu = null;
    private PageView alert = null;
    /**
     * Lines task 99 picks from at random for the speech bubble. Nothing is shown while this is
     * null.
     */
    public static Object[] chatLines;
    /**
     * Text of the speech bubble drawn over the player's pet. It is null when no bubble is showing.
     */
    private String floatingText;
    public static DataProvider dataset;
    /**
     * One bubble animation shared by every drawBubble call and advanced once per call.
     */
    private static Animation bubbleAnim = new Animation((Animation) ModelCache.INSTANCE.getModel("qipao.anmt"), false);

    /**
     * Lazily creates the main-mode screen. No map is loaded here; loadMap must follow before paint
     * or execute can run.
     */
    public static MapScreen getInstance()
    {
        if (instance == null)
        {
            instance = new MapScreen(true);
        }
        return instance;
    }

    /**
     * Lazily creates the node-view screen. On first creation it loads the "mmap.pack" package with
     * ModelCache.packMode raised only around that call.
     */
    public static MapScreen getMapInstance()
    {
        if (mapInstance == null)
        {
            mapInstance = new MapScreen(false);
            ModelCache.packMode = true;
            ModelCache.INSTANCE.getPackage("mmap.pack");
            ModelCache.packMode = false;
        }
        return mapInstance;
    }

    /**
     * Only screen size, the minimap anchor and the digit font are set up here. The data tables
     * stay null until loadMap or initMapData.
     */
    private MapScreen(boolean main) {
        int top = 0;
        this.screenWidth = ((Canvas) Game.getInstance()).getWidth();
        this.screenHeight = ((Canvas) Game.getInstance()).getHeight();
        this.panelX = this.screenWidth;
        this.panelY = top;
        // The font draws digits from the "ui_num7.cpng" image, using "1234567890" as the character
        // order.
        if (this.font == null) {
            this.font = new ImageFontText();
            this.font.setAttribute(4, "ui_num7.cpng");
            this.font.setAttribute(56, "1234567890");
        }

        this.isMain = main;
    }

    /**
     * Parses the "map" module. In main mode, GameBoard.instance is replaced by the module's "scne"
     * board before the loop below walks its markers, so the loop always works on the newly loaded
     * board. Player records can survive a reload; every other table is rebuilt empty.
     */
    public final void loadMap(DataInputStream stream) {
        Animation portalAnim = (Animation) ModelCache.INSTANCE.getModel("chuansong.anmt");
        Animation portalAnim2 = (Animation) ModelCache.INSTANCE.getModel("chuansong2.anmt");
        this.mapData = DataModule.createModule(stream, "map", null);
        if (this.isMain) {
            GameBoard.instance = (GameBoard) this.mapData.getObject("scne");
        }

        // Markers named "cj" or "cj1" each get their own Animation built from one of the two
        // portal templates. Other markers keep whatever animation they had.
        for (int i = 0; i < GameBoard.instance.markers.size(); ++i) {
            ResourceRef marker = (ResourceRef) GameBoard.instance.markers.elementAt(i);
            if (marker.name.equals("cj")) {
                Animation anim = new Animation(portalAnim, false);
                marker.animation = anim;
            } else if (marker.name.equals("cj1")) {
                Animation anim2 = new Animation(portalAnim2, false);
                marker.animation = anim2;
            }
        }

        // A minimap is loaded only when "mnmp" names a model. Otherwise the minimap field keeps
        // its old value, and paint and tasks 25 and 225 depend on it.
        if (this.mapData.getString("mnmp") != null && !"".equals(this.mapData.getString("mnmp"))) {
            this.minimap = (ModelImage) ModelCache.INSTANCE.getModel(this.mapData.getString("mnmp"));
        }

        this.arrowFrame = 0;
        // Schedules the repeating tasks that execute dispatches on: 1 (player dot), 9901 (position
        // report), 225 (caption and chat scroll), 25 (caption start) and 0 (pet cooldowns and
        // idle).
        TaskScheduler.main.schedule(this, 1, 3000L, 500L);
        TaskScheduler.main.schedule(this, 9901, 4000L, 4000L);
        TaskScheduler.main.schedule(this, 225, 7000L, 100L);
        TaskScheduler.main.schedule(this, 25, 5000L, 20000L);
        TaskScheduler.main.schedule(this, 0, 2000L);
        // A missing or empty players table is replaced. A non-empty one is kept, and the loop then
        // goes over the current player's roster members.
        if (this.players == null) {
            this.players = new Hashtable();
        } else if (this.players.size() <= 0) {
            this.players = new Hashtable();
        } else {
            for (int i = 0; i < PlayerScreen.current.roster.actors.size(); ++i) {
                Actor member;
                if ((member = PlayerScreen.current.roster.getActor(i)).getLevel()
                        != PlayerScreen.current.getLevel()
                        && !this.players.containsKey(new Integer(member.getLevel()))) {
                    this.players.remove(member);
                }
            }
        }

        // NPCs, objects, pets, templates, scripts and cooldowns from the previous map are dropped
        // here. Anything added for the new map must come after this call.
        this.objects = new Hashtable();
        this.npcs = new Hashtable();
        this.pets = new Hashtable();
        this.templates = new Hashtable();
        this.scripts = new Hashtable();
        this.cooldowns = new Hashtable();
    }

    /**
     * On the first call only, this creates the top strip, the board pixel size and the maps array;
     * camera must already be set. Every call replaces mapIcons with a fresh array of count slots
     * and schedules task 101 for the pulse. For example, a camera 20 tiles wide gives tileWidth 20
     * << 4 = 320.
     */
    public final void initMapData(int count) {
        if (this.maps == null) {
            this.tileBackground = Bytes.create(30, ChatPanel.font.getHeight(), -1890687507);
            this.tileWidth = this.camera.mapWidth << 4;
            this.tileHeight = this.camera.mapHeight << 4;
            this.maps = new DataModule[count];
        }

        this.selectionRing = ModelCache.INSTANCE.getModel("ui_sel.cpng").getImage();
        this.nodeBackground = ModelCache.INSTANCE.getModel("ui_gqbd.cpng").getImage();
        this.closedIcon = ModelCache.INSTANCE.getModel("mic_24.cpng").getImage();
        this.mapIcons = new Image[count];
        TaskScheduler.main.schedule(this, 101, 0L, 200L);
    }

    /**
     * Only the first call allocates. Later calls keep the old rows even when count differs.
     */
    public final void allocateLinks(int count) {
        if (this.links == null) {
            this.links = new int[count][2];
        }

    }

    /**
     * Ignored until initMapData has created maps. The node's icon is the model named by its "mico"
     * string.
     */
    public final void loadMapAt(DataInputStream stream, int index) {
        if (this.maps != null) {
            this.maps[index] = DataModule.createModule(stream, "mmap", null);
            this.mapIcons[index] = ModelCache.INSTANCE.getModel(this.maps[index].getString("mico")).getImage();
        }

    }

    /**
     * Ignored until allocateLinks has run. An index outside the allocated count throws.
     */
    public final void setLinkPoint(int index, int fromId, int toId) {
        if (this.links != null) {
            this.links[index][0] = fromId;
            this.links[index][1] = toId;
        }

    }

    /**
     * In main mode, every input resets idleTicks and notifies the player, but only the party
     * leader can walk. Event 10 starts a step and event 11 stops one. In node-view mode, input
     * goes to handleNavigation, and the result is false whatever happens there.
     */
    public final boolean handleAction(byte event, int param, int key) {
        if (this.isMain) {
            idleTicks = 0;
            PlayerScreen.current.onInput();
            if (PlayerScreen.current.isLeader()) {
                // A halted board is re-activated on the leader's sprite before following it, so
                // walking restarts scrolling after a menu has stopped it.
                if (event == 10) {
                    if (GameBoard.instance.isHalted()) {
                        GameBoard.instance.setActive(PlayerScreen.current.getSprite());
                    }
                    // Walking makes the camera follow the leader again; the menu keys (fstm, senm)
                    // stop it.
                    GameBoard.instance.follow(PlayerScreen.current.getSprite());

                    // A new step starts only when the sprite has no queued steps, so a key press
                    // never cuts into a path already under way. Each pair of key codes maps to one
                    // move direction: 0, 4, 2 or 6.
                    if (PlayerScreen.current.getSprite().steps.size() <= 0) {
                        switch (key) {
                            case 1:
                            case 2048:
                                PlayerScreen.current.getSprite().move((byte) 0);
                                break;
                            case 2:
                            case 131072:
                                PlayerScreen.current.getSprite().move((byte) 4);
                                break;
                            case 4:
                            case 8192:
                                PlayerScreen.current.getSprite().move((byte) 2);
                                break;
                            case 8:
                            case 32768:
                                PlayerScreen.current.getSprite().move((byte) 6);
                        }
                    }
                } else if (event == 11) {
                    // Stops the sprite on release of any direction key, but only when no steps are
                    // queued. A path set elsewhere keeps running after the key comes up.
                    switch (key) {
                        case 1:
                        case 2:
                        case 4:
                        case 8:
                        case 2048:
                        case 8192:
                        case 32768:
                        case 131072:
                            if (GameBoard.instance != null
                                    && PlayerScreen.current.getSprite().steps.size() == 0) {
                                PlayerScreen.current.getSprite().stopMoving();
                            }
                    }
                }
            }
            // The arrows walk, so the map uses them: the document's focus stays on the map, and the
            // key release reaches it too.
            if (key == 1 || key == 2 || key == 4 || key == 8) {
                return true;
            }

            if (event == 10) {
                switch (key) {
                    case 16:
                    case 16384:
                        // Builds an option list of nearby players. A player is listed only if both
                        // tile distances from the current player are under 4. For example, from
                        // (10,10) a player at (13,7) is listed, but one at (14,10) is not.
                        DataProvider menu = new DataProvider();
                        Enumeration elements = this.players.elements();
                        boolean found = false;

                        while (elements.hasMoreElements()) {
                            DataProvider option = new DataProvider();
                            Actor player;
                            if (Math.abs(
                                            (player = (PlayerScreen) elements.nextElement())
                                                    .getSprite()
                                                    .tileX
                                                    - PlayerScreen.current.getSprite().tileX)
                                            < 4
                                    && Math.abs(player.getSprite().tileY - PlayerScreen.current.getSprite().tileY)
                                    < 4) {
                                option.setValue("name", player.getName());
                                // The "action" value packs the player's id, name and grade into
                                // the "!Crmrl(...)" form that the option list runs when the entry
                                // is chosen.
                                option.setValue(
                                        "action",
                                        "!Crmrl("
                                                + player.getLevel()
                                                + ","
                                                + player.getName()
                                                + ","
                                                + player.getIntAttr("grade")
                                                + ")");
                                menu.bindCell("opts", option);
                                found = true;
                            }
                        }

                        // Before the menu opens, movement is stopped and the board is deactivated,
                        // so the leader does not keep walking behind the list.
                        if (found) {
                            PlayerScreen.current.getSprite().stopMoving();
                            GameBoard.instance.setActive(null);
                            MainMIDlet.loadResult("optn", menu, true);
                        } else {
                            MainMIDlet.buildFirmDialog(Game.getString("NO_PLAYER"));
                        }

                        return true;
                }
            }
        } else {
            this.handleNavigation(event, key);
        }

        return false;
    }

    /**
     * Keys 16 and 32 open the details and tasks menu for the highlighted node. Direction keys 1,
     * 2, 4 and 8 select the nearest node lying strictly above, below, left or right of it, by the
     * "mapy" or "mapx" value. The key is consumed in every case.
     */
    private boolean handleNavigation(byte event, int key) {
        if (event == 10) {
            switch (key) {
                case 16:
                case 32:
                    DataProvider menu = new DataProvider();
                    menu.bindCell(
                            "opts",
                            MainMIDlet.buildNamedItem(
                                    "\u8be6\u7ec6\u4fe1\u606f",
                                    "mmsg"));
                    menu.bindCell(
                            "opts",
                            MainMIDlet.buildNamedItem(
                                    "\u53ef\u63a5\u4efb\u52a1",
                                    "mtsk"));
                    MainMIDlet.loadResult("optn", menu, true);
                default:
            }
        }

        // current is looked up by selectedMapId, so selectMap, or an earlier selection, must have
        // set an id that exists in maps.
        DataModule current = this.getMapById(this.selectedMapId);
        DataModule best = null;
        if (event == 10) {
            // Scans every node for the pressed direction. The first match becomes best, and later
            // matches replace it only when nearerMap finds them strictly closer. For example, from
            // (100,100) with key 1, nodes at (90,50) with distance 60 and (160,80) with distance
            // 80 lead to (90,50).
            for (int i = 0; i < this.maps.length; ++i) {
                switch (key) {
                    case 1:
                        if (this.maps[i].getInt("mapy") < current.getInt("mapy")) {
                            if (best == null) {
                                best = this.maps[i];
                            } else {
                                DataModule nearer = nearerMap(best, current, this.maps[i]);
                                if (nearer != null) {
                                    best = nearer;
                                }
                            }
                        }
                        break;
                    case 2:
                        if (this.maps[i].getInt("mapy") > current.getInt("mapy")) {
                            if (best == null) {
                                best = this.maps[i];
                            } else {
                                DataModule nearer = nearerMap(best, current, this.maps[i]);
                                if (nearer != null) {
                                    best = nearer;
                                }
                            }
                        }
                        break;
                    case 4:
                        if (this.maps[i].getInt("mapx") < current.getInt("mapx")) {
                            if (best == null) {
                                best = this.maps[i];
                            } else {
                                DataModule nearer = nearerMap(best, current, this.maps[i]);
                                if (nearer != null) {
                                    best = nearer;
                                }
                            }
                        }
                        break;
                    case 8:
                        if (this.maps[i].getInt("mapx") > current.getInt("mapx")) {
                            if (best == null) {
                                best = this.maps[i];
                            } else {
                                DataModule nearer = nearerMap(best, current, this.maps[i]);
                                if (nearer != null) {
                                    best = nearer;
                                }
                            }
                        }
                }
            }
        }

        // When no node lies in that direction, best stays null and the selection and title are
        // left unchanged.
        if (best != null) {
            this.selectedMapId = best.getId();
            setTitle(best.getName(), best.getInt("minl"), best.getInt("maxl"));
        }

        return true;
    }

    /**
     * Any open dialog takes the pointer first. In main mode, a tap or drag (events 21 and 23)
     * sends the leader to that pixel; non-leaders have their touches swallowed. In node-view mode,
     * a tap on a node selects it, and a tap on the node already selected opens its menu.
     */
    public final boolean handlePointer(byte event, int x, int y) {
        if (Game.getInstance().getDialog() != null) {
            return false;
        } else {
            if (this.isMain) {
                if (!PlayerScreen.current.isLeader()) {
                    return true;
                }

                if (event == 21 || event == 23) {
                    GameBoard.instance.setActive(PlayerScreen.current.getSprite());
                    idleTicks = 0;
                    PlayerScreen.current.onInput();
                    GameBoard.instance.scrollToPixel(x, y);
                }
            } else {
                switch (event) {
                    case 21:
                        // Hit-tests each node rectangle with strict bounds. A node whose screen
                        // position is negative is skipped, just as paint skips drawing it.
                        for (int i = 0; i < this.maps.length; ++i) {
                            int[] pos = this.toScreenPos(this.maps[i]);
                            if (isValidPosition(pos[0], pos[1])
                                    && x > pos[0]
                                    && x < pos[0] + this.mapRects[i][2]
                                    && y > pos[1]
                                    && y < pos[1] + this.mapRects[i][3]) {
                                if (this.maps[i].getId() == this.selectedMapId) {
                                    DataProvider menu;
                                    (menu = new DataProvider())
                                            .bindCell(
                                                    "opts",
                                                    MainMIDlet.buildNamedItem("\u8be6\u7ec6\u4fe1\u606f", "mmsg"));
                                    menu.bindCell(
                                            "opts",
                                            MainMIDlet.buildNamedItem(
                                                    "\u53ef\u63a5\u4efb\u52a1",
                                                    "mtsk"));
                                    MainMIDlet.loadResult("optn", menu, true);
                                } else {
                                    this.selectedMapId = this.maps[i].getId();
                                    setTitle(
                                            this.maps[i].getName(),
                                            this.maps[i].getInt("minl"),
                                            this.maps[i].getInt("maxl"));
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            return false;
        }
    }

    public static GameBoard getBoard() {
        return GameBoard.instance;
    }

    /**
     * Main mode draws, in this order: the board, the pet's speech bubble, spell effects, the
     * minimap, the HUD, the caption, the corner badges and the chat scrolls, so later items appear
     * on top. Node-view mode draws the link lines, the nodes, the avatar and the top strip.
     */
    public final void paint(Graphics g) {
        if (this.isMain) {
            if (GameBoard.instance != null) {
                GameBoard.instance.paint(g);
                // The bubble is drawn only for a solo player with a pet: a roster of at most one
                // actor.
                if (this.floatingText != null
                        && PlayerScreen.current.getParty() != null
                        && PlayerScreen.current.roster.actors.size() <= 1) {
                    int bubbleX =
                            PlayerScreen.current.getParty().getSprite().pixelX
                                    - GameBoard.instance.scrollX;
                    int bubbleY =
                            PlayerScreen.current.getParty().getSprite().pixelY
                                    - GameBoard.instance.scrollY
                                    + PlayerScreen.current.getParty().getSprite().animation.template.originX;
                    drawBubble(g, this.floatingText, bubbleX, bubbleY);
                }
            }

            // Stops here when no player exists yet, after the board has still been drawn.
            if (PlayerScreen.current == null) {
                return;
            }

            // Each spell effect is advanced once per paint and drawn at the sprite's screen
            // position. A finished effect is set to null, so later paints skip it.
            if (PlayerScreen.current != null && PlayerScreen.current.effect != null) {
                PlayerScreen.current.effect.update();
                if (!PlayerScreen.current.effect.isFinished()) {
                    int effectX =
                            PlayerScreen.current.getSprite().pixelX
                                    - GameBoard.instance.scrollX;
                    int effectY =
                            PlayerScreen.current.getSprite().pixelY
                                    - GameBoard.instance.scrollY;
                    PlayerScreen.current.effect.drawAt(g, effectX, effectY);
                } else {
                    PlayerScreen.current.effect = null;
                }
            }

            if (PlayerScreen.current.party != null
                    && PlayerScreen.current.party.effect != null) {
                PlayerScreen.current.party.effect.update();
                if (!PlayerScreen.current.party.effect.isFinished()) {
                    int effectX =
                            PlayerScreen.current.party.getSprite().pixelX
                                    - GameBoard.instance.scrollX;
                    int effectY =
                            PlayerScreen.current.party.getSprite().pixelY
                                    - GameBoard.instance.scrollY;
                    PlayerScreen.current.party.effect.drawAt(g, effectX, effectY);
                } else {
                    PlayerScreen.current.party.effect = null;
                }
            }

            if (this.minimap != null
                    && this.minimap.getImage() != null
                    && showMinimap) {
                // Board pixels are scaled into minimap pixels by value * minimap size / board
                // size. For example, on a 40-tile board (640 pixels) with an 80-pixel-wide
                // minimap, a sprite at pixelX 320 gets a dot 40 pixels in from left.
                int width = this.minimap.getImage().getWidth();
                int height = this.minimap.getImage().getHeight();
                int mapWidth = GameBoard.instance.mapWidth << 4;
                int mapHeight = GameBoard.instance.mapHeight << 4;
                int left = GameBoard.instance.getViewWidth() - width;
                Painter.drawImage(
                        g,
                        this.minimap.getImage(),
                        0,
                        this.panelX - 1,
                        this.panelY + 1,
                        24);
                g.setColor(0);
                g.drawRect(left - 1, -1, width + 1, height + 1);
                Enumeration elements;
                if (this.npcs != null) {
                    elements = this.npcs.elements();

                    while (elements.hasMoreElements()) {
                        Actor npc = (Actor) elements.nextElement();
                        int dotX = npc.getSprite().pixelX * width / mapWidth;
                        int dotY = npc.getSprite().pixelY * height / mapHeight;
                        // NPCs whose "icon" attribute is "ques" or "sigh" show that icon, centred
                        // by Graphics anchor 3 (HCENTER|VCENTER). All others get a plain 3x3 dot.
                        if ("ques".equals(npc.getStringAttr("icon"))) {
                            g.drawImage(questIcon, left + dotX, dotY + this.panelY, 3);
                        } else if ("sigh".equals(npc.getStringAttr("icon"))) {
                            g.drawImage(sighIcon, left + dotX, dotY + this.panelY, 3);
                        } else {
                            drawMarker(
                                    g,
                                    left + dotX,
                                    dotY + this.panelY,
                                    '\uffff',
                                    0);
                        }
                    }
                }

                if (this.pets != null) {
                    elements = this.pets.elements();

                    while (elements.hasMoreElements()) {
                        Actor pet = (MonsterActor) elements.nextElement();
                        int dotX = pet.getSprite().pixelX * width / mapWidth;
                        int dotY = pet.getSprite().pixelY * height / mapHeight;
                        drawMarker(
                                g,
                                left + dotX,
                                dotY + this.panelY,
                                16724736,
                                0);
                    }
                }

                if (GameBoard.instance.markers != null) {
                    for (int i = 0;
                         i < GameBoard.instance.markers.size();
                         ++i) {
                        ResourceRef marker =
                                (ResourceRef) GameBoard.instance.markers.elementAt(i);
                        // Marker grid cells are converted to pixels with << 4 before scaling,
                        // since the minimap ratio is in pixels.
                        int boxX = left + (marker.gridX << 4) * width / mapWidth;
                        int boxY = (marker.gridY << 4) * height / mapHeight + this.panelY;
                        drawBox(g, boxX, boxY, 5, 16764159, 6684927);
                    }
                }

                // The player's box uses arrowFrame as its size, so it switches between 3 and 4
                // pixels as task 1 runs.
                drawBox(
                        g,
                        left + PlayerScreen.current.getSprite().pixelX * width / mapWidth,
                        PlayerScreen.current.getSprite().pixelY * height / mapHeight + this.panelY,
                        this.arrowFrame,
                        16776960,
                        0);
            }

            if (showPanel) {
                // A missing font or player ends the whole paint here, which also skips the
                // caption, badges and chat scrolls below.
                if (this.font == null || PlayerScreen.current == null) {
                    return;
                }

                this.drawHud(g, PlayerScreen.current, PlayerScreen.current.getParty());
            }

            // The clip is saved, narrowed to the caption band while the caption scrolls left
            // through it, then restored so the drawing that follows is not cut off.
            if (this.captionVisible && this.caption != null) {
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                g.setClip(
                        31,
                        29,
                        this.panelWidth,
                        ChatPanel.font.getHeight());
                Painter.drawOutlinedText(g, this.caption, this.captionX, this.captionY, 20, 14079, 16777215, null);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            if (showTopBadge) {
                Painter.drawImage(g, lockBadge, 0, MainMIDlet.screenWidth - 5, MainMIDlet.screenHeight - 55, 40);
            }

            if (showBottomBadge) {
                Painter.drawImage(g, muRedBadge, 0, MainMIDlet.screenWidth - 5, MainMIDlet.screenHeight - 75, 40);
            }

            // The chat scrolls are drawn last, on top of everything else in main mode.
            ChatPanel.instance.paintBottomScroll(g);
            ChatPanel.instance.paintTopScroll(g);
            ChatPanel.instance.paintSideScroll(g);
            ChatPanel.instance.paintCaption(g);
        } else {
            if (this.camera != null) {
                this.camera.paint(g);
            }

            // A link is drawn when at least one end node is at a nonnegative screen position. The
            // line joins the centres of the two rectangles, for example fromRect x 260 and width
            // 25 give 260 + 12 - scrollX.
            for (int i = 0; i < this.links.length; ++i) {
                int[] fromRect = this.getRectById(this.links[i][0]);
                int[] toRect = this.getRectById(this.links[i][1]);
                int[] fromPos =
                        this.toScreenPos(this.getMapById(this.links[i][0]));
                int[] toPos =
                        this.toScreenPos(this.getMapById(this.links[i][1]));
                if (isValidPosition(fromPos[0], fromPos[1])
                        || isValidPosition(toPos[0], toPos[1])) {
                    int x1 = fromRect[0] + (fromRect[2] >> 1) - this.camera.scrollX;
                    int x2 = toRect[0] + (toRect[2] >> 1) - this.camera.scrollX;
                    int y1 = fromRect[1] + (fromRect[3] >> 1) - this.camera.scrollY;
                    int y2 = toRect[1] + (toRect[3] >> 1) - this.camera.scrollY;
                    // the highlight lines sit on the side facing away from the slope
                    if (x1 != x2 && y1 != y2) {
                        if (x1 - x2 < 0 && y1 - y2 < 0
                                || x1 - x2 > 0 && y1 - y2 > 0) {
                            g.setColor(16771584);
                            g.drawLine(x1 + 1, y1 - 1, x2 + 1, y2 - 1);
                            g.setColor(15106341);
                            g.drawLine(x1, y1, x2, y2);
                            g.setColor(16771584);
                            g.drawLine(x1 - 1, y1 + 1, x2 - 1, y2 + 1);
                        } else {
                            g.setColor(16771584);
                            g.drawLine(x1 - 1, y1 - 1, x2 - 1, y2 - 1);
                            g.setColor(15106341);
                            g.drawLine(x1, y1, x2, y2);
                            g.setColor(16771584);
                            g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
                        }
                    } else {
                        g.setColor(16771584);
                        g.drawLine(x1 - 1, y1 - 1, x2 - 1, y2 - 1);
                        g.setColor(15106341);
                        g.drawLine(x1, y1, x2, y2);
                        g.setColor(16771584);
                        g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
                    }
                }
            }

            // A node whose "open" value is 0 shows the closed icon in place of its own icon, but
            // it can still be selected.
            for (int i = 0; i < this.maps.length; ++i) {
                // Re-centres the camera on the selected node on every paint, before its position is
                // taken, so the scroll follows selection changes in any direction.
                if (this.maps[i].getId() == this.selectedMapId) {
                    this.camera.centerOn(this.mapRects[i][0], this.mapRects[i][1]);
                }
                int[] pos =
                        this.toScreenPos(this.maps[i]);
                if (isValidPosition(pos[0], pos[1])) {
                    Painter.drawImage(g, this.nodeBackground, 0, pos[0], pos[1], 20);
                    if (this.maps[i].getInt2("open") == 0) {
                        Painter.drawImage(g, this.closedIcon, 0, pos[0], pos[1], 20);
                    } else {
                        Painter.drawImage(g, this.mapIcons[i], 0, pos[0], pos[1], 20);
                    }

                    // The selected node gets the ring image at all four corners, each drawn with a
                    // different third argument. pulseOffset pushes the corners outward by 0 or 2
                    // pixels as task 101 runs.
                    if (this.maps[i].getId() == this.selectedMapId) {
                        int ringX = pos[0] - (this.selectionRing.getWidth() >> 1);
                        int ringY = pos[1] - (this.selectionRing.getHeight() >> 1);
                        Painter.drawImage(g, this.selectionRing, 0, ringX - this.pulseOffset, ringY - this.pulseOffset, 20);
                        Painter.drawImage(g, this.selectionRing, 5, ringX + this.mapRects[i][2] + this.pulseOffset, ringY - this.pulseOffset, 20);
                        Painter.drawImage(g, this.selectionRing, 3, ringX + this.mapRects[i][2] + this.pulseOffset, ringY + this.mapRects[i][3] + this.pulseOffset, 20);
                        Painter.drawImage(g, this.selectionRing, 6, ringX - this.pulseOffset, ringY + this.mapRects[i][3] + this.pulseOffset, 20);
                    }
                }
            }

            // Shows the player's avatar at the centre of the target node, bobbing with
            // pulseOffset, only when the player's "cmpid" matches targetId.
            if (PlayerScreen.current.bodyAnim != null
                    && PlayerScreen.current.getIntAttr("cmpid") == this.targetId) {
                int[] pos = this.toScreenPos(this.getMapById(this.targetId));
                int[] rect = this.getRectById(this.targetId);
                PlayerScreen.current.bodyAnim.drawAt(
                        g,
                        pos[0] + (rect[2] >> 1),
                        pos[1] + (rect[3] >> 1) + this.pulseOffset);
            }

            // Draws width / 30 + 1 strips so a partial strip covers the right edge. For example, a
            // width of 176 gives 6 strips, covering 180 pixels.
            for (int i = 0;
                 i < ((Canvas) Game.getInstance()).getWidth() / 30 + 1;
                 ++i) {
                this.tileBackground.draw(g, i * 30, 0, 20);
            }
        }
    }

    /**
     * Fills the inside and draws the four edges one pixel short of each corner, giving a box with
     * cut corners. For example, size 5 gives a 3x3 fill. The caller's colour is restored at the
     * end.
     */
    private static void drawBox(Graphics g, int x, int y, int size, int fill, int border) {
        int color = g.getColor();
        g.setColor(fill);
        g.fillRect(x + 1, y + 1, size - 2, size - 2);
        g.setColor(border);
        g.drawLine(x + 1, y, x + size - 2, y);
        g.drawLine(
                x + 1, y + size - 1, x + size - 2, y + size - 1);
        g.drawLine(x, y + 1, x, y + size - 2);
        g.drawLine(
                x + size - 1, y + 1, x + size - 1, y + size - 2);
        g.setColor(color);
    }

    /**
     * Draws a 3x3 square with a black line on its right and bottom edges. The caller's colour is
     * kept in outline and restored at the end.
     */
    private static void drawMarker(Graphics g, int x, int y, int fill, int outline) {
        outline = g.getColor();
        g.setColor(fill);
        g.fillRect(x, y, 3, 3);
        g.setColor(0);
        g.drawLine(x + 2, y, x + 2, y + 2);
        g.drawLine(x, y + 2, x + 2, y + 2);
        g.setColor(outline);
    }

    /**
     * Draws the player's frame, portrait, grade and three gauges at fixed positions at the top
     * left. When a pet is given, a second frame is drawn at x 114 with the pet's portrait, grade
     * and gauges.
     */
    public final void drawHud(Graphics g, PlayerScreen player, MonsterActor pet) {
        Painter.drawImage(g, panelFrame, 0, 0, 0, 20);
        // 绘制头像
        if (player.bodyAnim != null) {
            player.bodyAnim.drawAt(g, 14, 14);
        }
        Painter.drawImage(g, numberIcons, 0, 31, 10, 20);
        String grade;
        // The grade's x position moves left as the number of digits grows: 38 for 1 digit, 35 for
        // 2, and 29 for 3 or more.
        if ((grade = Integer.toString(player.getState().getInt("grade"))).length() == 1) {
            this.font.drawText(g, grade, 38, 15);
        } else if (grade.length() == 2) {
            this.font.drawText(g, grade, 35, 15);
        } else {
            this.font.drawText(g, grade, 29, 15);
        }

        // 绘制血条，蓝条，经验条，开始
        Painter.drawImage(g, levelIcon, 0, 29, 3, 20);
        Painter.drawImage(g, hpIcon, 0, 45, 4, 20);
        drawBar(
                g,
                hpGaugeIcon,
                barWidth(player, "hp", "maxhp", 51),
                54,
                5);
        Painter.drawImage(g, mpIcon, 0, 47, 11, 20);
        drawBar(
                g,
                mpGaugeIcon,
                barWidth(player, "mp", "maxmp", 51),
                58,
                12);
        Painter.drawImage(g, expIcon, 0, 49, 18, 20);
        drawBar(
                g,
                expGaugeIcon,
                barWidth(player, "exp", "mxexp", 51),
                62,
                19);
        if (pet != null) {
            Painter.drawImage(g, panelFrame, 0, 114, 0, 20);
            // A pet with "happy" at 20 or above shows its idle animation; below 20 it shows the
            // emote animation, which task 225 advances.
            if (pet.getIntAttr("happy") >= 20) {
                pet.idleAnim.drawAt(g, 128, 14);
            } else {
                emoteAnim.drawAt(g, 128, 16);
            }

            Painter.drawImage(g, petLevelIcon, 0, 143, 2, 20);
            this.font.drawText(
                    g,
                    Integer.toString(pet.getIntAttr("grade")),
                    158,
                    4);
            drawBar(
                    g,
                    petHpIcon,
                    barWidth(pet, "hp", "maxhp", 29),
                    143,
                    12);
            drawBar(
                    g,
                    petMpIcon,
                    barWidth(pet, "mp", "maxmp", 29),
                    143,
                    17);
            drawBar(
                    g,
                    petExpIcon,
                    barWidth(pet, "exp", "mxexp", 29),
                    143,
                    22);
        }
    }

    /**
     * Reads the value and maximum from a PlayerScreen or a MonsterActor. Any other owner leaves
     * both at 0, which gives the full bar.
     */
    private static int barWidth(Object owner, String valueKey, String maxKey, int fullWidth) {
        int value = 0;
        int max = 0;
        if (owner instanceof PlayerScreen) {
            value = ((PlayerScreen) owner).getIntAttr(valueKey);
            max = ((PlayerScreen) owner).getIntAttr(maxKey);
        }

        if (owner instanceof MonsterActor) {
            value = ((MonsterActor) owner).getIntAttr(valueKey);
            max = ((MonsterActor) owner).getIntAttr(maxKey);
        }

        // Clamps to the full width so a value at or above max never draws past the gauge, even
        // when rounding would give less; a max of 0 gives the full bar before any division.
        if (value >= max) {
            return fullWidth;
        }
        // Percent-scaled integer ratio; e.g. value 30, max 120, fullWidth 51 gives 3000*51/120/100
        // = 12. value*100*fullWidth can overflow int for very large values.
        int width = value * 100 * fullWidth / max / 100;

        return width;
    }

    /**
     * The dark frame and background always cover the full gauge image. Only the left width pixels
     * of the gauge image are then copied over them.
     */
    private static void drawBar(Graphics g, Image image, int width, int x, int y) {
        g.setColor(0);
        g.drawRoundRect(
                x - 1, y - 1, image.getWidth() + 1, image.getHeight() + 1, 2, 2);
        g.setColor(2368548);
        g.fillRoundRect(x - 1, y, image.getWidth() + 1, image.getHeight(), 1, 1);
        Painter.drawRegion(g, image, 0, 0, width, image.getHeight(), 0, x, y, 20);
    }

    public final void onRemoved(int id) {
    }

    /**
     * Handles each task id scheduled by this class. Tasks 2 and 100 return true once their work is
     * done; every other id returns false.
     */
    public final boolean execute(int id) {
        switch (id) {
            case 0:
                // Counts down each sleeping pet once per run. A count at or below 0 puts the pet
                // back through addPet, which reads it from pets, and removes its cooldown.
                Enumeration keys = this.cooldowns.keys();

                while (keys.hasMoreElements()) {
                    Integer petId = (Integer) keys.nextElement();
                    Integer remaining;
                    if ((remaining = (Integer) this.cooldowns.get(petId)).intValue() <= 0) {
                        addPet(
                                (MonsterActor)
                                        this.pets.get(petId));
                        this.cooldowns.remove(petId);
                    } else {
                        int left = remaining.intValue();
                        --left;
                        this.cooldowns.put(petId, new Integer(left));
                    }
                }

                // Only a leader's pet that is not already in action 3 adds to idleTicks. After 200
                // such runs with no input, the pet is switched to action 3 and the count starts
                // again.
                if (PlayerScreen.current.isLeader()
                        && PlayerScreen.current.getParty() != null
                        && PlayerScreen.current.getParty().getSprite().sprite.action
                                != 3
                        && ++idleTicks >= 200) {
                    idleTicks = 0;
                    PlayerScreen.current
                            .getParty()
                            .getSprite()
                            .sprite.setAction(3);
                }

                return false;
            case 1:
                this.arrowFrame = this.arrowFrame == 3 ? 4 : 3;
                return false;
            case 2:
                // The alert's slider follows ticks. After the 101st run, unless a battle is open,
                // the player's avatar and the map id go to AuctionHandler, and the alert is then
                // removed.
                this.alertMenu.setValue(
                        Ints.divide(this.ticks, 100));
                ++this.ticks;
                if (this.ticks > 100) {
                    if (BattleScreen.current == null) {
                        AuctionHandler.setAvatar(
                                PlayerScreen.current.getState().getId(),
                                instance.mapData.getId());
                    }

                    this.alert.removeFromParent();
                    return true;
                }

                return false;
            // Restarts the caption at the left edge of the minimap, 31 pixels down. Task 225 then
            // moves it left.
            case 25:
                if (this.minimap != null && this.minimap.getImage() != null) {
                    this.captionVisible = true;
                    this.captionX = this.screenWidth - this.minimap.getImage().getWidth();
                    this.captionY = 31;
                }

                return false;
            // Fires only for players with a pet and only when chatLines is set. The random line is
            // shown through showFloatingText, which schedules the clearing task 100.
            case 99:
                MapScreen screen = instance;
                if (PlayerScreen.current.getParty() == null) {
                    return false;
                }

                if (chatLines != null) {
                    int line = RandomUtil.nextInt(chatLines.length);
                    screen.showFloatingText((String) chatLines[line]);
                }

                return false;
            case 100:
                this.floatingText = null;
                return true;
            // Switches pulseOffset between 0 and pulseStep, which is 2, so the ring and avatar in
            // the node view move by 2 pixels each run.
            case 101:
                if (this.pulseOffset == 0) {
                    this.pulseOffset += this.pulseStep;
                } else {
                    this.pulseOffset = 0;
                }

                return false;
            case 225:
                ChatPanel.instance.updateSideScroll();
                ChatPanel.instance.updateBottomScroll();
                ChatPanel.instance.updateTopScroll();
                // Rebuilds the caption as name(tileX,tileY) on every run, then shifts it 6 pixels
                // left until its right end passes x 29. For example, with a 176-wide screen and a
                // 60-wide minimap, panelWidth is 82 and captionX starts at 116; after 29 runs it
                // is -58, and -58 + 82 < 29 hides it.
                if (this.minimap != null
                        && this.minimap.getImage() != null
                        && this.mapData != null) {
                    this.panelWidth =
                            this.screenWidth
                                    - this.minimap.getImage().getWidth()
                                    - 29
                                    - 5;
                    this.caption =
                            this.mapData.getName()
                                    + "("
                                    + PlayerScreen.current.getSprite().tileX
                                    + ","
                                    + PlayerScreen.current.getSprite().tileY
                                    + ")";
                    if (this.captionX + this.panelWidth < 29) {
                        this.captionVisible = false;
                    } else {
                        this.captionX -= 6;
                    }
                }

                // The emote animation advances only while the pet's happiness is below 20, the
                // same condition drawHud uses to show it.
                if (PlayerScreen.current != null
                        && PlayerScreen.current.party != null
                        && PlayerScreen.current.party.getIntAttr("happy") < 20) {
                    emoteAnim.update();
                }

                return false;
            case 9901:
                Command2 command;
                (command =
                                MainMIDlet.gameMenu.createCommand((byte) 3, (byte) 10))
                        .marked = true;
                command.setReady(false);
                SceneView view;
                Vector path =
                        (view = PlayerScreen.current.getSprite()).getPath();
                command.writeInt(
                        PlayerScreen.current.getState().getInt("cmpid"));
                if (PlayerScreen.current.isLeader()) {
                    command.writeByte((byte) (path.size() + 1));

                    for (int i = 0; i < path.size(); ++i) {
                        int[] step = (int[]) path.elementAt(i);
                        command.writeShort((short) step[0]);
                        command.writeShort((short) step[1]);
                    }

                    command.writeShort((short) view.pixelX);
                    command.writeShort((short) view.pixelY);
                } else {
                    command.writeByte((byte) 0);
                }

                command.writeShort((short) view.tileX);
                command.writeShort((short) view.tileY);
                command.dispatch();
                // The path is cleared after sending, so the next report carries only the steps
                // taken since this one.
                view.clearPath();
                return false;
            default:
                return false;
        }
    }

    /**
     * Resets the scroll, highlights the given node and rebuilds mapRects. paint, handlePointer and
     * getRectById read mapRects, so this must run after the maps are loaded and before they are
     * used.
     */
    public final void selectMap(int mapId) {
        this.targetId = mapId;
        this.camera.scrollX = 0;
        this.camera.scrollY = 0;
        DataModule map;
        if ((map = this.getMapById(mapId)) != null) {
            this.selectedMapId = map.getId();
            setTitle(map.getName(), map.getInt("minl"), map.getInt("maxl"));
        }

        this.mapRects = new int[this.maps.length][4];

        // Each rectangle's position is the node's map position plus half the board size. For
        // example, mapx 100 on a 320-pixel-wide board gives x 260, the same shift toScreenPos
        // applies before subtracting scroll.
        for (int i = 0; i < this.mapRects.length; ++i) {
            this.mapRects[i][0] =
                    this.maps[i].getInt("mapx")
                            + (this.tileWidth >> 1);
            this.mapRects[i][1] =
                    this.maps[i].getInt("mapy")
                            + (this.tileHeight >> 1);
            this.mapRects[i][2] = 25;
            this.mapRects[i][3] = 25;
        }
    }

    /**
     * The level range is appended only when both bounds are positive. For example, a title with
     * bounds 10 and 20 becomes title(10-20), and bounds of 0 leave the bare title.
     */
    private static void setTitle(String title, int minl, int maxl) {
        String maplvl = title;
        if (minl > 0 && maxl > 0) {
            maplvl += "(" + minl + "-" + maxl + ")";
        }

        GameMenuHandler.instance.mapInfo
                .setValue("title", maplvl);
    }

    /**
     * Linear search by module id. Returns null when no loaded node has that id.
     */
    private DataModule getMapById(int mapId) {
        for (int i = 0; i < this.maps.length; ++i) {
            if (this.maps[i].getId() == mapId) {
                return this.maps[i];
            }
        }

        return null;
    }

    /**
     * Returns the mapRects row at the same index as the matching node, which relies on maps and
     * mapRects having the same order. Returns null when the id is not found.
     */
    private int[] getRectById(int mapId) {
        for (int i = 0; i < this.maps.length; ++i) {
            if (this.maps[i].getId() == mapId) {
                return this.mapRects[i];
            }
        }

        return null;
    }

    /**
     * Compares Manhattan distances from origin. The candidate is returned only when it is strictly
     * nearer, so on a tie the node found first stays selected.
     */
    private static DataModule nearerMap(DataModule best, DataModule origin, DataModule candidate) {
        int bestDistance =
                Math.abs(
                                best.getInt("mapx")
                                        - origin.getInt("mapx"))
                        + Math.abs(
                                        best.getInt("mapy")
                                                - origin.getInt("mapy"));
        int candidateDistance =
                Math.abs(
                                candidate.getInt("mapx")
                                        - origin.getInt("mapx"))
                        + Math.abs(
                                        candidate.getInt("mapy")
                                                - origin.getInt("mapy"));
        return candidateDistance < bestDistance ? candidate : null;
    }

    /**
     * Returns a new two-element array each call: the node's board position minus the camera
     * scroll.
     */
    private int[] toScreenPos(DataModule map) {
        int[] pos;
        (pos = new int[2])[0] =
                map.getInt("mapx")
                        + (this.tileWidth >> 1)
                        - this.camera.scrollX;
        pos[1] =
                map.getInt("mapy")
                        + (this.tileHeight >> 1)
                        - this.camera.scrollY;
        return pos;
    }

    /**
     * Checks only that the point is not above or left of the screen. Points past the right or
     * bottom edge still count, and drawing there is cut off by the Graphics clip.
     */
    private static boolean isValidPosition(int x, int y) {
        return x >= 0 && y >= 0;
    }

    /**
     * Stores the NPC under its id, places it at its "mapx"/"mapy", faces it direction 2 when
     * "chan" is "left" and 6 otherwise, and adds it to the board. A non-empty "icon" loads a fresh
     * animation named icon + ".anmt"; an empty one clears the icon.
     */
    public final void addNpc(Actor npc) {
        this.npcs.put(new Integer(npc.getLevel()), npc);
        npc.getSprite().setPosition(npc.getIntAttr("mapx"), npc.getIntAttr("mapy"), 0);
        String attr = npc.getStringAttr("chan");
        npc.getSprite()
                .setDirection(
                        "left".equals(attr)
                                ? 2
                                : 6);
        GameBoard.instance.addSprite(npc.getSprite());
        if (!"".equals(attr = npc.getStringAttr("icon"))) {
            Animation icon = new Animation(
                            (Animation)
                                    ModelCache.INSTANCE.getModel(
                                            attr + ".anmt"),
                            false);
            npc.getSprite().setIcon(icon);
        } else {
            npc.getSprite()
                    .setIcon((Animation) null);
        }
    }

    /**
     * Does nothing for an unknown id. Otherwise the sprite leaves the board and the entry leaves
     * the table.
     */
    public final void removeNpc(int npcId) {
        Actor npc;
        if ((npc = this.getNpc(npcId)) != null) {
            GameBoard.instance.removeSprite(npc.getSprite());
            this.npcs.remove(new Integer(npc.getLevel()));
        }
    }

    /**
     * Empties the players table only. Their sprites stay on the board unless removed elsewhere.
     */
    public final void clearPlayers() {
        if (this.players != null) {
            Enumeration keys = this.players.keys();

            while (keys.hasMoreElements()) {
                this.players.remove(keys.nextElement());
            }
        }
    }

    /**
     * The loop body is empty: each step of the update clause fetches the next NPC and removes its
     * "opts" cell.
     */
    public final void clearNpcOptions() {
        if (npcs != null) {
            Enumeration elements = npcs.elements();
            for (; elements.hasMoreElements(); ((Actor) elements.nextElement()).removeCell("opts"))
                ;
        }
    }

    public final Actor getNpc(int npcId) {
        return (Actor) this.npcs.get(new Integer(npcId));
    }

    /**
     * The script is kept under key so removeScript can find it, and it is also handed to the
     * board.
     */
    public final void addScript(String key, MapScript script) {
        this.scripts.put(key, script);
        GameBoard.instance.addScript(script);
    }

    /**
     * Does nothing for an unknown key. Otherwise the script leaves both the table and the board.
     */
    public final void removeScript(String key) {
        MapScript script;
        if ((script = (MapScript) this.scripts.get(key)) != null) {
            this.scripts.remove(key);
            GameBoard.instance.removeScript(script);
        }
    }

    /**
     * Stores the object under its id, places it at its "mapx"/"mapy" and adds its sprite to the
     * board.
     */
    public final void addObject(GatherMenu object) {
        this.objects.put(new Integer(object.getLevel()), object);
        object.getSprite().setPosition(object.getIntAttr("mapx"), object.getIntAttr("mapy"), 0);
        GameBoard.instance.addSprite(object.getSprite());
    }

    public final GatherMenu getObject(int objectId) {
        return (GatherMenu)
                this.objects.get(new Integer(objectId));
    }

    /**
     * Expects an object with that id; an unknown id throws when its sprite is read.
     */
    public final void removeObject(int objectId) {
        GameBoard.instance.removeSprite(this.getObject(objectId).getSprite());
        this.objects.remove(new Integer(objectId));
    }

    /**
     * A pet with the same id replaces the old entry, and the old sprite is detached before the new
     * one is inserted, so only one sprite per id stays on the board. Pets with "mmnt" set and
     * "attp" equal to "init" or "pass" are limited to the "mvbd" move range.
     */
    public final void addPet(Actor pet) {
        Actor previous =
                (Actor) this.pets.get(new Integer(pet.getLevel()));
        this.pets.put(new Integer(pet.getLevel()), pet);
        pet.getSprite().setPosition(pet.getIntAttr("mapx"), pet.getIntAttr("mapy"), 0);
        if (previous != null) {
            GameBoard.instance.detachSprite(previous.getSprite());
        }

        GameBoard.instance.insertSprite(pet.getSprite());
        String attackType;
        if (pet.getState().getBoolean("mmnt")) {
            attackType = pet.getState().getString("attp");
            if ("init".equals(attackType) || "pass".equals(attackType)) {
                pet.getSprite()
                        .setMoveRange(
                                pet.getState().getInt("mvbd"));
            }
        }
    }

    /**
     * Templates are keyed by their own id. createPet copies from them.
     */
    public final void addTemplate(PetUnit template) {
        this.templates.put(new Integer(template.getId()), template);
    }

    /**
     * Works in passes: it requests unknown roster members, then unknown members of other teams up
     * to maxFriends, puts known players' sprites back on the board, and drops players whose ids
     * are not in visibleIds. All requested ids go out in a single (3,11) command.
     */
    public final void syncPlayers(Hashtable teams, Vector visibleIds) {
        if (maxFriends == -1) {
            maxFriends = 50;
        }

        Vector requested = new Vector();

        for (int i = 0;
                i < PlayerScreen.current.roster.actors.size();
                ++i) {
            if (PlayerScreen.current
                                            .roster.getActor(i)
                                            .getLevel()
                                    != PlayerScreen.current.getLevel()
                            && !this.players.containsKey(
                                    new Integer(
                                            PlayerScreen.current
                                                    .roster.getActor(i)
                                                    .getLevel()))) {
                requested.addElement(
                        new Integer(
                                PlayerScreen.current
                                        .roster.getActor(i)
                                        .getLevel()));
            }
        }

        Enumeration elements = teams.elements();

        int added;
        ActorList team;
        while (elements.hasMoreElements()) {
            team = (ActorList) elements.nextElement();
            added = 0;

            // Each candidate is checked against players.size() + requested.size() + team size -
            // added. Since requested and added rise together, the sum stays the same for the whole
            // team, so a team is either taken whole or not at all. For example, 43 known and 2
            // requested with a team of 4 gives 49 < 50, and the team is taken; with 45 known it
            // gives 51, and none are taken.
            for (int i = 0; i < team.actors.size(); ++i) {
                if (team.getActor(i)
                                .getLevel()
                        != PlayerScreen.current.getLevel()) {
                    Integer memberId;
                    if (!requested.contains(
                                    memberId =
                                            new Integer(
                                                    team.getActor(i)
                                                            .getLevel()))
                            && !this.players.containsKey(memberId)
                            && this.players.size()
                                            + requested.size()
                                            + team.actors.size()
                                            - added
                                    < maxFriends) {
                        requested.addElement(memberId);
                        ++added;
                    }
                }
            }
        }

        elements = teams.elements();

        while (elements.hasMoreElements()) {
            team = (ActorList) elements.nextElement();

            for (int i = 0; i < team.actors.size(); ++i) {
                Actor member = team.getActor(i);
                PlayerScreen known;
                // Known players missing from the board are added back, and their pet is then
                // placed or removed by updatePlayerMount.
                if ((known =
                                                (PlayerScreen)
                                                        this.players.get(
                                                                new Integer(
                                                                        member.getLevel())))
                                        != null
                        && !GameBoard.instance.containsSprite(
                                known.getSprite())) {
                    GameBoard.instance.addSprite(known.getSprite());
                    updatePlayerMount(known);
                }
            }
        }

        Enumeration keys = this.players.keys();

        while (keys.hasMoreElements()) {
            Integer playerId =
                    (Integer) keys.nextElement();
            if (!visibleIds.contains(playerId)) {
                PlayerScreen gone =
                        (PlayerScreen) this.players.get(playerId);
                GameBoard.instance.removeSprite(gone.getSprite());
                if (gone.getParty() != null) {
                    GameBoard.instance.removeSprite(gone.getParty().getSprite());
                }

                this.players.remove(playerId);
            }
        }

        // Sends a count byte followed by one int per id, and only when something was requested.
        if (requested.size() > 0) {
            Command2 command;
            (command =
                            MainMIDlet.gameMenu.createCommand((byte) 3, (byte) 11))
                    .setReady(false);
            command.writeByte((byte) requested.size());

            for (added = 0; added < requested.size(); ++added) {
                command.writeInt(
                        ((Integer) requested.elementAt(added)).intValue());
            }

            command.dispatch();
        }
    }

    /** A player left the view: it and its pet leave the board. */
    public final void removePlayer(int playerId) {
        PlayerScreen player;
        if ((player = (PlayerScreen) this.players.get(new Integer(playerId))) != null) {
            this.players.remove(new Integer(playerId));
            GameBoard.instance.removeSprite(player.getSprite());
            if (player.getParty() != null) {
                GameBoard.instance.removeSprite(player.getParty().getSprite());
            }
        }
    }

    /**
     * Drops every known player whose id is not a key of present, together with their sprite and
     * their pet's sprite.
     */
    public final void prunePlayers(Hashtable present) {
        Enumeration keys = this.players.keys();

        while (keys.hasMoreElements()) {
            PlayerScreen player;
            if ((player = (PlayerScreen) this.players.get(keys.nextElement())) != null
                    && present.get(new Integer(player.getLevel())) == null) {
                this.players.remove(
                        new Integer(player.getLevel()));
                GameBoard.instance.removeSprite(player.getSprite());
                if (player.getParty() != null) {
                    GameBoard.instance.removeSprite(player.getParty().getSprite());
                }
            }
        }
    }

    /**
     * Removes the pet for good: no cooldown is set, so task 0 never brings it back.
     */
    public final void removePet(int petId) {
        Actor pet;
        if ((pet = (Actor) this.pets.get(new Integer(petId)))
                != null) {
            this.pets.remove(new Integer(petId));
            GameBoard.instance.detachSprite(pet.getSprite());
        }
    }

    /**
     * The pet stays in pets but leaves the board, and it gets a count of "rftm" divided by the
     * scheduler interval. For example, 10000 with an interval of 2000 gives 5; task 0 counts 5
     * down to 0 and re-adds the pet on the sixth run. A "rftm" below the interval gives 0, so the
     * pet returns on the next run.
     */
    public final void sleepPet(int petId) {
        Actor pet;
        if ((pet =
                        (MonsterActor)
                                this.pets.get(new Integer(petId)))
                != null) {
            int respawnTicks =
                    pet.getIntAttr("rftm")
                            / TaskScheduler.getInterval();
            this.cooldowns.put(new Integer(pet.getLevel()), new Integer(respawnTicks));
            GameBoard.instance.detachSprite(pet.getSprite());
        }
    }

    /**
     * Puts the known PlayerScreen objects into team in place of the given members. Leaders go to
     * index 0 and receive the path; others go to their own index. The current player is inserted
     * at its index. Each placed player then has its pet placed or removed.
     */
    public final void placeTeam(ActorList team, int[][] path) {
        int size = team.actors.size();

        for (int i = 0; i < size; ++i) {
            PlayerScreen member = (PlayerScreen) team.getActor(i);
            PlayerScreen known;
            if ((known =
                            (PlayerScreen)
                                    this.players.get(new Integer(member.getLevel())))
                    != null) {
                if (known.isLeader() && member.isLeader()) {
                    known.getSprite().setPath(path, false);
                    team.insertActor(known, 0);
                    known.roster = team;
                } else if (!known.isLeader() && member.isLeader()) {
                    known.getSprite().setPath(path, false);
                    team.insertActor(known, 0);
                    known.roster = team;
                } else {
                    team.insertActor(known, i);
                    known.roster = team;
                }

                updatePlayerMount(known);
            } else if (member.getLevel()
                    == PlayerScreen.current.getLevel()) {
                team.insertActor(PlayerScreen.current, i);
                PlayerScreen.current.roster = team;
                updatePlayerMount(PlayerScreen.current);
            }
        }
    }

    /**
     * A solo player's pet follows them: it is placed on the player and added to the board if it is
     * not there yet. A player without a pet has the follower cleared. In a group, the pet's sprite
     * is removed from the board.
     */
    public final void updatePlayerMount(PlayerScreen player) {
        if (player.roster.actors.size() == 1) {
            if (player.getParty() == null) {
                player.getSprite().setFollower((SceneView) null);
                return;
            }

            if (!GameBoard.instance.containsSprite(player.getParty().getSprite())) {
                player.getSprite().setFollower(player.getParty().getSprite());
                player.getParty()
                        .getSprite().setPixelPosition(player.getSprite().pixelX, player.getSprite().pixelY);
                GameBoard.instance.addSprite(player.getParty().getSprite());
                return;
            }
        } else if (player.getParty() != null) {
            GameBoard.instance.removeSprite(player.getParty().getSprite());
        }
    }

    public final PlayerScreen getPlayer(int playerId) {
        return (PlayerScreen)
                this.players.get(new Integer(playerId));
    }

    /**
     * Builds the pet from a copy of the stored template, so changes to the pet never reach the
     * template. An id of 0 or below returns null.
     */
    public final Actor createPet(int templateId) {
        if (templateId <= 0) {
            return null;
        }

        PetUnit data = new PetUnit();
        data.copyFrom(
                (PetUnit) this.templates.get(new Integer(templateId)));
        MonsterActor pet = new MonsterActor(data, false);
        return pet;
    }

    /**
     * The gather button of the point the player last bumped (GatherMenu.onAction): asks 6/13 to
     * gather once at that point; the reply 1549 brings the loot and whether it can go on.
     */
    public final void onCollect() {
        SkillCommandHandler.sendSkillSlot(GameMenuHandler.currentGather.getLevel(), 1);
    }

    /**
     * Opens the "alertdefault" dialog with a new slider and starts task 2, which fills the slider
     * and later closes the dialog.
     */
    public final void openAlert() {
        this.alertMenu = new SliderItem();
        this.alertMenu.setText("make");
        this.alert =
                Game.showDialog("alertdefault", -1, this.alertMenu, null, null, null, null, null, false);
        TaskScheduler.main.schedule(this, 2);
        this.ticks = 0;
    }

    public final DataModule[] getMaps() {
        return this.maps;
    }

    public final DataModule getCurrentMap() {
        return this.mapData;
    }

    public final int[][] getLinks() {
        return this.links;
    }

    public final int getSelectedMapId() {
        return this.selectedMapId;
    }

    // 设置可见性的方法
    public final void applyDisplayMode() {
        // Each level hides one more group: 1 hides players, 2 also hides pets, and 3 also hides
        // NPCs. Values outside 0 to 3 change nothing.
        switch (levelIndex) {
            case 0:
                setVisibility(players, true);
                setVisibility(pets, true);
                setVisibility(npcs, true);
                break;
            case 1:
                setVisibility(players, false);
                setVisibility(pets, true);
                setVisibility(npcs, true);
                break;
            case 2:
                setVisibility(players, false);
                setVisibility(pets, false);
                setVisibility(npcs, true);
                break;
            case 3:
                setVisibility(players, false);
                setVisibility(pets, false);
                setVisibility(npcs, false);
        }
    }

    // 循环显示模式到下一级
    public final void cycleDisplayMode() {
        if (levelIndex == 3) {
            levelIndex = 0;
        } else {
            levelIndex++;
        }
        applyDisplayMode();
    }

    // 设置所有元素的可见性
    private static void setVisibility(Hashtable table, boolean visible) {
        // Players' pets are shown or hidden with their owners, since the pet sprites are not in
        // these tables.
        if (table == null) {
            return;
        }
        Enumeration elements = table.elements();
        while (elements.hasMoreElements()) {
            Actor actor = (Actor) elements.nextElement();
            actor.getSprite().setVisible(visible);
            if (actor instanceof PlayerScreen) {
                PlayerScreen player = (PlayerScreen) actor;
                if (player.getParty() != null) {
                    player.getParty().getSprite().setVisible(visible);
                }
            }
        }
    }

    // 设置所有元素的激活状态
    private static void applyActive(Hashtable table, boolean active) {
        // Switches name labels on or off for every actor, and title labels only for players and
        // their pets.
        if (table == null) {
            return;
        }
        Enumeration elements = table.elements();
        while (elements.hasMoreElements()) {
            Actor actor = (Actor) elements.nextElement();
            actor.getSprite().setNameVisible(active);
            if (actor instanceof PlayerScreen) {
                actor.getSprite().setTitleVisible(active);
                PlayerScreen player = (PlayerScreen) actor;
                if (player.getParty() != null) {
                    player.getParty().getSprite().setNameVisible(active);
                    player.getParty().getSprite().setTitleVisible(active);
                }
            }
        }
    }

    // 应用当前的显示模式
    public final void applyLayerMode() {
        // The current player's own sprite and pet are set directly, apart from the tables. Stage 1
        // hides player names, stage 2 also pet names, and stage 3 also NPC and object names; stage
        // 0 shows them all.
        switch (stageIndex) {
            case 0:
                applyActive(npcs, true);
                applyActive(objects, true);
                applyActive(pets, true);
                applyActive(players, true);
                PlayerScreen.current.getSprite().setNameVisible(true);
                PlayerScreen.current.getSprite().setTitleVisible(true);
                if (PlayerScreen.current.getParty() != null) {
                    PlayerScreen.current.getParty().getSprite().setNameVisible(true);
                }
                break;
            case 1:
                PlayerScreen.current.getSprite().setNameVisible(false);
                PlayerScreen.current.getSprite().setTitleVisible(false);
                if (PlayerScreen.current.getParty() != null) {
                    PlayerScreen.current.getParty().getSprite().setNameVisible(false);
                }
                applyActive(npcs, true);
                applyActive(objects, true);
                applyActive(pets, true);
                applyActive(players, false);
                break;
            case 2:
                PlayerScreen.current.getSprite().setNameVisible(false);
                PlayerScreen.current.getSprite().setTitleVisible(false);
                if (PlayerScreen.current.getParty() != null) {
                    PlayerScreen.current.getParty().getSprite().setNameVisible(false);
                }
                applyActive(players, false);
                applyActive(pets, false);
                applyActive(npcs, true);
                applyActive(objects, true);
                break;
            case 3:
                PlayerScreen.current.getSprite().setNameVisible(false);
                PlayerScreen.current.getSprite().setTitleVisible(false);
                if (PlayerScreen.current.getParty() != null) {
                    PlayerScreen.current.getParty().getSprite().setNameVisible(false);
                }
                applyActive(players, false);
                applyActive(pets, false);
                applyActive(npcs, false);
                applyActive(objects, false);
        }
    }

    // 循环图层模式到下一级
    public final void cycleLayerMode() {
        if (stageIndex == 3) {
            stageIndex = 0;
        } else {
            stageIndex++;
        }
        applyLayerMode();
    }

    // 启动计时器
    public final void startTimer() {
        // Needs a pet. Any pending task 99 is cancelled first, so only one random-line task is
        // ever scheduled at a time.
        if (PlayerScreen.current.getParty() == null) {
            return;
        }
        TaskScheduler.main.cancelById(this, 99);
        TaskScheduler.main.schedule(this, 99, 1800000L, 6000000L);
    }

    // 显示浮动文本
    public final void showFloatingText(String text) {
        // Cancelling and rescheduling task 100 makes the bubble last from the most recent call,
        // not the first one.
        floatingText = text;
        TaskScheduler.main.cancelById(this, 100);
        TaskScheduler.main.schedule(this, 100, 4000L, 3000L);
    }

    /**
     * The text sits 30 pixels right and 30 up from the bubble's anchor point. Anchor 17 is
     * Graphics TOP|HCENTER, so the text is centred on that x.
     */
    public static void drawBubble(Graphics g, String text, int x, int y) {
        if (bubbleAnim != null) {
            bubbleAnim.update();
            bubbleAnim.drawAt(g, x, y);
        }

        g.setColor(16331147);
        g.drawString(text, x + 30, y - 30, 17);
    }

    // 清理方法
    public final void dispose() {
        // Disposes the board and clears the module's "scne" reference before dropping this
        // screen's own tables and cancelling its tasks. The players table and the links are not
        // cleared here.
        if (GameBoard.instance != null) {
            GameBoard.instance.dispose();
        }

        this.mapData.props.setValue("scne", null);
        this.mapData = null;
        this.maps = null;
        this.camera = null;
        this.minimap = null;
        this.objects = null;
        this.npcs = null;
        this.pets = null;
        this.templates = null;
        this.scripts = null;
        this.cooldowns = null;
        instance = null;
        TaskScheduler.main.cancel(this);
    }

    /**
     * Drops the node images, clears the node-view singleton and cancels its tasks, such as the
     * pulse task 101.
     */
    public final void releaseImages() {
        this.mapIcons = null;
        this.selectionRing = null;
        this.nodeBackground = null;
        this.closedIcon = null;
        mapInstance = null;
        TaskScheduler.main.cancel(this);
    }
}
