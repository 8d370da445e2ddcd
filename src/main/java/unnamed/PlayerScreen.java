/*
 * Represents a player character on the map and also drives the talent and stone panel for that
 * character. bindState stores the PetUnit state, then builds a layered sprite (rebuildBody,
 * loadRoleImages and loadImage), sets the name and title labels, and mirrors the first active pet
 * into a companion MonsterActor. interact answers property keys. Most list keys are built lazily
 * into named cells that later mutators rebind before firing a property change. For the panel,
 * setMode must run before paint, handleKey or handlePointer, because it splits skillGrid into rows
 * and chooses currentRows. paint measures the "tskill0" widget on its first call and lays out cell
 * positions, which pointer hit tests reuse. The static current player and the static image and
 * table fields are shared by all instances.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance per visible player. It answers actions through onAction and answers data keys
 * through interact. The panel fields below matter only while the skill panel is shown.
 */
public final class PlayerScreen extends Actor implements ActionHandler2 {

    /**
     * Image group names used by loadImage. The text before "&" is a file prefix. The digit after
     * it selects a variant: "0" matches file names whose last character before the extension is
     * "0", and any other digit must equal the sex "pos" value. Names without "&" match any file
     * with that prefix. Entries are tried in array order and the first match wins.
     */
    public static final String[] roleNames = {"role_00&1", "role_00&2", "role_01&1", "role_01&2", "role_02&1", "role_02&2", "role_03", "role_04&1", "role_04&2", "role_05&0", "role_05&1", "role_05&2", "role_06", "role_10", "role_11", "role_12", "role_13", "role_14", "role_15", "role_16", "role_17", "role_18", "role_19", "role_20", "role_21", "role_24"};

    /**
     * The list whose first actor's level isActive compares against. When it is null or empty, the
     * player counts as active.
     */
    public ActorList actorList;
    /** The team the player belongs to; set by ActorList.addActor. */
    public ActorList roster;
    /**
     * Set by pose 6 and cleared by pose 7. While it is true, isInPose reports every other pose as
     * already applied.
     */
    private boolean flying;
    /**
     * Companion actor built in bindState from a copy of the active pet. addToParty copies into it
     * and assumes it already exists.
     */
    public MonsterActor party;
    /**
     * Base animation built once from the "role_qita" model for the player's sex. Later rebuilds
     * only swap its images.
     */
    private Animation baseAnim;
    /**
     * Second animation sharing the base's template. It is reset to action 0 and given the same
     * layered images on every rebuildAnim.
     */
    public Animation bodyAnim;
    public Animation auxAnim;
    /**
     * The user's own player. bindState and loadImage compare against it, and the panel reads its
     * grade, skill points, job and cmpid.
     */
    public static PlayerScreen current;
    public PetUnit actor;
    /**
     * Text returned for the "rmes" key.
     */
    public String message = "";
    /**
     * Model name returned through "samt". An empty name or the bare ".anmt" yields null instead of
     * a cache lookup.
     */
    public String skillAnimName = "";
    /**
     * Text returned for the "skmes" key.
     */
    public String skillMessage = "";
    /**
     * Text returned for the "skna" key.
     */
    public String skillName = "";
    /**
     * One of six static tables that initCaches creates together and clearCaches empties together.
     */
    public static Hashtable firstCache;
    public static Hashtable secondCache;
    public static Hashtable thirdCache;
    public static Hashtable fourthCache;
    public static Hashtable fifthCache;
    public static Hashtable sixthCache;
    /**
     * Picture for an unlocked but empty live stone slot. consumeStone and removeLiveSkill also put
     * it back.
     */
    private static Image emptySlotImage = ModelCache.INSTANCE.getModel("ui_skbg.cpng").getImage();
    /**
     * Picture for a live stone slot beyond the unlocked count "lsnm".
     */
    private static Image lockedSlotImage = ModelCache.INSTANCE.getModel("ui_wkqbg.cpng").getImage();
    public String[] titles;
    /**
     * Panel data. Index 0 is the primary talent tree, index 1 the secondary tree, and index 2
     * holds the stone slots indexed by stoneIndex. Tree entries carry "werex" (column 0 to 3) and
     * "werey" (row). splitByRow needs the last entry of a tree to have the highest row.
     */
    public DataModule[][] skillGrid;
    /**
     * Rows of skillGrid[0] from splitByRow. The outer index is the row number and each inner array
     * keeps the grid order.
     */
    private DataModule[][] primaryRows;
    /**
     * Rows of skillGrid[1]. They are built only when skillGrid has more than one tree.
     */
    private DataModule[][] secondaryRows;
    /**
     * The rows the cursor, paint and reachability checks use. setMode points this at the primary
     * rows in mode 0 and the secondary rows in mode 1.
     */
    private DataModule[][] currentRows;
    /**
     * Per stone slot state read by openStoneMenu. A value of -1 offers "open", 0 offers "mosa",
     * and any other value offers "mes" and "shift".
     */
    public byte[] stoneStates;
    /**
     * Three entries, one per live stone slot: 1 filled, 0 unlocked but empty, -1 locked. The array
     * is recreated only when the "lskil" cell is first built.
     */
    public byte[] liveSlotStates;
    /**
     * Unlocked live slot count, copied from "lsnm" on first build. consumeStone raises it, never
     * past 3.
     */
    private int liveSkillCount = 0;
    /**
     * Selected talent cell: index 0 is the column (werex) and index 1 is the row (werey). Both are
     * compared directly with the entries' bytes.
     */
    public int[] cursor = new int[2];
    /**
     * Panel mode: 0 primary tree, 1 secondary tree, 2 stone slots. handleKey treats every value
     * other than 2 as a tree.
     */
    private int mode = 0;
    /**
     * Selected stone slot, kept between 0 and 3 by the key and pointer handlers.
     */
    public int stoneIndex;
    /**
     * Overlay for an empty stone slot, created lazily in setMode at 38 by 39, the same size as the
     * stone hit box.
     */
    private Bytes stoneMask;
    /**
     * Overlay for an unreachable talent, created lazily in setMode at 16 by 18, the same size as
     * the talent hit box.
     */
    private Bytes lockMask;
    /**
     * Rows shown before the tree scrolls. setMode fixes it at 3; once cursor[1] exceeds it, rows
     * above cursor[1] minus this value are hidden.
     */
    private int visibleRows = 0;
    /**
     * Must be set after skillGrid changes. The next setMode then re-splits the rows and clears it.
     */
    public boolean gridDirty;
    /**
     * Y position where the current drag began, recorded by pointer event 20.
     */
    private int dragStartY;
    /**
     * Whole rowSpacing steps already applied for this drag, so each step moves the cursor only
     * once.
     */
    private int dragSteps;
    /**
     * Left edge of the "tskill0" widget. It is added to panel-relative cell positions in hit
     * tests.
     */
    private int panelX = 0;
    private int panelY = 0;
    /**
     * Width and height start at -1 so that the first paint measures the widget and computes every
     * cell layout.
     */
    public int panelWidth = -1;
    public int panelHeight = -1;
    /**
     * Layout from computeCellPositions. For slot s = row*4 + column, entry [2s][0] is x and entry
     * [2s+1][0] is y, while the [1] columns hold the entry's werex and werey.
     */
    private int[][] primaryCells;
    private int[][] secondaryCells;
    /**
     * Flat x,y pairs for the stone slots, in stoneIndex order. paint builds them on first
     * measurement.
     */
    private int[] stoneCells;
    /**
     * Vertical gap between talent rows, twice the icon height, set by computeCellPositions. Drag
     * handling divides by it, so it must be set by a first paint before drags are handled.
     */
    private static int rowSpacing = 0;
    /**
     * Background drawn under every stone slot in mode 2.
     */
    private static Image stoneSlotImage = ModelCache.INSTANCE.getModel("ui_skbg.cpng").getImage();
    private static Image cellBackImage = ModelCache.INSTANCE.getModel("ui_itbg.cpng").getImage();
    /**
     * Frame for the selected stone, and for the selected talent when the job is "xuet".
     */
    private static Image selectImage = ModelCache.INSTANCE.getModel("ui_chobd01.cpng").getImage();
    /**
     * Frame for the selected talent in the normal tree view.
     */
    private static Image cellSelectImage = ModelCache.INSTANCE.getModel("ui_chobd02.cpng").getImage();
    /**
     * Tooltip plate under the "currn/curra" count of the selected talent.
     */
    private static Image tipImage = ModelCache.INSTANCE.getModel("ui_sk.cpng").getImage();
    /**
     * Arrow body tile, repeated upward from a talent toward its prerequisite's row.
     */
    private static Image arrowBodyImage = ModelCache.INSTANCE.getModel("ui_tarr1.cpng").getImage();
    /**
     * Arrow tip, drawn just above a talent that has a prerequisite.
     */
    private static Image arrowHeadImage = ModelCache.INSTANCE.getModel("ui_tarr2.cpng").getImage();
    private Animation effectAnim;
    /**
     * Right-hand image group code chosen by rebuildBody, or "-" when the properties give none.
     * rolePrefix("rigtt") turns it into "role_" plus this code.
     */
    private String rightPart;
    /**
     * Left-hand counterpart of rightPart, used by rolePrefix("leftt") and refreshPart("eleft").
     */
    private String leftPart;
    private ImageFontText fontText = null;
    
    /**
     * Bare detached instance with no state bound. copy uses it and then sets the state itself.
     */
    public PlayerScreen()
    {
        super();
        super.detached = true;
    }
    
    /**
     * Binds the given state at once, which also builds the sprite.
     */
    public PlayerScreen(final PetUnit state) {
        super();
        this.bindState(state);
    }
    
    /**
     * The order matters: rebuildBody creates or refreshes the sprite, so every later sprite call
     * depends on it. The pet part runs last and returns early after setting the label when "psrc"
     * is 1.
     */
    public final void bindState(final PetUnit state) {
        super.state = state;
        this.rebuildBody();
        // Attaches the same image at offset 0,-3 that the "amt" preview uses.
        super.sprite.anim.setImage(ModelCache.INSTANCE.getModel("s4.cpng").getImage(), 0, -3);
        super.sprite.drawMode = 2;
        super.sprite.title = this.getState().getName();
        this.updateNameLabel();
        super.sprite.setOwner(this);
        this.updateTitleLabel();
        super.sprite.configure(0, 7);
        super.sprite.visible = true;
        // Hidden keeps the sprite out of the board's contact list, like a pet's, so another
        // player standing on the user's tile does not halt the user's walk.
        super.sprite.hidden = true;
        final SceneView sprite = super.sprite;
        // Resets both offsets to zero in a single assignment chain.
        sprite.offsetY = (sprite.offsetX = 0);
        super.sprite.setPadding(6, 6);
        super.sprite.setShadow(true);
        final PetUnit pet;
        if ((pet = this.findActivePet()) != null) {
            final PetUnit petState;
            (petState = new PetUnit()).copyFrom(pet);
            if (this.party == null) {
                // The second argument is false only when this instance is the current player; any
                // other player, or no current player at all, passes true.
                this.party = new MonsterActor(petState, PlayerScreen.current == null || !this.equals(PlayerScreen.current));
            }
            else {
                // On rebind, the existing companion keeps its actor and only takes the new pet
                // data.
                this.party.getState().copyFrom(petState);
            }
            // A "psrc" of 1 gets two fixed label colours. Other pets get the hex colour in the
            // "petcl" game property and a zero second colour.
            if (this.party.getState().getByte("psrc") == 1) {
                this.party.getSprite().setLabel(petState.getName(), 14863871, 14090420);
                return;
            }
            this.party.getSprite().setLabel(petState.getName(), Integer.parseInt(MainMIDlet.gameProps.getString("petcl"), 16), 0);
        }
    }
    
    /**
     * A positive "rednm" switches the name colour from property "plycl" to "plycl3". Both are
     * parsed as hex, so a property that is not hex throws NumberFormatException.
     */
    public final void updateNameLabel() {
        if (this.state.getInt2("rednm") > 0) {
            super.sprite.setLabel(this.getName(), Integer.parseInt(MainMIDlet.gameProps.getString("plycl3"), 16), 0);
            return;
        }
        super.sprite.setLabel(this.getName(), Integer.parseInt(MainMIDlet.gameProps.getString("plycl"), 16), 0);
    }
    
    /**
     * The title is "usetl" when set, otherwise "fana", otherwise empty. All three cases use the
     * "plycl2" colour.
     */
    public final void updateTitleLabel() {
        final String usetl = this.getStringAttr("usetl");
        final String fana = this.getStringAttr("fana");
        if (!"".equals(usetl)) {
            super.sprite.setTitleLabel(usetl, Integer.parseInt(MainMIDlet.gameProps.getString("plycl2"), 16), 0);
            return;
        }
        if (!"".equals(fana)) {
            super.sprite.setTitleLabel(fana, Integer.parseInt(MainMIDlet.gameProps.getString("plycl2"), 16), 0);
            return;
        }
        super.sprite.setTitleLabel("", Integer.parseInt(MainMIDlet.gameProps.getString("plycl2"), 16), 0);
    }
    
    /**
     * "leftt" and "rigtt" use the hand codes from rebuildBody, so they need a prior rebuildBody.
     * Every other key reads the "pos" attribute of the "role" definition; a pos of P gives
     * "role_P".
     */
    private String rolePrefix(final String s) {
        if ("leftt".equals(s)) {
            return new StringBuffer().append("role_").append(this.leftPart).toString();
        }
        if ("rigtt".equals(s)) {
            return new StringBuffer().append("role_").append(this.rightPart).toString();
        }
        return new StringBuffer().append("role_").append(DataModule.loadDefinition("role").getAttrText(s, "pos")).toString();
    }
    
    /**
     * Fires a change for one property key so listeners re-read it through interact.
     */
    public final void refresh(final String s) {
        this.fireProperty(s);
    }
    
    /**
     * Fires the team, ratio, percent and job keys together, so each bound view reads them again
     * through interact.
     */
    public final void refreshStats() {
        this.fireProperty("t1");
        this.fireProperty("t2");
        this.fireProperty("t3");
        this.fireProperty("pthp");
        this.fireProperty("ptmp");
        this.fireProperty("ptexp");
        this.fireProperty("prcet");
        this.fireProperty("job");
    }
    
    /**
     * Creates all six tables fresh and drops any earlier contents.
     */
    public static void initCaches() {
        PlayerScreen.firstCache = new Hashtable();
        PlayerScreen.secondCache = new Hashtable();
        PlayerScreen.thirdCache = new Hashtable();
        PlayerScreen.fourthCache = new Hashtable();
        PlayerScreen.fifthCache = new Hashtable();
        PlayerScreen.sixthCache = new Hashtable();
    }
    
    public static void clearCaches() {
        // A reset before the first role (a login that could not connect) makes the tables first.
        if (PlayerScreen.firstCache == null) PlayerScreen.initCaches();
        PlayerScreen.firstCache.clear();
        PlayerScreen.secondCache.clear();
        PlayerScreen.thirdCache.clear();
        PlayerScreen.fourthCache.clear();
        PlayerScreen.fifthCache.clear();
        PlayerScreen.sixthCache.clear();
    }
    
    /**
     * Counts the state's slots whose "capc" is above zero. The slots list is read on every call,
     * not cached.
     */
    public final int countCaptured() {
        final RecordList slots = this.getState().getSlots();
        int n = 0;
        for (int i = 0; i < slots.size(); ++i) {
            if (((ItemPack)slots.get(i)).getInt2("capc") > 0) {
                ++n;
            }
        }
        return n;
    }
    
    /**
     * Each key maps to one branch, and unknown keys fall through to the superclass. With no state,
     * every key yields null. The list keys return an iterator over a cell that is built on first
     * use.
     */
    @Override
    public final Object interact(final String s) {
        if (this.getState() == null) {
            return null;
        }
        final String s2;
        // Returns a new animation built over the sprite's current animation, with the same image
        // at 0,-3 that bindState attaches.
        if ("amt".equals(s2 = s)) {
            final Animation animation;
            (animation = new Animation(this.getSprite().anim, false)).setImage(ModelCache.INSTANCE.getModel("s4.cpng").getImage(), 0, -3);
            return animation;
        }
        if ("pets".equals(s2)) {
            return this.getPets().iterate(null);
        }
        if ("pg".equals(s2)) {
            // Every slot is switched to filter mode 1 before iterating, so that iteration sees the
            // filtered view.
            final RecordList slots = this.getState().getSlots();
            for (Node node = slots.getFirst(); node != null; node = node.getNext()) {
                ((ItemPack)node).setFilterMode(1);
            }
            return slots.iterate(null);
        }
        if ("t3".equals(s2)) {
            return this.getState().getAttrText("team", "3").iterate(null);
        }
        if ("pthp".equals(s2)) {
            // The hp, mp and exp ratios all pass 4 and 3 to formatDecimal along with the current
            // and maximum value.
            return DataModule.formatDecimal(this.getIntAttr("hp"), this.getIntAttr("maxhp"), 4, 3);
        }
        if ("ptmp".equals(s2)) {
            return DataModule.formatDecimal(this.getIntAttr("mp"), this.getIntAttr("maxmp"), 4, 3);
        }
        if ("ptexp".equals(s2)) {
            return DataModule.formatDecimal(this.getIntAttr("exp"), this.getIntAttr("mxexp"), 4, 3);
        }
        if ("prcet".equals(s2)) {
            final int exp = this.getIntAttr("exp");
            final int maxExp = this.getIntAttr("mxexp");
            // Integer division is above zero once exp reaches mxexp, which caps the text at 100%.
            // Otherwise the percent is truncated: exp 45 of 120 gives 4500 / 120 = 37, so "37%".
            if (exp / maxExp > 0) {
                return "100%";
            }
            return new StringBuffer().append(exp * 100 / maxExp).append("%").toString();
        }
        else {
            if ("lskil".equals(s2)) {
                return this.getLiveSkills().iterate(null);
            }
            if ("rmes".equals(s2)) {
                return this.message;
            }
            // "seq" and "rbag" both return the main slot in filter mode 1. "bbg" uses mode 7 and
            // "rston" uses mode 6. Each call changes the shared main slot's mode.
            if ("seq".equals(s2)) {
                final ItemPack mainSlot;
                (mainSlot = this.getState().getMainSlot()).setFilterMode(1);
                return mainSlot;
            }
            if ("job".equals(s2)) {
                // Translates the job code into its display name through the global type table.
                return ChannelType.globalType.getAttr(this.getStringAttr(s2), "name");
            }
            if ("rbag".equals(s2)) {
                final ItemPack mainSlot2;
                (mainSlot2 = this.getState().getMainSlot()).setFilterMode(1);
                return mainSlot2;
            }
            if ("bbg".equals(s2)) {
                final ItemPack mainSlot3;
                (mainSlot3 = this.getState().getMainSlot()).setFilterMode(7);
                return mainSlot3;
            }
            // Equipment part keys end in the set digit 0 or 1. Both groups go to loadPartItem,
            // which splits off that digit.
            if ("rhand0".equals(s2) || "lhand0".equals(s2) || "head0".equals(s2) || "shldr0".equals(s2) || "bosom0".equals(s2) || "leg0".equals(s2) || "glove0".equals(s2) || "wrist0".equals(s2) || "neck0".equals(s2) || "fash0".equals(s2) || "lear0".equals(s2) || "rear0".equals(s2) || "waist0".equals(s2) || "feet0".equals(s2) || "lring0".equals(s2) || "rring0".equals(s2)) {
                return this.loadPartItem(s2);
            }
            if ("rhand1".equals(s2) || "lhand1".equals(s2) || "head1".equals(s2) || "shldr1".equals(s2) || "bosom1".equals(s2) || "leg1".equals(s2) || "glove1".equals(s2) || "wrist1".equals(s2) || "neck1".equals(s2) || "fash1".equals(s2) || "lear1".equals(s2) || "rear1".equals(s2) || "waist1".equals(s2) || "feet1".equals(s2) || "lring1".equals(s2) || "rring1".equals(s2)) {
                return this.loadPartItem(s2);
            }
            if ("itask".equals(s2)) {
                return this.getTaskList().iterate(null);
            }
            if ("rskil".equals(s2)) {
                return this.getFilteredSkills().iterate(null);
            }
            if ("samt".equals(s2)) {
                // An empty name or the bare ".anmt" means no skill animation is set.
                if (".anmt".equals(this.skillAnimName) || "".equals(this.skillAnimName)) {
                    return null;
                }
                return ModelCache.INSTANCE.getModel(this.skillAnimName);
            }
            else {
                if ("skmes".equals(s2)) {
                    return this.skillMessage;
                }
                if ("skna".equals(s2)) {
                    return this.skillName;
                }
                if ("rston".equals(s2)) {
                    final ItemPack mainSlot4;
                    (mainSlot4 = this.getState().getMainSlot()).setFilterMode(6);
                    return mainSlot4;
                }
                if ("cpet".equals(s2)) {
                    // The cast stores the state's "pet" object as a PetUnit.
                    final DataProvider dataProvider;
                    if ((dataProvider = (PetUnit)this.getState().getObject("pet")) != null) {
                        // Each read copies "point" into "cpoint" and clears "enbd" on the stored
                        // pet, resetting its pending point edits.
                        dataProvider.setValue("cpoint", dataProvider.getValue("point"));
                        dataProvider.setBoolean("enbd", false);
                    }
                    if (dataProvider != null) {
                        return dataProvider;
                    }
                    // Callers always get a provider; it is a blank one when no pet is stored.
                    return new DataProvider();
                }
                else {
                    return super.interact(s2);
                }
            }
        }
    }
    
    /**
     * Checks the worn set chosen by "eqiue". A part with "wearcur" of -1 is skipped. Otherwise it
     * counts as worn at or below a tenth of "wearmax", with integer division: max 200 gives a
     * limit of 20, so 20 returns true and 21 does not.
     */
    public final boolean needsRepair() {
        boolean worn = false;
        final int length = PetUnit.equipSlots.length;
        for (int i = 0; i < length; ++i) {
            final DataModule module;
            if ((module = ((DataModule)this.getState().getSkills().get(this.getState().getByte("eqiue"))).getModule(PetUnit.equipSlots[i])) != null) {
                final DataModule item;
                if (!module.empty && (item = (GameItem)module).getInt2("wearcur") != -1 && item.getInt2("wearcur") <= item.getInt2("wearmax") / 10) {
                    return true;
                }
            }
        }
        return worn;
    }
    
    /**
     * Copies each task row into the "itask" cell on the first call only. If no rows exist, the
     * cell stays null and a new empty list is returned, and the next call tries again.
     */
    public final RecordList getTaskList() {
        if (this.getCell("itask") == null) {
            final TableReader tableReader = (TableReader)this.getState().getModule("tasks");
            final RecordList records = tableReader.getRows();
            TaskInfo next;
            for (TaskInfo task = (TaskInfo)records.getFirst(); task != null; task = next) {
                // The next node is read before bindCell, so the walk follows the source table even
                // if binding relinks the node.
                next = (TaskInfo)task.getNext();
                this.bindCell("itask", task);
            }
        }
        final RecordList list;
        if ((list = this.getCell("itask")) == null) {
            return new RecordList();
        }
        return list;
    }
    
    /**
     * Linear search by id over the cached task list. It returns null when no task matches.
     */
    public final TaskInfo findTask(final int n) {
        for (TaskInfo taskInfo = (TaskInfo)this.getTaskList().getFirst(); taskInfo != null; taskInfo = (TaskInfo)taskInfo.getNext()) {
            if (n == taskInfo.getId()) {
                return taskInfo;
            }
        }
        return null;
    }
    
    /**
     * A task whose "state" is "fin" is bound through bindCellWithOptions, with the list's current
     * first task as reference and the flag false. Any other task is bound plainly. The change is
     * then fired.
     */
    public final void applyTask(final TaskInfo taskInfo) {
        final TaskInfo taskInfo2 = (TaskInfo)this.getTaskList().getFirst();
        if ("fin".equals(taskInfo.getString2("state"))) {
            this.bindCellWithOptions("itask", taskInfo, taskInfo2, false);
        }
        else {
            this.bindCell("itask", taskInfo);
        }
        this.fireProperty("itask");
    }
    
    /**
     * Removes the task with id n from "itask". When no task matches, findTask's null is passed on
     * to unbindCell.
     */
    public final void selectTask(final int n) {
        this.unbindCell("itask", this.findTask(n));
    }
    
    /**
     * Always builds six entries: three stone slots with spacers between them.
     */
    private RecordList getLiveSkills() {
        return this.buildLiveSkills(6);
    }
    
    /**
     * Builds the cell once. Positions 0, 2 and 4 become slots with idx 0, 1 and 2. The first
     * "lsnm" slots are unlocked and read the "lives" row at their own index. With "lsnm" of 2, idx
     * 0 and 1 are filled or empty and idx 2 is locked (-1).
     */
    private RecordList buildLiveSkills(final int n) {
        if (this.getCell("lskil") == null) {
            this.liveSlotStates = new byte[3];
            // More than three only leaves "remaining" positive after the loop, because the loop
            // visits just three slots.
            int remaining = this.getState().getByte("lsnm");
            this.liveSkillCount = remaining;
            int slot = 0;
            for (int i = 0; i < 6; ++i) {
                final GameItem gameItem = new GameItem();
                // even positions hold stone slots, odd positions are spacers
                if (i % 2 == 0) {
                    gameItem.setInt("idx", slot);
                    if (remaining > 0) {
                        final int index = slot;
                        final TableReader lives = (TableReader)this.getState().getModule("lives");
                        final Event event = lives.getRows().iterate(null);
                        DataModule dataModule;
                        int k = 0;
                        // Walks the iterator up to the row at position idx. A table with fewer
                        // rows leaves dataModule null, and the slot is treated as empty.
                        while (true) {
                            if (k >= event.size()) {
                                dataModule = null;
                                break;
                            }
                            final DataModule candidate = (GameItem)event.next();
                            if (index == k) {
                                dataModule = candidate;
                                break;
                            }
                            ++k;
                        }
                        if (dataModule == null || dataModule.empty) {
                            gameItem.setValue("pic", PlayerScreen.emptySlotImage);
                            gameItem.setBoolean("fous", true);
                            this.liveSlotStates[slot] = 0;
                        }
                        else {
                            // A filled slot takes the row's data. Its picture comes from the row's
                            // "icon" plus ".cpng" when that icon is set.
                            gameItem.copyFrom(dataModule);
                            final String s;
                            if ((s = dataModule.getString2("icon")) != null && !"".equals(s)) {
                                gameItem.setValue("pic", ModelCache.INSTANCE.getModel(new StringBuffer().append(s).append(".cpng").toString()).getImage());
                            }
                            gameItem.setBoolean("fous", true);
                            this.liveSlotStates[slot] = 1;
                        }
                        --remaining;
                    }
                    else {
                        gameItem.setBoolean("fous", true);
                        gameItem.setValue("pic", PlayerScreen.lockedSlotImage);
                        this.liveSlotStates[slot] = -1;
                    }
                    ++slot;
                }
                else {
                    gameItem.setBoolean("fous", false);
                }
                this.bindCell("lskil", gameItem);
            }
        }
        final RecordList list;
        if ((list = this.getCell("lskil")) == null) {
            return new RecordList();
        }
        return list;
    }
    
    /**
     * Looks up by id. It builds the cell first when needed, so it is safe to call before the list
     * was ever read.
     */
    public final GameItem findLiveSkill(final int n) {
        RecordList list;
        if ((list = this.getCell("lskil")) == null) {
            list = this.buildLiveSkills(6);
        }
        for (GameItem gameItem = (GameItem)list.getFirst(); gameItem != null; gameItem = (GameItem)gameItem.getNext()) {
            if (n == gameItem.getId()) {
                return gameItem;
            }
        }
        return null;
    }
    
    /**
     * Fills the first entry that is marked "fous" and is empty. Spacers have "fous" false, so they
     * are never chosen. The new item keeps the slot's idx and is swapped in place with
     * bindCellWithOptions before the old entry is unbound. The change is fired even when nothing
     * was placed.
     */
    public final void equipLiveSkill(final GameItem gameItem) {
        final RecordList buildLiveSkills = this.buildLiveSkills(6);
        GameItem gameItem2;
        for (GameItem gameItem3 = (GameItem)buildLiveSkills.getFirst(); gameItem3 != null; gameItem3 = gameItem2) {
            gameItem2 = (GameItem)gameItem3.getNext();
            if (!gameItem3.getBoolean("fous") || !gameItem3.empty) {
                continue;
            }
            final GameItem gameItem4 = new GameItem();
            final int idx = Integer.parseInt(gameItem3.getValue("idx").toString());
            gameItem4.setInt("idx", idx);
            gameItem4.copyFrom(gameItem);
            gameItem4.setBoolean("fous", true);
            final String s;
            if ((s = gameItem.getString2("icon")) != null && !"".equals(s)) {
                gameItem4.setValue("pic", ModelCache.INSTANCE.getModel(new StringBuffer().append(s).append(".cpng").toString()).getImage());
            }
            this.bindCellWithOptions("lskil", gameItem4, gameItem3, true);
            this.unbindCell("lskil", gameItem3);
            this.liveSlotStates[idx] = 1;
            break;
        }
        this.fireProperty("lskil");
    }
    
    /**
     * Finds the entry with the same id as the selected stone and swaps it for a fresh empty slot
     * with the same idx. It sets that slot's state to 0 and shows the stone message. The change
     * fires either way.
     */
    public final void removeLiveSkill() {
        final RecordList buildLiveSkills = this.buildLiveSkills(6);
        GameItem gameItem;
        for (GameItem gameItem2 = (GameItem)buildLiveSkills.getFirst(); gameItem2 != null; gameItem2 = gameItem) {
            gameItem = (GameItem)gameItem2.getNext();
            if (gameItem2.getId() != this.getSelectedStone().getId()) {
                continue;
            }
            final DataProvider cleared = new GameItem();
            final int idx = Integer.parseInt(gameItem2.getValue("idx").toString());
            cleared.setInt("idx", idx);
            cleared.setBoolean("fous", true);
            cleared.setValue("pic", PlayerScreen.emptySlotImage);
            this.bindCellWithOptions("lskil", cleared, gameItem2, true);
            this.unbindCell("lskil", gameItem2);
            this.liveSlotStates[idx] = 0;
            SkillCommandHandler.setSkillText(Game.getString("SKILL_LIVE_STONE_MES"));
            break;
        }
        this.fireProperty("lskil");
    }
    
    /**
     * Spacers have no "idx" value, so the null check skips them. It returns null for an index that
     * no slot carries.
     */
    public final GameItem findLiveSkillByIdx(final int n) {
        final Event event = this.buildLiveSkills(6).iterate(null);
        for (int i = 0; i < event.size(); ++i) {
            final GameItem gameItem;
            if ((gameItem = (GameItem)event.next()).getValue("idx") != null && n == Integer.parseInt(gameItem.getValue("idx").toString())) {
                return gameItem;
            }
        }
        return null;
    }
    
    /**
     * Builds the cell once. Real pets are taken until the first empty row, and each gets id "pe"
     * plus its position and flags for open, fighting (not resting) and bound. The list is then
     * padded to four with blank entries. A blank at position i is open when i is below "plnm": one
     * pet with "plnm" 3 gives open blanks at 1 and 2 and a locked blank at 3.
     */
    public final RecordList getPets() {
        if (this.getCell("pets") == null) {
            final TableReader tableReader = (TableReader)this.getState().getModule("pets");
            final RecordList petList = tableReader.getRows();
            final byte unlocked = this.getState().getByte("plnm");
            int n2 = 0;
            PetUnit playerCharacter = (PetUnit)petList.getFirst();
            while (playerCharacter != null) {
                if (playerCharacter.empty) {
                    break;
                }
                // The successor is read before bindCell, as in getTaskList.
                final PetUnit playerCharacter2 = (PetUnit)playerCharacter.getNext();
                playerCharacter.setValue("id", new StringBuffer().append("pe").append(n2).toString());
                playerCharacter.setBoolean("open", true);
                playerCharacter.setBoolean("vopen", false);
                playerCharacter.setBoolean("vfigt", !playerCharacter.isResting());
                playerCharacter.setBoolean("vbind", playerCharacter.isBound());
                this.bindCell("pets", playerCharacter);
                playerCharacter = playerCharacter2;
                ++n2;
            }
            final RecordList added;
            // Padding starts after however many pets were bound. Five or more pets leave no
            // padding.
            for (int i = ((added = this.getCell("pets")) != null) ? added.size() : 0; i < 4; ++i) {
                final DataProvider dataProvider = new PetUnit();
                if (i <= unlocked - 1) {
                    dataProvider.setBoolean("open", true);
                    dataProvider.setBoolean("vopen", false);
                    dataProvider.setBoolean("vfigt", false);
                    dataProvider.setBoolean("vbind", false);
                }
                else {
                    dataProvider.setBoolean("open", false);
                    dataProvider.setBoolean("vopen", true);
                    dataProvider.setBoolean("vfigt", false);
                    dataProvider.setBoolean("vbind", false);
                }
                this.bindCell("pets", dataProvider);
            }
        }
        final RecordList list;
        if ((list = this.getCell("pets")) == null) {
            return new RecordList();
        }
        return list;
    }
    
    /**
     * Returns null when isInited is true. A state of type "srle" returns its stored "epet". A
     * state of type "role" returns the first non-empty, non-resting pet in list order. Any other
     * type returns null.
     */
    public final PetUnit findActivePet() {
        if (this.isInited()) {
            return null;
        }
        if (this.getState().isTypeOf("srle")) {
            return (PetUnit)this.getState().getObject("epet");
        }
        if (this.getState().isTypeOf("role")) {
            final Event event = this.getPets().iterate(this);
            while (event.hasNext()) {
                final PetUnit playerCharacter = (PetUnit)event.next();
                if (!playerCharacter.empty && !playerCharacter.isResting()) {
                    return playerCharacter;
                }
            }
        }
        return null;
    }
    
    /**
     * Linear search by id over the pets list, which is built on demand.
     */
    public final PetUnit findPetById(final int n) {
        for (PetUnit playerCharacter = (PetUnit)this.getPets().getFirst(); playerCharacter != null; playerCharacter = (PetUnit)playerCharacter.getNext()) {
            if (n == playerCharacter.getId()) {
                return playerCharacter;
            }
        }
        return null;
    }
    
    /**
     * Swaps the entry with id n for the given pet in the same position, then unbinds the old one.
     * The change fires even when no id matched.
     */
    public final void replacePet(final int n, final PetUnit playerCharacter) {
        final RecordList pets = this.getPets();
        for (PetUnit playerCharacter2 = (PetUnit)pets.getFirst(); playerCharacter2 != null; playerCharacter2 = (PetUnit)playerCharacter2.getNext()) {
            if (n == playerCharacter2.getId()) {
                this.bindCellWithOptions("pets", playerCharacter, playerCharacter2, true);
                this.unbindCell("pets", playerCharacter2);
                break;
            }
        }
        this.fireProperty("pets");
    }
    
    /**
     * Puts the pet into the first entry that is empty and has "open" set, so locked padding blanks
     * are skipped.
     */
    public final void replaceClosedPet(final PetUnit playerCharacter) {
        final RecordList pets = this.getPets();
        for (PetUnit i = (PetUnit)pets.getFirst(); i != null; i = (PetUnit)i.getNext()) {
            final PetUnit playerCharacter2 = i;
            if (!i.empty || !i.getBoolean("open")) {
                continue;
            }
            this.bindCellWithOptions("pets", playerCharacter, playerCharacter2, true);
            this.unbindCell("pets", playerCharacter2);
            break;
        }
        this.fireProperty("pets");
    }
    
    /**
     * Counts entries whose empty flag is false, reading every entry of the four-or-more pets list.
     */
    public final int countOpenPets() {
        final RecordList pets = this.getPets();
        int n = 0;
        for (int i = 0; i < pets.size(); ++i) {
            if (!((PetUnit)pets.get(i)).empty) {
                ++n;
            }
        }
        return n;
    }
    
    /**
     * Returns a fresh list of copies each call, leaving out skills of type "bdjn". Edits to the
     * result do not reach the cached "rskil" cell.
     */
    private RecordList getFilteredSkills() {
        final RecordList recordList = new RecordList();
        final RecordList skills = this.getSkills();
        for (Node next = skills.getFirst(); next != null; next = next.getNext()) {
            final DataModule gameItem;
            if (!"bdjn".equals((gameItem = (GameItem)next).getString2("type"))) {
                final GameItem gameItem2;
                (gameItem2 = new GameItem()).copyFrom(gameItem);
                recordList.add((Node)gameItem2);
            }
        }
        return recordList;
    }
    
    /**
     * Copies the "skils" rows into the "rskil" cell on the first call. When no rows exist, a new
     * empty list is returned each time.
     */
    public final RecordList getSkills() {
        RecordList list;
        if ((list = this.getCell("rskil")) == null) {
            final TableReader tableReader = (TableReader)this.getState().getModule("skils");
            final RecordList records = tableReader.getRows();
            GameItem next;
            for (GameItem gameItem = (GameItem)records.getFirst(); gameItem != null; gameItem = next) {
                next = (GameItem)gameItem.getNext();
                this.bindCell("rskil", gameItem);
            }
            list = this.getCell("rskil");
        }
        if (list == null) {
            return new RecordList();
        }
        return list;
    }
    
    /**
     * Linear search by id over the cached skills. It returns null when no skill matches.
     */
    public final GameItem findSkill(final int n) {
        for (GameItem gameItem = (GameItem)this.getSkills().getFirst(); gameItem != null; gameItem = (GameItem)gameItem.getNext()) {
            if (n == gameItem.getId()) {
                return gameItem;
            }
        }
        return null;
    }
    
    /**
     * Binds one more skill into the cached "rskil" list.
     */
    public final void addSkill(final GameItem gameItem) {
        this.bindCell("rskil", gameItem);
    }
    
    /**
     * Does nothing when no skill has that id.
     */
    public final void removeSkill(final int n) {
        final GameItem skill;
        if ((skill = this.findSkill(n)) != null) {
            this.unbindCell("rskil", skill);
        }
    }
    
    /**
     * Splits the key into part name and set digit: "rhand0" gives part "rhand" in set 0. It marks
     * the part module with its "part" name. An empty module also gets the default icon of that
     * part from the equipment type table. The set digit must be a single character.
     */
    private Object loadPartItem(final String s) {
        final String substring = s.substring(0, s.length() - 1);
        final String substring2 = s.substring(s.length() - 1, s.length());
        final DataModule part;
        (part = ((DataModule)this.getState().getSkills().get(Byte.parseByte(substring2))).getModule(substring)).setString("part", substring);
        if (part.empty) {
            part.setString("icon", ChannelType.equip1Type.getAttr(substring, "value"));
            return part;
        }
        return part;
    }
    
    /**
     * Index of the equipment set currently worn. It picks the entry in the state's getSkills list.
     */
    public final byte getEquipId() {
        return this.getState().getByte("eqiue");
    }
    
    /**
     * Looks only in the worn set and returns the non-empty part with id n, or null.
     */
    public final GameItem findEquippedPart(final int n) {
        final DataModule dataModule = (DataModule)this.getState().getSkills().get(this.getEquipId());
        for (int i = 0; i < PetUnit.equipSlots.length; ++i) {
            final DataModule module;
            if ((module = dataModule.getModule(PetUnit.equipSlots[i])) != null) {
                final GameItem item;
                if (!module.empty && (item = (GameItem)module).getId() == n) {
                    return item;
                }
            }
        }
        return null;
    }
    
    /**
     * Number of equipment sets. reload, refreshItems and prevIndex loop or wrap over it.
     */
    public final int getItemTypeCount() {
        return this.getState().getSkills().size();
    }

    /**
     * Empties the worn rows of the equipment page, the cells "wq" + set; reload lists them again.
     */
    public final PlayerScreen refreshItems() {
        for (int k = 0; k < this.getItemTypeCount(); ++k) {
            this.removeCell("wq" + k);
        }
        return this;
    }

    /**
     * Lists the worn parts of each equipment set as the cells "wq" + set (the worn rows of reql,
     * each bound to its part module, so "menu" sees a GameItem outside "bg0").
     */
    public final void reload() {
        for (int k = 0; k < this.getItemTypeCount(); ++k) {
            for (int i = 0; i < PetUnit.equipSlots.length; ++i) {
                // The key is the slot name plus the set index, such as "head" and 1 giving
                // "head1", the same shape interact sends to loadPartItem.
                final GameItem part = (GameItem)this.getValue(PetUnit.equipSlots[i] + k);
                if (part != null && !part.empty) {
                    this.bindCell("wq" + k, part);
                }
            }
        }
    }
    
    /**
     * Steps back one set and wraps from 0 to the last. With two sets, 0 goes to 1 and 1 goes to 0.
     */
    public final int prevIndex(int n) {
        if (n - 1 < 0) {
            n = this.getItemTypeCount() - 1;
        }
        else {
            --n;
        }
        return n;
    }
    
    public final MonsterActor getParty() {
        return this.party;
    }
    
    /**
     * Copies into the existing companion's state, so party must already have been made by
     * bindState.
     */
    public final void addToParty(final PetUnit playerCharacter) {
        this.party.getState().copyFrom(playerCharacter);
    }
    
    /**
     * Works only while isActive. For "cj" and "cj1" it sends command 3,1 with the current player's
     * "cmpid", the target, gridY and then gridX, in that order. For "jb" it creates one
     * ScriptRunner per reference and stores it as the listener, then runs "onStep" with empty
     * arguments on every action.
     */
    @Override
    public final Object onAction(final int n, final Object o) {
        if (!this.isActive()) {
            return null;
        }
        final ResourceRef resourceRef;
        if ((resourceRef = (ResourceRef)o) != null) {
            if (resourceRef.name.equals("cj") || resourceRef.name.equals("cj1")) {
                MainMIDlet.gameMenu.createCommand((byte)3, (byte)1).writeInt(PlayerScreen.current.getIntAttr("cmpid")).writeString(resourceRef.target).writeInt(resourceRef.gridY).writeInt(resourceRef.gridX).dispatch();
            }
            else if (resourceRef.name.equals("jb")) {
                if (resourceRef.getListener() == null) {
                    final ScriptRunner scriptRunner;
                    (scriptRunner = new ScriptRunner(resourceRef.data, resourceRef)).setPlayer(this);
                    resourceRef.setListener(scriptRunner);
                }
                ((ScriptRunner)resourceRef.getListener()).execute("onStep", new Vector());
            }
        }
        return null;
    }
    
    /**
     * Resets the cursor, the stone index and the three visible rows on every mode change. The
     * masks are created on first use and the trees are re-split only when gridDirty is set. Mode 2
     * keeps the previous currentRows. The note and preview update last, from the new selection.
     */
    public final void setMode(final int i) {
        this.mode = i;
        this.cursor[0] = 0;
        this.cursor[1] = 0;
        this.stoneIndex = 0;
        this.visibleRows = 3;
        if (this.stoneMask == null) {
            this.stoneMask = Bytes.create(38, 39, 2130706432);
        }
        if (this.lockMask == null) {
            this.lockMask = Bytes.create(16, 18, 2130706432);
        }
        if (this.gridDirty) {
            this.primaryRows = splitByRow(this.skillGrid[0]);
            if (this.skillGrid.length > 1) {
                this.secondaryRows = splitByRow(this.skillGrid[1]);
            }
            this.gridDirty = false;
        }
        if (this.mode == 0) {
            this.currentRows = this.primaryRows;
        }
        else if (this.mode == 1) {
            this.currentRows = this.secondaryRows;
        }
        SkillCommandHandler.setSkillNote(this.getSelectionText());
        SkillCommandHandler.instance.updatePreview(this.getSelectedItem());
    }
    
    /**
     * Unlocks the selected stone slot. It shows the empty picture, turns a locked state (-1) into
     * 0, and raises the unlocked count by one up to 3, writing it back as "lsnm". A filled slot
     * keeps its state.
     */
    public final void consumeStone() {
        this.findLiveSkillByIdx(this.stoneIndex).setValue("pic", PlayerScreen.emptySlotImage);
        if (this.liveSlotStates[this.stoneIndex] == -1) {
            this.liveSlotStates[this.stoneIndex] = 0;
        }
        if (this.liveSkillCount < 3) {
            ++this.liveSkillCount;
            this.setInt("lsnm", this.liveSkillCount);
        }
        SkillCommandHandler.setSkillText(Game.getString("SKILL_LIVE_STONE_MES"));
    }
    
    /**
     * The live slot entry whose idx is the stone cursor, or null if none carries it.
     */
    public final GameItem getSelectedStone() {
        return this.findLiveSkillByIdx(this.stoneIndex);
    }
    
    /**
     * State of the selected live slot: 1, 0 or -1 as kept in liveSlotStates.
     */
    public final int getStoneState() {
        return this.liveSlotStates[this.stoneIndex];
    }
    
    /**
     * Same as handleKey, kept as a second entry point.
     */
    public final boolean handleAction(final byte b, final int n, final int n2) {
        return this.handleKey(b, n, n2);
    }

    /** True when the player walks alone or heads the team. */
    public final boolean isLeader() {
        return this.roster == null || this.roster.actors.size() == 0 || this.roster.getActor(0) == this;
    }

    /** A key or tap on the map: the pet leaves its idle pose. */
    public final void onInput() {
        if (this.party != null) {
            this.party.onCommand(0);
        }
    }

    /**
     * The id of the bound state.
     */
    public final int getRoleId() {
        return this.getState().getId();
    }

    /**
     * Handles only event type 10. Key 1 moves back a row, 2 forward, 4 back a column, 8 forward,
     * and 16 opens the options. In mode 2 the slots form a diamond: 0 on top, 1 left, 2 right, 3
     * at the bottom. So up from 2 jumps to 0 and down from 1 jumps to 3. A handled key returns
     * true even when the cursor is already at an edge.
     */
    public final boolean handleKey(final byte b, final int n, final int n2) {
        if (b == 10) {
            switch (this.mode) {
                case 2: {
                    switch (n2) {
                        case 1: {
                            if (this.stoneIndex <= 0) {
                                return true;
                            }
                            if (this.stoneIndex == 2) {
                                this.stoneIndex -= 2;
                            }
                            else {
                                --this.stoneIndex;
                            }
                            SkillCommandHandler.setSkillNote(this.getSelectionText());
                            return true;
                        }
                        case 2: {
                            if (this.stoneIndex >= 3) {
                                return true;
                            }
                            if (this.stoneIndex == 1) {
                                this.stoneIndex += 2;
                            }
                            else {
                                ++this.stoneIndex;
                            }
                            SkillCommandHandler.setSkillNote(this.getSelectionText());
                            return true;
                        }
                        case 4: {
                            if (this.stoneIndex > 0) {
                                --this.stoneIndex;
                                SkillCommandHandler.setSkillNote(this.getSelectionText());
                            }
                            return true;
                        }
                        case 8: {
                            if (this.stoneIndex < 3) {
                                ++this.stoneIndex;
                                SkillCommandHandler.setSkillNote(this.getSelectionText());
                            }
                            return true;
                        }
                        case 16: {
                            this.openStoneMenu();
                            return true;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    switch (n2) {
                        case 1: {
                            this.moveRow(false);
                            SkillCommandHandler.instance.updatePreview(this.getSelectedItem());
                            SkillCommandHandler.setSkillNote(this.getSelectionText());
                            return true;
                        }
                        case 2: {
                            this.moveRow(true);
                            SkillCommandHandler.instance.updatePreview(this.getSelectedItem());
                            SkillCommandHandler.setSkillNote(this.getSelectionText());
                            return true;
                        }
                        case 4: {
                            this.moveColumn(false);
                            SkillCommandHandler.instance.updatePreview(this.getSelectedItem());
                            SkillCommandHandler.setSkillNote(this.getSelectionText());
                            return true;
                        }
                        case 8: {
                            this.moveColumn(true);
                            SkillCommandHandler.instance.updatePreview(this.getSelectedItem());
                            SkillCommandHandler.setSkillNote(this.getSelectionText());
                            return true;
                        }
                        case 16: {
                            this.openSkillOptions();
                            return true;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns true, with nothing done, when no grid exists or a dialog is open. Event 21 hit-tests
     * cells, 20 starts a drag, 22 moves the cursor row per rowSpacing dragged, and 23 ends the
     * drag. The result is false otherwise.
     */
    public final boolean handlePointer(final byte type, final int x, final int y) {
        if (this.skillGrid == null) {
            return true;
        }
        if (Game.getInstance().getDialog() != null) {
            return true;
        }
        if (type == 21) {
            switch (this.mode) {
                case 0:
                case 1: {
                    final int[][] cells = (this.mode == 0) ? this.primaryCells : this.secondaryCells;
                    for (int i = 0; i < this.currentRows.length; ++i) {
                        for (int n2 = 0; n2 < this.currentRows[i].length; ++n2) {
                            final byte b = this.currentRows[i][n2].getByte("werex");
                            final byte b2 = this.currentRows[i][n2].getByte("werey");
                            // Same scroll rule as paint. The offset is s = cursor[1] minus
                            // visibleRows. When s is zero or less, the slot is row*4 + column.
                            // Otherwise rows above s get -2 and are skipped, and lower rows shift
                            // up by s. With cursor row 5 and 3 visible rows, s is 2, so row 4,
                            // column 2 uses slot (4-2)*4+2 = 10 for its y.
                            int index2 = (this.cursor[1] - this.visibleRows <= 0) ? ((b2 << 2) + b) : (this.cursor[1] - this.visibleRows);
                            if (this.cursor[1] - this.visibleRows > 0 && b2 < index2) {
                                index2 = -2;
                            }
                            else if (this.cursor[1] - this.visibleRows > 0 && b2 >= index2) {
                                index2 = (b2 - this.cursor[1] + this.visibleRows << 2) + b;
                            }
                            // The x comes from the unscrolled slot and the y from the scrolled
                            // one. The box is 16 by 18, offset -8,-9 to centre it, plus the panel
                            // origin because the layout is panel-relative.
                            if (index2 >= 0 && hitTest(x, y, cells[2 * ((b2 << 2) + b)][0] - 8 + this.panelX, cells[index2 * 2 + 1][0] - 9 + this.panelY, 16, 18)) {
                                // A tap on the selected cell opens its options; a tap on another
                                // cell only moves the cursor and updates the note.
                                if (this.cursor[0] == b && this.cursor[1] == b2) {
                                    this.openSkillOptions();
                                }
                                else {
                                    this.cursor[0] = b;
                                    this.cursor[1] = b2;
                                    SkillCommandHandler.instance.updatePreview(this.getSelectedItem());
                                    SkillCommandHandler.setSkillNote(this.getSelectionText());
                                }
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    for (int j = 0; j < this.stoneCells.length / 2; ++j) {
                        // Each stone box is 38 by 39, centred on its point. A first tap selects
                        // the stone and a second tap on the same stone opens its menu.
                        if (hitTest(x, y, this.stoneCells[j * 2] - 19 + this.panelX, this.stoneCells[j * 2 + 1] - 19 + this.panelY, 38, 39)) {
                            if (this.stoneIndex == j) {
                                this.openStoneMenu();
                            }
                            else {
                                this.stoneIndex = j;
                            }
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (type == 20) {
            this.dragStartY = y;
            this.dragSteps = 0;
        }
        int distance;
        // Each further multiple of rowSpacing moves one row. With spacing 20, a 45 px drag moves
        // at 20 and again at 40. Dragging up raises the row, but only while it is at most
        // currentRows.length minus visibleRows; dragging down stops at 0.
        if (type == 22 && (distance = Math.abs(y - this.dragStartY)) / PlayerScreen.rowSpacing > this.dragSteps) {
            this.dragSteps = distance / PlayerScreen.rowSpacing;
            if (this.dragStartY - y > 0) {
                if (this.cursor[1] <= this.currentRows.length - this.visibleRows) {
                    ++this.cursor[1];
                }
            }
            else if (this.cursor[1] > 0) {
                --this.cursor[1];
            }
            SkillCommandHandler.instance.updatePreview(this.getSelectedItem());
            SkillCommandHandler.setSkillNote(this.getSelectionText());
        }
        if (type == 23) {
            this.dragStartY = 0;
            this.dragSteps = 0;
        }
        return false;
    }
    
    /**
     * Point-in-rectangle test that includes all four edges, so a point exactly width or height
     * past the origin still hits.
     */
    private static boolean hitTest(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        return n >= n3 && n <= n3 + n5 && n2 >= n4 && n2 <= n4 + n6;
    }
    
    /**
     * Does nothing with no selection. Stone slot 3 needs the current player's "grade" of 40 or
     * more, otherwise it shows a dialog. The options follow stoneStates, and the menu opens under
     * page id "ptskill".
     */
    private void openStoneMenu() {
        final DataModule selected;
        if ((selected = this.getSelectedItem()) == null) {
            return;
        }
        if (PlayerScreen.current.getIntAttr("grade") < 40 && this.stoneIndex == 3) {
            MainMIDlet.buildFirmDialog(Game.getString("SKILL_STONE_MES"));
            return;
        }
        final DataProvider dataProvider = new DataProvider();
        final PropertyModel menu = PropertyModel.load("tskill");
        if (this.stoneStates[this.stoneIndex] == -1) {
            dataProvider.bindCell("opts", MainMIDlet.buildItem(menu, "open"));
        }
        else if (this.stoneStates[this.stoneIndex] == 0) {
            dataProvider.bindCell("opts", MainMIDlet.buildItem(menu, "mosa"));
        }
        else {
            // Each bindCell adds one entry to "opts", so both options appear.
            dataProvider.bindCell("opts", MainMIDlet.buildItem(menu, "mes"));
            dataProvider.bindCell("opts", MainMIDlet.buildItem(menu, "shift"));
        }
        dataProvider.setValue("pid", "ptskill");
        MainMIDlet.loadResult("optn", dataProvider, true);
    }
    
    /**
     * "mes" is always offered. A "tale" not of type "other" adds "tran". Otherwise "lean" is added
     * while "currn" is below "curra", unless it is a "tale" with "wheta" equal to "xttf". A "tale"
     * of type "other" also adds "smes". So an "other" tale at 1 of 3 gets mes, lean and smes.
     */
    public final void openSkillOptions() {
        final DataModule selectedItem;
        if ((selectedItem = this.getSelectedItem()) == null) {
            return;
        }
        final DataProvider dataProvider = new DataProvider();
        final PropertyModel menu = PropertyModel.load("tskill");
        dataProvider.bindCell("opts", MainMIDlet.buildItem(menu, "mes"));
        if (selectedItem.isTypeOf("tale") && !selectedItem.getString2("type").equals("other")) {
            dataProvider.bindCell("opts", MainMIDlet.buildItem(menu, "tran"));
        }
        else if ((!selectedItem.isTypeOf("tale") || !"xttf".equals(selectedItem.getString2("wheta"))) && selectedItem.getShort("currn") < selectedItem.getShort("curra")) {
            dataProvider.bindCell("opts", MainMIDlet.buildItem(menu, "lean"));
        }
        if (selectedItem.isTypeOf("tale") && selectedItem.getString2("type").equals("other")) {
            dataProvider.bindCell("opts", MainMIDlet.buildItem(menu, "smes"));
        }
        dataProvider.setValue("pid", "ptalt");
        MainMIDlet.loadResult("optn", dataProvider, true);
    }
    
    /**
     * Searches all three grids in order and returns the first entry with id n, or null.
     */
    public final DataModule findGridItem(final int n) {
        for (int i = 0; i < this.skillGrid.length; ++i) {
            for (int j = 0; j < this.skillGrid[i].length; ++j) {
                if (n == this.skillGrid[i][j].getId()) {
                    return this.skillGrid[i][j];
                }
            }
        }
        return null;
    }
    
    /**
     * In mode 2, returns the slot at stoneIndex if it is empty or of type "skil". In the tree
     * modes, returns the "tale" entry whose column and row equal the cursor. It returns null
     * otherwise.
     */
    public final DataModule getSelectedItem() {
        if (this.mode == 2) {
            for (int i = 0; i < this.skillGrid[2].length; ++i) {
                final DataModule dataModule = this.skillGrid[2][i];
                if ((dataModule.empty || dataModule.isTypeOf("skil")) && this.stoneIndex == i) {
                    return dataModule;
                }
            }
        }
        else {
            for (int j = 0; j < this.currentRows.length; ++j) {
                for (int k = 0; k < this.currentRows[j].length; ++k) {
                    final DataModule dataModule;
                    if ((dataModule = this.currentRows[j][k]).isTypeOf("tale")) {
                        final byte byte1 = dataModule.getByte("werex");
                        final byte byte2 = dataModule.getByte("werey");
                        if (byte1 == this.cursor[0] && byte2 == this.cursor[1]) {
                            return dataModule;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Makes one row per werey value from 0 to the last entry's werey, keeping grid order within
     * each row. Rows with no entries become zero-length arrays: werey values 0, 0, 1, 3 give four
     * rows with row 2 empty.
     */
    private static DataModule[][] splitByRow(final DataModule[] array) {
        final byte byte1;
        final DataModule[][] array2 = new DataModule[(byte1 = array[array.length - 1].getByte("werey")) + 1][];
        for (int i = 0; i < array2.length; ++i) {
            final Vector vector = new Vector();
            for (int j = 0; j < array.length; ++j) {
                final DataModule dataModule;
                if (i == (dataModule = array[j]).getByte("werey")) {
                    vector.addElement(dataModule);
                }
            }
            array2[i] = new DataModule[vector.size()];
            for (int k = 0; k < vector.size(); ++k) {
                array2[i][k] = (DataModule)vector.elementAt(k);
            }
        }
        return array2;
    }
    
    /**
     * The column width is a quarter of panelWidth. The first column sits at a quarter of that plus
     * 10, and the top row at a quarter of panelHeight. A one-row grid starts at a quarter of
     * panelWidth instead. With width 240, height 200 and 16 px icons, columns fall at 25, 85, 145
     * and 205 and rows at 50, 98 and 146.
     */
    private int[][] computeCellPositions(final DataModule[][] array) {
        final int n2 = this.panelWidth >> 2;
        int n6 = this.panelHeight >> 2;
        int n5 = (n2 >> 2) + 10;
        if (array.length == 1) {
            n5 = this.panelWidth >> 2;
            n6 = this.panelHeight >> 2;
        }
        final int[][] array2 = new int[array.length << 2 << 1][2];
        int n7 = 0;
        final int length = array.length;
        // The icon height of the first entry in row 0 sets the row pitch for the whole grid, so
        // row 0 must not be empty. It also updates the static rowSpacing used by drags.
        final int height = array[0][0].getIcon().getHeight();
        PlayerScreen.rowSpacing = height * 2;
        for (int k = 0; k < length; ++k) {
            for (int l = 0; l < 4; ++l) {
                array2[n7 << 1][0] = n5 + l * n2;
                // Row k sits at top + k*height + k*rowSpacing, which is three icon heights per row
                // because rowSpacing is twice the height.
                array2[(n7 << 1) + 1][0] = n6 + k * height + k * PlayerScreen.rowSpacing;
                if (l < array[k].length) {
                    array2[n7 << 1][1] = array[k][l].getByte("werex");
                    array2[(n7 << 1) + 1][1] = array[k][l].getByte("werey");
                }
                ++n7;
            }
        }
        return array2;
    }
    
    /**
     * A talent needs unspent points ("slpot" above zero), and its row must be within the allocated
     * points divided by 12. With "spota" 30 and "slpot" 5, 25 are allocated, so rows up to 2 are
     * allowed. If "fron" names a prerequisite, that entry in currentRows must have "currn" at
     * least "curra"; a prerequisite that is not found means false.
     */
    public final boolean isReachable(final DataModule dataModule) {
        boolean reachable = false;
        if (PlayerScreen.current.getIntAttr("slpot") <= 0) {
            return false;
        }
        final int maxRow = (PlayerScreen.current.getIntAttr("spota") - PlayerScreen.current.getIntAttr("slpot")) / 12;
        if (dataModule.getByte("werey") > maxRow) {
            return false;
        }
        final int int1;
        if ((int1 = dataModule.getInt2("fron")) != -1) {
            for (int i = 0; i < this.currentRows.length; ++i) {
                for (int j = 0; j < this.currentRows[i].length; ++j) {
                    if (this.currentRows[i][j].getId() == int1) {
                        reachable = this.currentRows[i][j].getShort("currn") >= this.currentRows[i][j].getShort("curra");
                        break;
                    }
                }
            }
            return reachable;
        }
        return true;
    }
    
    /**
     * Draws nothing until setMode has split the rows. In mode 2 it draws only the stone diamond.
     * Otherwise it draws the tree with scrolling, prerequisite arrows, lock masks and the selected
     * tooltip, then the header bar with unspent and allocated points.
     */
    @Override
    public final void paint(final Graphics graphics) {
        if (this.skillGrid == null || this.primaryRows == null) {
            return;
        }
        // The first paint takes the widget's position and size and builds every layout, since both
        // sizes start at -1.
        if (this.panelWidth <= 0 && this.panelHeight <= 0) {
            this.panelX = ((World)Game.getRoot().findByText("tskill0")).getX();
            this.panelY = ((World)Game.getRoot().findByText("tskill0")).getY();
            this.panelWidth = ((World)Game.getRoot().findByText("tskill0")).getWidth2();
            this.panelHeight = ((World)Game.getRoot().findByText("tskill0")).getHeight2();
            this.primaryCells = this.computeCellPositions(this.primaryRows);
            if (this.skillGrid.length > 1) {
                this.secondaryCells = this.computeCellPositions(this.secondaryRows);
                final int n = this.panelWidth >> 1;
                final int n2 = this.panelHeight >> 2;
                final int[] array = new int[this.skillGrid[2].length << 1];
                for (int n3 = 0; n3 < this.skillGrid[2].length; ++n3) {
                    // Stone points form a diamond around the middle column: slot 0 at the top,
                    // slots 1 and 2 at 57 px left and right and 39 px lower, and slot 3 at 78 px
                    // lower.
                    int n4 = n;
                    int n5 = n2;
                    if (n3 == 3) {
                        n5 = n2 + 78;
                    }
                    else if (n3 == 1 || n3 == 2) {
                        n4 = ((n3 == 1) ? (n - 57) : (n + 57));
                        n5 = n2 + 39;
                    }
                    array[n3 << 1] = n4;
                    array[(n3 << 1) + 1] = n5;
                }
                this.stoneCells = array;
            }
        }
        if (this.mode == 2) {
            if (this.stoneCells == null) {
                return;
            }
            for (int i = 0; i < this.skillGrid[2].length; ++i) {
                final DataModule dataModule = this.skillGrid[2][i];
                Painter.drawImage(graphics, PlayerScreen.stoneSlotImage, 0, this.stoneCells[i * 2], this.stoneCells[i * 2 + 1], 3);
                if (dataModule != null) {
                    // A filled stone shows its "icon2" image. An empty or missing slot is covered
                    // with the stone mask.
                    if (!dataModule.empty) {
                        Painter.drawImage(graphics, (Image)dataModule.lookupValue("icon2"), 0, this.stoneCells[i * 2], this.stoneCells[i * 2 + 1], 3);
                    }
                    else {
                        this.stoneMask.draw(graphics, this.stoneCells[i * 2], this.stoneCells[i * 2 + 1], 3);
                    }
                }
                else {
                    this.stoneMask.draw(graphics, this.stoneCells[i * 2], this.stoneCells[i * 2 + 1], 3);
                }
                if (this.stoneIndex == i) {
                    Painter.drawImage(graphics, PlayerScreen.selectImage, 0, this.stoneCells[i * 2], this.stoneCells[i * 2 + 1], 3);
                }
            }
            return;
        }
        final int[][] array2 = (this.mode == 0) ? this.primaryCells : this.secondaryCells;
        for (int j = 0; j < this.currentRows.length; ++j) {
            for (int k = 0; k < this.currentRows[j].length; ++k) {
                final Image image = this.currentRows[j][k].getIcon();
                final byte byte1 = this.currentRows[j][k].getByte("werex");
                final byte byte2 = this.currentRows[j][k].getByte("werey");
                // For the "xuet" job, icons and the selection frame are drawn at unscrolled
                // positions, with no background, arrows, lock masks or tooltip.
                if ("xuet".equals(PlayerScreen.current.getStringAttr("job"))) {
                    if (image != null) {
                        Painter.drawImage(graphics, image, 0, array2[2 * ((byte2 << 2) + byte1)][0], array2[2 * ((byte2 << 2) + byte1) + 1][0], 3);
                    }
                    if (this.cursor[0] == byte1 && this.cursor[1] == byte2) {
                        Painter.drawImage(graphics, PlayerScreen.selectImage, 0, array2[2 * ((byte2 << 2) + byte1)][0], array2[2 * ((byte2 << 2) + byte1) + 1][0], 3);
                    }
                }
                else {
                    // rows above the scrolled window get a negative index and are skipped
                    int index = (this.cursor[1] - this.visibleRows <= 0) ? ((byte2 << 2) + byte1) : (this.cursor[1] - this.visibleRows);
                    if (this.cursor[1] - this.visibleRows > 0 && byte2 < index) {
                        index = -2;
                    }
                    else if (this.cursor[1] - this.visibleRows > 0 && byte2 >= index) {
                        index = (byte2 - this.cursor[1] + this.visibleRows << 2) + byte1;
                    }
                    if (index >= 0) {
                        Painter.drawImage(graphics, PlayerScreen.cellBackImage, 0, array2[2 * ((byte2 << 2) + byte1)][0], array2[index * 2 + 1][0], 3);
                        if (image != null) {
                            final int int1;
                            if ((int1 = this.currentRows[j][k].getInt2("fron")) > 0) {
                                // row of the prerequisite skill, -1 when it is not in the grid
                                byte frontRow = -1;
                                search:
                                for (int m = 0; m < this.currentRows.length; ++m) {
                                    for (int p = 0; p < this.currentRows[m].length; ++p) {
                                        if (this.currentRows[m][p].getId() == int1) {
                                            frontRow = this.currentRows[m][p].getByte("werey");
                                            break search;
                                        }
                                    }
                                }
                                // The row gap to the prerequisite. A prerequisite outside the grid
                                // leaves frontRow at -1, so the gap is the row plus one and an
                                // arrow is still drawn.
                                final int n6 = byte2 - frontRow;
                                final int n7 = array2[2 * ((byte2 << 2) + byte1)][0];
                                final int n8 = array2[index * 2 + 1][0];
                                final int n9 = n7;
                                if (n6 > 0) {
                                    final int arrowY = n8 - 8;
                                    Painter.drawImage(graphics, PlayerScreen.arrowHeadImage, 0, n9, arrowY, 33);
                                    // The tip sits 8 px above the cell. Body tiles go up every 2
                                    // px from 14 px above the tip, and there are half of
                                    // rowSpacing*gap - 18 + (gap-1)*14 of them. A gap of 1 with
                                    // spacing 32 gives 14, so 7 tiles.
                                    for (int n10 = PlayerScreen.rowSpacing * n6 - 18 + (n6 - 1) * 14, l = 0; l < n10 / 2; ++l) {
                                        Painter.drawImage(graphics, PlayerScreen.arrowBodyImage, 0, n9, arrowY - 14 - (l << 1), 33);
                                    }
                                }
                            }
                            Painter.drawImage(graphics, image, 0, array2[2 * ((byte2 << 2) + byte1)][0], array2[index * 2 + 1][0], 3);
                        }
                        // Cells that isReachable rejects are covered with the lock mask.
                        if (!this.isReachable(this.currentRows[j][k])) {
                            this.lockMask.draw(graphics, array2[2 * ((byte2 << 2) + byte1)][0], array2[index * 2 + 1][0], 3);
                        }
                        if (this.cursor[0] == byte1 && this.cursor[1] == byte2) {
                            Painter.drawImage(graphics, PlayerScreen.cellSelectImage, 0, array2[2 * ((byte2 << 2) + byte1)][0], array2[index * 2 + 1][0], 3);
                            final DataModule dataModule2 = this.currentRows[j][k];
                            final int n11 = array2[2 * ((byte2 << 2) + byte1)][0];
                            final int n12 = array2[index * 2 + 1][0];
                            final int n13 = n11;
                            final DataModule dataModule3 = dataModule2;
                            graphics.setColor(0);
                            final int n14 = n12 + 10;
                            final int n15 = n13 - 28;
                            // When the tip would pass the panel's right edge, it is drawn toward
                            // the left with the count centred 28 px left of the cell. Otherwise
                            // the count is 28 px right. The text bottom sits 10 px below the cell
                            // centre.
                            if (n13 + PlayerScreen.tipImage.getWidth() > this.panelWidth) {
                                Painter.drawImage(graphics, PlayerScreen.tipImage, 2, n13, n12, 10);
                                graphics.drawString(new StringBuffer().append(dataModule3.getShort("currn")).append("/").append(dataModule3.getShort("curra")).toString(), n15, n14, 33);
                            }
                            else {
                                Painter.drawImage(graphics, PlayerScreen.tipImage, 0, n13, n12, 6);
                                graphics.drawString(new StringBuffer().append(dataModule3.getShort("currn")).append("/").append(dataModule3.getShort("curra")).toString(), n13 + 28, n14, 33);
                            }
                        }
                    }
                }
            }
        }
        // Header bar 20 px tall across the panel with 3 px margins. The unspent "slpot" count is
        // anchored top-left at x 5, and the allocated count ("spota" minus "slpot") top-right 5 px
        // inside the bar.
        graphics.setColor(41409);
        graphics.fillRect(3, 0, this.panelWidth - 6, 20);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("未用技能点:").append(PlayerScreen.current.getIntAttr("slpot")).toString(), 5, 0, 20);
        graphics.drawString(new StringBuffer().append("已分配:").append(PlayerScreen.current.getIntAttr("spota") - PlayerScreen.current.getIntAttr("slpot")).toString(), this.panelWidth - 6 - 5, 0, 24);
    }
    
    /**
     * A "skil" gives its name, a comma, the "lever" label, a colon and its level. A "tale" gives
     * its name, and also a comma, the "currn" label and the count when the count is non-zero. Any
     * other case gives "". A tale at count 2 reads as name, label and 2.
     */
    public final String getSelectionText() {
        final DataModule dataModule = this.getSelectedItem();
        final StringBuffer sb = new StringBuffer();
        if (dataModule != null) {
            if (!dataModule.empty) {
                if (dataModule.isTypeOf("skil")) {
                    sb.append(dataModule.getString2("name")).append(",");
                    sb.append(dataModule.getAttr("lever", "name")).append(":").append(dataModule.getInt2("lever"));
                }
                else if (dataModule.isTypeOf("tale")) {
                    final short short1 = dataModule.getShort("currn");
                    sb.append(dataModule.getString2("name"));
                    if (short1 != 0) {
                        sb.append(",");
                        sb.append(dataModule.getAttr("currn", "name")).append(":").append((int)short1);
                    }
                }
                else {
                    sb.append("");
                }
            }
            else {
                sb.append("");
            }
        }
        else {
            sb.append("");
        }
        return sb.toString();
    }
    
    /**
     * Searches rows from the next one in the chosen direction for an entry in the cursor's column,
     * skipping rows without one. If no row has one, the cursor stays. For example, column 2
     * present only in rows 0 and 3 moves down from 0 straight to 3.
     */
    private void moveRow(final boolean b) {
        for (int n = b ? (this.cursor[1] + 1) : (this.cursor[1] - 1); (!b || n <= this.currentRows.length) && (b || n >= 0); n = (b ? (n + 1) : (n - 1))) {
            boolean b2 = false;
            for (int i = 0; i < this.currentRows.length; ++i) {
                for (int j = 0; j < this.currentRows[i].length; ++j) {
                    final byte byte1 = this.currentRows[i][j].getByte("werex");
                    if (n == this.currentRows[i][j].getByte("werey") && byte1 == this.cursor[0]) {
                        this.cursor[1] = n;
                        b2 = true;
                        break;
                    }
                }
            }
            if (b2) {
                break;
            }
        }
    }
    
    /**
     * Searches the cursor's own row for the next column in the direction, from 0 to 3, skipping
     * gaps. Without a match the cursor stays where it was.
     */
    private void moveColumn(final boolean b) {
        for (int n = b ? (this.cursor[0] + 1) : (this.cursor[0] - 1); (!b || n <= 3) && (b || n >= 0); n = (b ? (n + 1) : (n - 1))) {
            boolean b2 = false;
            for (int i = 0; i < this.currentRows.length; ++i) {
                for (int j = 0; j < this.currentRows[i].length; ++j) {
                    final byte byte1 = this.currentRows[i][j].getByte("werex");
                    final byte byte2 = this.currentRows[i][j].getByte("werey");
                    if (byte1 == n && byte2 == this.cursor[1]) {
                        this.cursor[0] = n;
                        this.cursor[1] = byte2;
                        b2 = true;
                        break;
                    }
                }
            }
            if (b2) {
                break;
            }
        }
    }
    
    public final void clearEffect() {
        // Drops the effect animation reference.
        this.effectAnim = null;
    }
    
    /**
     * Maps poses to sprite actions: 0→1, 1→3, 2→8, 3→6, 4→5, 5→4, 7→0 and 8→2. Pose 6 stores the
     * current animation in savedAnim and shows the wing animation. Nothing happens when isInPose
     * already reports the pose. For pose 7, the isInPose call itself puts savedAnim back before
     * flying is cleared and action 0 plays.
     */
    public final void applyPose(final int n) {
        if (this.isInPose(n)) {
            return;
        }
        switch (n) {
            case 0: {
                this.getSprite().playAction(1);
                return;
            }
            case 1: {
                this.getSprite().playAction(3);
                return;
            }
            case 2: {
                this.getSprite().playAction(8);
                return;
            }
            case 3: {
                this.getSprite().playAction(6);
                return;
            }
            case 4: {
                this.getSprite().playAction(5);
                return;
            }
            case 5: {
                this.getSprite().playAction(4);
                return;
            }
            case 6: {
                this.savedAnim = this.sprite.anim;
                this.sprite.anim = new Animation((Animation)ModelCache.INSTANCE.fetchModel("ef_wing.anmt", false), false);
                this.flying = true;
                return;
            }
            case 7: {
                this.flying = false;
                this.getSprite().playAction(0);
                return;
            }
            case 8: {
                this.getSprite().playAction(2);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Each pose is tested against the action of the sprite's current animation. Calling it with 7
     * is not read-only: with savedAnim set, it puts that animation back on the sprite before
     * answering.
     */
    public final boolean isInPose(final int n) {
        // While flying, every pose but 7 counts as already applied, so applyPose does nothing
        // until pose 7 ends the wing animation.
        if (this.flying && n != 7) {
            return true;
        }
        switch (n) {
            case 0: {
                return this.getSprite().anim.action == 1;
            }
            case 1: {
                return this.getSprite().anim.action == 3;
            }
            case 2: {
                return this.getSprite().anim.action == 8;
            }
            case 3: {
                return this.getSprite().anim.action == 6;
            }
            case 4: {
                return this.getSprite().anim.action == 5;
            }
            case 5: {
                return this.getSprite().anim.action == 4;
            }
            case 6: {
                return this.flying;
            }
            case 7: {
                if (this.savedAnim != null) {
                    this.getSprite().anim = null;
                    this.getSprite().anim = this.savedAnim;
                }
                return !this.flying && this.getSprite().anim.action == 0;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * True when there is no list or it is empty, or when the first actor's level equals this
     * player's level. Actions, and updateCurrent's refresh, depend on it.
     */
    public final boolean isActive() {
        return this.actorList == null || this.actorList.actors.size() <= 0 || this.actorList.getActor(0).getLevel() == this.getLevel();
    }
    
    /**
     * The image names are copied first, because loadRoleImages rewrites its array in place and the
     * template must keep its original names.
     */
    public final void rebuildAnim() {
        final String prefix = new StringBuffer().append("role_qita").append(ChannelType.globalType.getAttr(this.getState().getSex(), "pos")).toString();
        if (this.baseAnim == null) {
            this.baseAnim = new Animation((Animation)ModelCache.INSTANCE.getModel(new StringBuffer().append(prefix).append(".anmt").toString()), true);
        }
        final String[] array = new String[this.baseAnim.template.imageNames.length];
        System.arraycopy(this.baseAnim.template.imageNames, 0, array, 0, array.length);
        final Image[] images = this.loadRoleImages(array);
        this.baseAnim.setImages(images);
        if (this.bodyAnim == null) {
            this.bodyAnim = new Animation(this.baseAnim, true);
        }
        this.bodyAnim.setAction(0);
        this.bodyAnim.setImages(images);
    }
    
    /**
     * Picks the body animation from the hand codes. Property "rigtt_leftt" gives three codes
     * (body, right, left) or two (body and the one hand that is set); any other count gives "-"
     * for both hands. A first call wraps the animation in a new copy for a new sprite. Later calls
     * assign the cached model directly. Layer images and the base animation are rebuilt after.
     */
    public final void rebuildBody() {
        final String stringAttr = this.getStringAttr("efhin");
        Animation animation = null;
        // When "efhin" is set, no animation is chosen here. A sprite that already exists then keeps
        // its animation.
        if ("".equals(stringAttr) || stringAttr == null) {
            String s;
            if ((s = this.getStringAttr("leftt")) == null) {
                s = "";
            }
            String s2;
            if ((s2 = this.getStringAttr("rigtt")) == null) {
                s2 = "";
            }
            final String[] e;
            if ((e = MainMIDlet.gameProps.getStrings(new StringBuffer().append(s2).append("_").append(s).toString())).length == 3) {
                this.rightPart = e[1];
                this.leftPart = e[2];
            }
            else if (e.length == 2) {
                if ("".equals(s)) {
                    this.rightPart = e[1];
                    this.leftPart = "-";
                }
                else {
                    this.leftPart = e[1];
                    this.rightPart = "-";
                }
            }
            else {
                this.rightPart = "-";
                this.leftPart = "-";
            }
            // The body model is the first code plus the sex "pos" value, with ".anmt" appended.
            final String prefix = new StringBuffer().append(e[0]).append(ChannelType.globalType.getAttr(this.getState().getSex(), "pos")).toString();
            animation = (Animation)ModelCache.INSTANCE.getModel(new StringBuffer().append(prefix).append(".anmt").toString());
        }
        if (this.sprite == null) {
            this.sprite = new SceneView(this.getName(), new Animation(animation, true));
        }
        else if (animation != null) {
            this.sprite.anim = animation;
        }
        this.sprite.anim.setImage(ModelCache.INSTANCE.getModel("s4.cpng").getImage(), 0, -3);
        final String[] array = new String[this.getSprite().anim.template.imageNames.length];
        System.arraycopy(this.getSprite().anim.template.imageNames, 0, array, 0, array.length);
        final Image[] images = this.loadRoleImages(array);
        this.sprite.anim.setImages(images);
        this.rebuildAnim();
    }
    
    /**
     * Rewrites each template name to the worn file, matching prefixes in a fixed order, and loads
     * it. A hair of "05" with sex pos S becomes the hair prefix plus "05", S and ".cpng". An empty
     * attribute gives a null name, and that layer gets no image. Complexion uses the two prefixes
     * from the "cplx" pos split on "|".
     */
    private Image[] loadRoleImages(final String[] array) {
        final String stringAttr = this.getStringAttr("hair");
        final String stringAttr2 = this.getStringAttr("face");
        final String stringAttr3 = this.getStringAttr("cplx");
        final String stringAttr4 = this.getStringAttr("ehead");
        String s;
        if ((s = this.getState().getString2("eclk1")) == null || "".equals(s)) {
            // Clothing falls back to "01" when "eclk1" is unset, so that layer is never empty.
            s = "01";
        }
        final String stringAttr5 = this.getStringAttr("eclk2");
        final String stringAttr6 = this.getStringAttr("eleft");
        final String stringAttr7 = this.getStringAttr("erigt");
        final String hairPrefix = this.rolePrefix("hair");
        final String facePrefix = this.rolePrefix("face");
        final String[] a = StringUtil.split(DataModule.loadDefinition("role").getAttrText("cplx", "pos").toString(), '|');
        final String s2 = new StringBuffer().append("role_").append(a[0]).toString();
        final String str2 = new StringBuffer().append("role_").append(a[1]).toString();
        final String headPrefix = this.rolePrefix("ehead");
        final String clothesPrefix = this.rolePrefix("eclk1");
        final String clothesPrefix2 = this.rolePrefix("eclk2");
        final String leftPrefix = this.rolePrefix("leftt");
        final String rightPrefix = this.rolePrefix("rigtt");
        final String stringAttr8 = this.getStringAttr("weal");
        final String string = ChannelType.globalType.getAttr(this.getState().getSex(), "pos");
        final Image[] array2 = new Image[array.length];
        int n = -1;
        for (int i = 0; i < array.length; ++i) {
            if (array[i].startsWith(hairPrefix)) {
                n = i;
                array[i] = new StringBuffer().append(hairPrefix).append(stringAttr).append(string).append(".cpng").toString();
            }
            else if (array[i].startsWith(facePrefix)) {
                array[i] = new StringBuffer().append(facePrefix).append(stringAttr2).append("0").append(".cpng").toString();
            }
            else if (array[i].startsWith(s2)) {
                array[i] = new StringBuffer().append(s2).append(stringAttr3).append(string).append(".cpng").toString();
            }
            else if (array[i].startsWith(str2)) {
                array[i] = new StringBuffer().append(str2).append(stringAttr3).append(string).append(".cpng").toString();
            }
            else if (array[i].startsWith(headPrefix)) {
                if ("".equals(stringAttr4)) {
                    array[i] = null;
                }
                else if (stringAttr4.startsWith("a")) {
                    // this headgear hides the hair layer
                    if (n != -1) {
                        array[n] = null;
                        array2[n] = null;
                        array[i] = new StringBuffer().append(headPrefix).append(stringAttr4).append("0").append(".cpng").toString();
                    }
                }
                else if (Integer.parseInt(stringAttr4) < 50) {
                    array[i] = new StringBuffer().append(headPrefix).append(stringAttr4).append("0").append(".cpng").toString();
                }
                else {
                    array[i] = new StringBuffer().append(headPrefix).append(stringAttr4).append(string).append(".cpng").toString();
                }
            }
            else if (array[i].startsWith(clothesPrefix)) {
                if ("".equals(s)) {
                    array[i] = null;
                }
                else {
                    array[i] = new StringBuffer().append(clothesPrefix).append(s).append(string).append(".cpng").toString();
                }
            }
            else if (array[i].startsWith(clothesPrefix2)) {
                if ("".equals(stringAttr5)) {
                    array[i] = null;
                }
                else {
                    array[i] = new StringBuffer().append(clothesPrefix2).append(stringAttr5).append(string).append(".cpng").toString();
                }
            }
            else if (array[i].startsWith(leftPrefix)) {
                if ("".equals(stringAttr6)) {
                    array[i] = null;
                }
                else {
                    // The weapon file prefix comes from the held type's "imgp" in the equipment
                    // table, with "qtao" for an empty type. The hand prefix is only used to find
                    // the layer.
                    final String string2 = new StringBuffer().append("role_").append(ChannelType.equipType.getAttr(this.getStringAttr("leftt").equals("") ? "qtao" : this.getStringAttr("leftt"), "imgp")).toString();
                    array[i] = new StringBuffer().append(string2).append(stringAttr6).append("0").append(".cpng").toString();
                }
            }
            else if (array[i].startsWith(rightPrefix)) {
                if ("".equals(stringAttr7)) {
                    array[i] = null;
                }
                else {
                    final String string3 = new StringBuffer().append("role_").append(ChannelType.equipType.getAttr(this.getStringAttr("rigtt").equals("") ? "qtao" : this.getStringAttr("rigtt"), "imgp")).toString();
                    array[i] = new StringBuffer().append(string3).append(stringAttr7).append("0").append(".cpng").toString();
                }
            }
            else if (array[i].startsWith("role_24")) {
                if ("".equals(stringAttr8)) {
                    array[i] = null;
                }
                else {
                    final String s3;
                    // The glow layer "role_24" shows a colour when "weal" is set. For "role"
                    // states the colour comes from getDominantColor, otherwise from "weal". The
                    // file name is that colour's "parm" value.
                    if ((s3 = this.getState().isTypeOf("role") ? this.getDominantColor() : stringAttr8) != null && !"".equals(s3)) {
                        array[i] = new StringBuffer().append(ChannelType.equipType.getAttr(s3, "parm")).append(".cpng").toString();
                    }
                    else {
                        array[i] = null;
                    }
                }
            }
            if (array[i] != null && !"".equals(array[i])) {
                array2[i] = this.loadImage(array[i]);
            }
        }
        return array2;
    }
    
    /**
     * A hand counts when its item has "wearcur" above zero and "stonm" of 7 or more; its colour is
     * ranked by its "sort" in the equipment table. The right hand's colour wins only with a
     * strictly higher rank, and ties go to the left. With neither hand counting, the result is "",
     * and with no weapon at all it is null.
     */
    public final String getDominantColor() {
        final DataModule dataModule;
        if ((dataModule = (DataModule)this.getState().getSkills().get(this.getEquipId())) == null) {
            return null;
        }
        final DataModule gameItem = (GameItem)dataModule.getObject("rhand");
        final DataModule gameItem2 = (GameItem)dataModule.getObject("lhand");
        if ((gameItem == null || gameItem.empty) && (gameItem2 == null || gameItem2.empty)) {
            return null;
        }
        int d = -1;
        String s = "";
        int d2 = -1;
        String s2 = "";
        if (gameItem != null && !gameItem.empty) {
            final int n = gameItem.getInt2("wearcur");
            final byte byte1 = gameItem.getByte("stonm");
            if (n > 0 && byte1 >= 7) {
                s = gameItem.getString2("color");
                d = Integer.parseInt(ChannelType.equipType.getAttr(s, "sort"));
            }
            else {
                s = "";
            }
        }
        if (gameItem2 != null && !gameItem2.empty) {
            final int n2 = gameItem2.getInt2("wearcur");
            final byte byte2 = gameItem2.getByte("stonm");
            if (n2 > 0 && byte2 >= 7) {
                s2 = gameItem2.getString2("color");
                d2 = Integer.parseInt(ChannelType.equipType.getAttr(s2, "sort"));
            }
            else {
                s2 = "";
            }
        }
        if (d2 < d) {
            return s;
        }
        return s2;
    }
    
    /**
     * Reloads one part's images straight into the sprite's template, leaving the other layers
     * untouched. Hands match layers by the rebuildBody hand prefix but load files under the
     * equipment type prefix. Face, hands and headgear below 50 use the "0" variant, and other
     * parts use the sex variant. An empty value clears the layer.
     */
    public final void refreshPart(final String s) {
        final String[] imageNames = this.getSprite().anim.template.imageNames;
        String b = "";
        String stringAttr3 = this.getStringAttr(s);
        String[] array = new String[2];
        if ("cplx".equals(s)) {
            (array = StringUtil.split(DataModule.loadDefinition("role").getAttrText(s, "pos").toString(), '|'))[0] = new StringBuffer().append("role_").append(array[0]).toString();
            array[1] = new StringBuffer().append("role_").append(array[1]).toString();
        }
        else if ("eclk1".equals(s)) {
            if (stringAttr3 == null || stringAttr3.equals("")) {
                stringAttr3 = "01";
            }
            array[0] = this.rolePrefix(s);
        }
        else if ("eleft".equals(s)) {
            b = new StringBuffer().append("role_").append(this.leftPart).toString();
            final String s4 = ChannelType.equipType.getAttr(this.getStringAttr("leftt").equals("") ? "qtao" : this.getStringAttr("leftt"), "imgp");
            array[0] = new StringBuffer().append("role_").append(s4).toString();
        }
        else if ("erigt".equals(s)) {
            b = new StringBuffer().append("role_").append(this.rightPart).toString();
            final String s4 = ChannelType.equipType.getAttr(this.getStringAttr("rigtt").equals("") ? "qtao" : this.getStringAttr("rigtt"), "imgp");
            array[0] = new StringBuffer().append("role_").append(s4).toString();
        }
        else {
            array[0] = this.rolePrefix(s);
        }
        for (int i = 0; i < imageNames.length; ++i) {
            final String s5 = ("erigt".equals(s) || "eleft".equals(s)) ? b : array[0];
            if (imageNames[i].startsWith(s5)) {
                if ("".equals(stringAttr3)) {
                    this.getSprite().anim.template.images[i] = null;
                }
                else if (!"face".equals(s) && (!"ehead".equals(s) || Integer.parseInt(stringAttr3) >= 50) && !"eleft".equals(s) && !"erigt".equals(s)) {
                    final String string = ChannelType.globalType.getAttr(this.getState().getSex(), "pos");
                    this.getSprite().anim.template.images[i] = this.loadImage(new StringBuffer().append(array[0]).append(stringAttr3).append(string).append(".cpng").toString());
                }
                else {
                    this.getSprite().anim.template.images[i] = this.loadImage(new StringBuffer().append(array[0]).append(stringAttr3).append("0").append(".cpng").toString());
                }
            }
            else if (array[1] != null && imageNames[i].startsWith(array[1])) {
                final String string2 = ChannelType.globalType.getAttr(this.getState().getSex(), "pos");
                this.getSprite().anim.template.images[i] = this.loadImage(new StringBuffer().append(array[1]).append(stringAttr3).append(string2).append(".cpng").toString());
            }
        }
    }
    
    /**
     * The new look is the item's "amt1", or "" when there is no item or its "wearcur" is 0.
     * Headgear edits the layers in place, clothing goes through refreshPart, and hand items change
     * the body, so they rebuild it. Each case ends by firing "amt" so the preview is rebuilt.
     */
    public final void onEquip(final String s, final GameItem gameItem, final GameItem gameItem2) {
        final String s2 = (gameItem == null) ? "" : ((gameItem.getInt2("wearcur") == 0) ? "" : gameItem.getString2("amt1"));
        if (s.equals("head")) {
            // The previous item's look decides the hair layer. Removing an "a" headgear reloads
            // the hair, and putting one on clears it.
            final String s3 = (gameItem2 != null && !gameItem2.empty) ? gameItem2.getString2("amt1") : "";
            this.getState().setString("ehead", s2);
            final String[] imageNames = this.getSprite().anim.template.imageNames;
            final String stringAttr = this.getStringAttr("ehead");
            final String headPrefix = this.rolePrefix("ehead");
            final String string = ChannelType.globalType.getAttr(this.getState().getSex(), "pos");
            for (int i = 0; i < imageNames.length; ++i) {
                if (imageNames[i].startsWith("role_02")) {
                    // restore the hair hidden by the previous headgear, or hide it for the new one
                    if (s3.startsWith("a")) {
                        final String hairName = new StringBuffer().append("role_02").append(this.getStringAttr("hair")).toString();
                        this.getSprite().anim.template.images[i] = this.loadImage(new StringBuffer().append(hairName).append(string).append(".cpng").toString());
                    }
                    else if (stringAttr.startsWith("a")) {
                        this.getSprite().anim.template.images[i] = null;
                    }
                }
                if (imageNames[i].startsWith(headPrefix)) {
                    if ("".equals(stringAttr)) {
                        this.getSprite().anim.template.images[i] = null;
                    }
                    else if (stringAttr.startsWith("a")) {
                        final String headName = new StringBuffer().append(headPrefix).append(stringAttr).append("0").toString();
                        this.getSprite().anim.template.images[i] = this.loadImage(new StringBuffer().append(headName).append(".cpng").toString());
                    }
                    else if (Integer.parseInt(stringAttr) < 50) {
                        this.getSprite().anim.template.images[i] = this.loadImage(new StringBuffer().append(headPrefix).append(stringAttr).append("0").append(".cpng").toString());
                    }
                    else {
                        this.getSprite().anim.template.images[i] = this.loadImage(new StringBuffer().append(headPrefix).append(stringAttr).append(string).append(".cpng").toString());
                    }
                }
            }
            this.fireProperty("amt");
            return;
        }
        if (s.equals("bosom")) {
            this.getState().setString("eclk1", s2);
            // The second clothing layer takes "amt2", but only when the first one is set.
            this.getState().setString("eclk2", "".equals(s2) ? "" : gameItem.getString2("amt2"));
            this.refreshPart("eclk1");
            this.refreshPart("eclk2");
            this.fireProperty("amt");
            return;
        }
        if (s.equals("lhand")) {
            this.getState().setString("leftt", (gameItem == null) ? "" : ((gameItem.getInt2("wearcur") <= 0) ? "" : gameItem.getString2("type")));
            this.getState().setString("eleft", s2);
            this.rebuildBody();
            this.fireProperty("amt");
            return;
        }
        if (s.equals("rhand")) {
            // A worn-out right-hand item keeps the "qtao" type, while no item clears the type to
            // "".
            final String s7 = (gameItem == null) ? "" : ((gameItem.getInt2("wearcur") <= 0) ? "qtao" : gameItem.getString2("type"));
            this.getState().setString("rigtt", s7);
            this.getState().setString("erigt", s2);
            this.rebuildBody();
            this.fireProperty("amt");
        }
    }
    
    /**
     * Refreshes the current player's sprite, but only while that player is active.
     */
    public static void updateCurrent() {
        if (PlayerScreen.current != null && PlayerScreen.current.isActive()) {
            PlayerScreen.current.getSprite().refresh();
        }
    }
    
    /**
     * Finds the first roleNames entry whose prefix starts the file name. A variant entry matches
     * only when its digit fits: "0" for names whose last character before the extension is "0",
     * otherwise the sex value. The third argument to getGroupModel is true for players other than
     * the current one. Names with no match load as a plain model.
     */
    private Image loadImage(final String s) {
        for (int i = 0; i < PlayerScreen.roleNames.length; ++i) {
            final int index;
            if (s.startsWith(((index = PlayerScreen.roleNames[i].indexOf("&")) != -1) ? PlayerScreen.roleNames[i].substring(0, index) : PlayerScreen.roleNames[i])) {
                if (index == -1) {
                    return ModelCache.INSTANCE.getGroupModel(PlayerScreen.roleNames[i], s, !this.equals(PlayerScreen.current)).getImage();
                }
                final String string = ChannelType.globalType.getAttr(this.getState().getSex(), "pos");
                if (s.substring(s.lastIndexOf(46) - 1, s.lastIndexOf(46)).equals("0")) {
                    if (PlayerScreen.roleNames[i].substring(index + 1).equals("0")) {
                        return ModelCache.INSTANCE.getGroupModel(PlayerScreen.roleNames[i], s, !this.equals(PlayerScreen.current)).getImage();
                    }
                }
                else if (string.equals(PlayerScreen.roleNames[i].substring(index + 1))) {
                    return ModelCache.INSTANCE.getGroupModel(PlayerScreen.roleNames[i], s, !this.equals(PlayerScreen.current)).getImage();
                }
            }
        }
        return ModelCache.INSTANCE.getModel(s).getImage();
    }
    
    /**
     * Copies the state's data into a new PetUnit but shares the effect lists and bag items by
     * reference. It then copies tile, facing, path and tick counters. The copy comes from the
     * no-argument constructor, so it is detached and bindState is not run for it here.
     */
    public final Actor copy() {
        final PetUnit state;
        (state = new PetUnit()).copyFrom(super.state);
        final Actor copy = new PlayerScreen();
        state.activeEffects = this.getState().activeEffects;
        state.selfEffects = this.getState().selfEffects;
        state.newEffects = this.getState().newEffects;
        state.appliedEffects = this.getState().appliedEffects;
        state.bagItems = this.getState().bagItems;
        copy.setState(state);
        copy.tileX = super.tileX;
        copy.tileY = super.tileY;
        copy.facing = super.facing;
        copy.pathIndex = super.pathIndex;
        copy.moveCount = super.moveCount;
        copy.idleTicks = super.idleTicks;
        copy.frameCount = super.frameCount;
        copy.ticks = super.ticks;
        return copy;
    }
}
