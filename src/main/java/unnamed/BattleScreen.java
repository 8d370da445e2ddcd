package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The battle scene shown in the "batl" document. It holds both sides (slots 0-3 units, 4-7 their
 * pets), the turn state machine with target picking, use cooldowns and auto battle, and builds the
 * turn commands: 9/5 attack, 9/6 skill, 9/7 prop, 9/8 escape, 9/9 wait, 9/12 capture (side byte 0
 * player, 1 pet). A server battle sends them and plays back the server's events; a local
 * encounter runs BattleRound on them.
 *
 * <p>Sides follow BattleRound: "own" units are the side the screen fights for the server, and in a
 * local encounter the monsters (side 0 of BattleRound); loadEnemyFormation loads the player's
 * party, which BattleRound calls the other units. States: 0 command menu, 1 pick target, 2 waiting
 * for the round, 3 skill list, 4 blocks shortcuts, 5 prop list, 6 pick capture target.
 */
public final class BattleScreen implements ActionHandler2, Task {
    /** Pause between the rounds of a local auto battle, so each round shows before the next. */
    private static final long AUTO_ROUND_MS = 1000L;

    public static BattleScreen current;
    /**
     * Static, so it outlasts a single battle; flushPendingEvents turns it off when a battle ends.
     */
    public static boolean autoBattle;
    /** The skill and prop list popups. */
    public static Popup localMenu;
    public static Popup remoteMenu;
    /** 0 shows hp as "hp/maxhp" text, 1 as a bar. */
    public static int blinkPhase;
    /** Action shown on the auto-battle button: "zdatt" starts, "clatt" stops. */
    public static String autoAction = "zdatt";
    /** x, y of the monster-side slots 0-7. */
    public static int[] enemySlotCoords;
    /** x, y of the player-side slots 0-7. */
    private static int[] partySlotCoords;
    /** "hp/maxhp" over the units and the signed numbers beside state icons. */
    public static ImageFontText numberSprite = createFont("ui_num8.cpng", "1234567890/-");
    public static ImageFontText stateNumberSprite = createFont("ui_num8.cpng", "1234567890/-");
    /** Damage and healing bubbles: digits only, the sign picks the font. */
    public static ImageFontText btnBgNormal1 = createFont("ui_num7.cpng", "1234567890");
    public static ImageFontText btnBgNormal2 = createFont("ui_num7.cpng", "1234567890");
    public static ImageFontText btnBgNormal3 = createFont("ui_num7.cpng", "1234567890");
    public static ImageFontText btnBgNormal4 = createFont("ui_num7.cpng", "1234567890");

    private short battleId;
    private boolean local;
    /** 0 fight, 1 watch. */
    private int viewMode;
    /**
     * Both sides are indexed 0-7 like the slot coordinates; a null entry is an empty slot.
     */
    private Actor[] ownUnits = new Actor[8];
    private Actor[] otherUnits = new Actor[8];
    private int state;
    /** 0 while the player chooses, 1 while the pet chooses. */
    private int mode;
    private int target;
    private GameItem selectedSkill;
    private GameItem secondSkill;
    private ItemSlot selectedProp;
    private ItemSlot secondProp;
    /**
     * Remaining rounds per use key. An entry that reaches 0 stays in the table.
     */
    private Hashtable cooldowns = new Hashtable();
    private int captureCount;
    /** Units on the player's side. */
    public int enemyCount;
    /** The player's command [0] and the pet's [1] for this round. */
    private Command2[] commands = new Command2[2];

    /** A popup page opened from the battle menu. */
    public static final class Popup {
        private Component page;

        Popup(Component page) {
            this.page = page;
        }

        public final boolean isOpen() {
            return page != null && page.parent != null;
        }

        final void close() {
            if (isOpen()) {
                page.removeFromParent();
            }
        }
    }

    private static ImageFontText createFont(String image, String charset) {
        ImageFontText font = new ImageFontText();
        font.setAttribute(4, image);
        font.setAttribute(56, charset);
        return font;
    }

    /**
     * A battle from the server: mode 0 fights (9/-1 start, 9/-6 resume), mode 1 watches (9/19).
     * The position is the player's place in the server's formation; slots are drawn by index.
     */
    public BattleScreen(short battleId, byte position, Actor[] otherSide, Actor[] ownSide, int viewMode) {
        this.battleId = battleId;
        // The server sides are kept as given. The slot loops index 0-7, so each array must hold 8
        // entries.
        this.otherUnits = otherSide;
        this.ownUnits = ownSide;
        this.viewMode = viewMode;
        layoutSlots();
        enemyCount = count(party());
        // A watcher starts in waiting (2) and stays there; it never gets the command menu.
        state = viewMode == 1 ? 2 : 0;
    }

    /** A local encounter (9/1 reply of type 0), simulated by BattleRound. */
    public BattleScreen(boolean local) {
        this.local = local;
        // A local fight reports side id 0 through getOwnSideId, whatever this id holds.
        this.battleId = 1;
        layoutSlots();
    }

    private static void layoutSlots() {
        int w = MainMIDlet.screenWidth;
        int h = MainMIDlet.screenHeight;
        // Static and rebuilt for every new battle from the current screen size.
        enemySlotCoords = new int[16];
        partySlotCoords = new int[16];
        for (int i = 0; i < 4; i++) {
            // Four rows from 3/9 to 6/9 of the height, with units in front and pets behind on each
            // side. Example 240x320: rows at y 106, 142, 177 and 213. Monster side x is 72 for
            // units and 36 for pets; player side x is 168 and 204.
            int y = h * (3 + i) / 9;
            enemySlotCoords[i << 1] = w * 3 / 10;
            enemySlotCoords[(i << 1) + 1] = y;
            enemySlotCoords[(i + 4) << 1] = w * 3 / 20;
            enemySlotCoords[((i + 4) << 1) + 1] = y;
            partySlotCoords[i << 1] = w * 7 / 10;
            partySlotCoords[(i << 1) + 1] = y;
            partySlotCoords[(i + 4) << 1] = w * 17 / 20;
            partySlotCoords[((i + 4) << 1) + 1] = y;
        }
    }

    private static int count(Actor[] units) {
        int n = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                n++;
            }
        }
        return n;
    }

    /** The player's side. */
    private Actor[] party() {
        return local ? otherUnits : ownUnits;
    }

    /** The side the player fights. */
    private Actor[] foes() {
        return local ? ownUnits : otherUnits;
    }

    public final boolean isLocalMode() {
        return local;
    }

    public final Actor[] getOwnUnits() {
        return ownUnits;
    }

    /** Places the player's party: players in slots 0-3, each pet four slots higher. */
    public final void loadEnemyFormation(ActorList party) {
        // Members past the fourth are left out of the battle.
        for (int i = 0; i < party.actors.size() && i < 4; i++) {
            Actor member = party.getActor(i);
            otherUnits[i] = member;
            if (member instanceof PlayerScreen && ((PlayerScreen) member).getParty() != null) {
                otherUnits[i + 4] = ((PlayerScreen) member).getParty();
            }
        }
        enemyCount = count(otherUnits);
    }

    /** Places the encountered monster in slot 0 as a battle copy of the map monster. */
    public final void loadPetFormation(MonsterActor monster) {
        PetUnit copy = new PetUnit();
        copy.copyFrom(monster.getState());
        ownUnits[0] = new MonsterActor(copy, false);
    }

    public final int getState() {
        return state;
    }

    /** Opens the skill list (3) or prop list (5); other states close them. */
    public final void setState(int state) {
        // Waiting (2) needs a stored command of whoever chooses now: a local round that a wait or
        // escape ran at once has already started the next choice (0), which stays.
        if (state == 2 && commands[mode] == null) {
            return;
        }
        this.state = state;
        if (state == 1 || state == 6) {
            // The cursor starts on the first living unit of the target side. It is -1 when there
            // is none, and confirmTarget then does nothing.
            target = nextTarget(-1, 1);
        }
        // refreshScreen takes the pages (popups, dialogs) off the screen, so it comes before a
        // list is opened, never after.
        MainMIDlet.refreshScreen();
        if (state == 3) {
            localMenu = new Popup(MainMIDlet.loadResult("btsk", actingState(), true));
        } else if (state == 5) {
            // The battle bag ("bbg") is the player's, for the pet's turn too.
            remoteMenu = new Popup(MainMIDlet.loadResult("_bprp", PlayerScreen.current, true));
        } else {
            if (localMenu != null) {
                localMenu.close();
            }
            if (remoteMenu != null) {
                remoteMenu.close();
            }
            focusCommands(state == 1 || state == 6 ? "bfoc" : "att");
        }
    }

    /**
     * While a target is picked the focus is on "bfoc" inside the scene's World, so the keys go on to
     * handleAction; otherwise it is back on the first command. A watcher (view mode 1) never
     * chooses: the command bar is hidden and the focus rests on "bfoc", so the right key stays the
     * exit (vbac) that BattleHandler.openBattleScreen sets for watching.
     */
    private void focusCommands(String id) {
        RootScreen screen = Game.getRoot();
        // Nothing is focused or shown unless the root page is the battle document.
        Component target = screen == null || !"batl".equals(screen.getText()) ? null : screen.findByText(id);
        Component holder = target == null ? null : screen.findByText("bfoc");
        Component bar = target == null ? null : screen.findByText("bbar");
        if (bar != null && bar.visible != (viewMode == 0)) {
            // The page is kept between battles, so a fight after watching shows the bar again.
            bar.setVisible(viewMode == 0);
        }
        if (holder instanceof InteractiveItem) {
            // Only a target pick may focus the holder; the arrow keys skip it otherwise.
            ((InteractiveItem) holder).setEnabled(target == holder);
        }
        if (target != null) {
            Game.getPanel().setFocused(target);
            if (viewMode == 0 && "att".equals(id)) {
                // The "back" key BattleHandler shows while picking goes away with the picking.
                screen.getHandler().setBoolean("vbsh", false);
            }
        }
    }

    /** The data of whoever chooses now: the player or the pet. */
    private DataProvider actingState() {
        // the state itself: the skill list binds bkna/bkmes, which BattleHandler gskn changes there
        return mode == 0 ? (DataProvider) PlayerScreen.current.getState() : PlayerScreen.current.getParty().getState();
    }

    public final int getMode() {
        return mode;
    }

    public final int getSelfIndex() {
        Actor[] party = party();
        for (int i = 0; i < 4; i++) {
            // The player is found by getLevel, the value the state packets also use as side id.
            // Returns -1 when the player is not on the party side.
            if (party[i] != null && party[i].getLevel() == PlayerScreen.current.getLevel()) {
                return i;
            }
        }
        return -1;
    }

    public final int getPetIndex() {
        int self = getSelfIndex();
        // A pet always stands four slots after its owner.
        return self < 0 ? -1 : self + 4;
    }

    /** The player's pet is in the battle and alive. */
    public final boolean petCanAct() {
        int pet = getPetIndex();
        return pet >= 0 && party()[pet] != null && party()[pet].getIntAttr("hp") > 0;
    }

    /** The pet has its command for this round. */
    public final boolean isPetReady() {
        return commands[1] != null;
    }

    /** Capturing is allowed only in a local encounter, which has side id 0. */
    public final int getOwnSideId() {
        return local ? 0 : battleId;
    }

    public final int getCaptureCount() {
        return captureCount;
    }

    public final void setSelectedSkill(GameItem skill) {
        selectedSkill = skill;
        selectedProp = null;
        BattleHandler.pendingSkill = skill;
    }

    public final void setSecondSkill(GameItem skill) {
        secondSkill = skill;
        secondProp = null;
        BattleHandler.lastSkill = skill;
    }

    public final void setSelectedProp(ItemSlot prop) {
        selectedProp = prop;
        selectedSkill = null;
        BattleHandler.pendingProp = prop;
    }

    public final void setSecondProp(ItemSlot prop) {
        secondProp = prop;
        secondSkill = null;
        BattleHandler.lastProp = prop;
    }

    /** A skill was chosen for this round. */
    public static boolean isSkillSelected(GameItem skill) {
        return skill != null && !skill.empty;
    }

    /** Cooldown key of a skill or prop, after the "r-" (player) or "p-" (pet) prefix. */
    public static String buildUseKey(DataModule item) {
        return item.getName();
    }

    public final boolean hasUseCooldown(String key) {
        Integer left = (Integer) cooldowns.get(key);
        // An unknown key has no cooldown.
        return left != null && left.intValue() > 0;
    }

    public final void putUseCooldown(String key, int rounds) {
        cooldowns.put(key, new Integer(rounds));
    }

    /** Counts every cooldown down by one round. */
    private void tickCooldowns() {
        java.util.Enumeration keys = cooldowns.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            int left = ((Integer) cooldowns.get(key)).intValue();
            // Counts stop at 0 rather than going negative.
            cooldowns.put(key, new Integer(left > 0 ? left - 1 : 0));
        }
    }

    /** Enough mp for the skill. */
    public final boolean canUseOnSelf(GameItem skill) {
        // Reads the player's mp even during the pet's choice; canUseOnPet checks the pet.
        return PlayerScreen.current.getIntAttr("mp") >= skill.getInt2("mpuse");
    }

    public final boolean canUseOnPet(GameItem skill) {
        return PlayerScreen.current.getParty().getIntAttr("mp") >= skill.getInt2("mpuse");
    }

    private static boolean hasEffect(Actor actor, String kind) {
        if (actor == null) {
            return false;
        }
        Vector effects = actor.getState().activeEffects;
        for (int i = 0; effects != null && i < effects.size(); i++) {
            EffectEntry entry = (EffectEntry) ((Object[]) effects.elementAt(i))[0];
            if (kind.equals(entry.getString2("attty"))) {
                return true;
            }
        }
        return false;
    }

    /** The player is under an effect that blocks skills. */
    public final boolean selfHasPhysical() {
        return getSelfIndex() >= 0 && hasEffect(party()[getSelfIndex()], "nskl");
    }

    /** The player is under an effect that blocks props. */
    public final boolean selfHasMagic() {
        return getSelfIndex() >= 0 && hasEffect(party()[getSelfIndex()], "nprp");
    }

    public final boolean petHasPhysical() {
        // Only for a player on the party side: with getPetIndex -1 the array access throws.
        return hasEffect(party()[getPetIndex()], "nskl");
    }

    public final boolean petHasMagic() {
        return hasEffect(party()[getPetIndex()], "nprp");
    }

    /**
     * Targets of a skill's bound: a code ending in a number n hits the target and its nearest n-1
     * neighbours; any other code hits the target alone.
     */
    public static int[] getMultiChoose(String bound, int target) {
        int n = 0;
        int i = bound == null ? 0 : bound.length();
        // The number is the run of digits at the end of the code. Example: "a3" on target 5 gives
        // {5, 6, 4}; on target 7 it gives {7, 6, 5}.
        while (i > 0 && Character.isDigit(bound.charAt(i - 1))) {
            i--;
        }
        if (bound != null && i < bound.length()) {
            n = Integer.parseInt(bound.substring(i));
        }
        // No trailing digits, a 0 or a 1 all hit the target alone.
        if (n <= 1) {
            return new int[] {target};
        }
        int[] result = new int[n];
        result[0] = target;
        int found = 1;
        // Neighbours go by slot number only, so from slot 3 the next one is pet slot 4.
        for (int d = 1; found < n && d < 8; d++) {
            if (target + d < 8) {
                result[found++] = target + d;
            }
            if (found < n && target - d >= 0) {
                result[found++] = target - d;
            }
        }
        // Wanted targets beyond the eight slots stay -1: "a10" on target 0 gives 0-7, then -1, -1.
        while (found < n) {
            result[found++] = -1;
        }
        return result;
    }

    public static void toggleBlink() {
        blinkPhase = blinkPhase == 0 ? 1 : 0;
        MainMIDlet.refreshScreen();
    }

    /** The auto button shows "clatt" while auto battle runs, "zdatt" otherwise. */
    public static void refreshOptions(String action) {
        autoAction = "clatt".equals(action) ? "clatt" : "zdatt";
        MainMIDlet.refreshScreen();
    }

    public final void startAutoBattle() {
        autoBattle = true;
        if (state == 0) {
            nextAutoTurn();
        }
    }

    public final void stopAutoBattle() {
        autoBattle = false;
    }

    /** Back from chat: an auto battle waiting in the menu goes on. */
    public final void checkAutoMenu() {
        if (autoBattle && state == 0) {
            nextAutoTurn();
        }
        MainMIDlet.refreshScreen();
    }

    /** Attacks the first living foe for whoever chooses now. */
    public final void nextAutoTurn() {
        // Only from the command menu, and never for a watcher.
        if (state != 0 || viewMode == 1) {
            return;
        }
        int foe = nextTarget(-1, 1);
        // With no living foe nothing is queued and the menu stays open.
        if (foe >= 0) {
            queue(attack(foe));
        }
    }

    public final void queueWait() {
        queue(command((byte) 9));
    }

    /** The escape command. */
    public final void queueItemRecover() {
        queue(command((byte) 8));
    }

    /** A new command of this round with the side byte of whoever chooses now. */
    private Command2 command(byte minor) {
        // The side byte is the mode: 0 for the player's command, 1 for the pet's.
        return MainMIDlet.gameMenu.createCommand((byte) 9, minor).writeByte((byte) mode);
    }

    private Command2 attack(int foe) {
        return command((byte) 5).writeByte((byte) foe);
    }

    /**
     * Stores the command of whoever chooses. After the player the pet chooses if it can act;
     * then the round runs.
     */
    private void queue(Command2 cmd) {
        commands[mode] = cmd;
        // The pet is asked only after the player, and only while it is alive. Otherwise the round
        // goes ahead with the player's command alone.
        if (mode == 0 && petCanAct()) {
            mode = 1;
            setState(0);
            if (autoBattle) {
                nextAutoTurn();
            }
            return;
        }
        // This passes setState's check, since the command was stored just above.
        setState(2);
        if (local) {
            runLocalRound();
        } else {
            // A server round sends the player's command before the pet's.
            for (int i = 0; i < commands.length; i++) {
                if (commands[i] != null) {
                    commands[i].dispatch();
                }
            }
        }
    }

    /** Confirms the target for the pending attack, skill, prop or capture. */
    private void confirmTarget() {
        if (target < 0) {
            return;
        }
        if (state == 6) {
            // Counted when the capture is chosen, before any result is known.
            captureCount++;
            queue(MainMIDlet.gameMenu.createCommand((byte) 9, (byte) 12).writeByte((byte) target));
            return;
        }
        GameItem skill = mode == 0 ? selectedSkill : secondSkill;
        ItemSlot prop = mode == 0 ? selectedProp : secondProp;
        if (skill != null) {
            // 9/6 body: side, skill id, int 0, target.
            queue(command((byte) 6).writeInt(skill.getId()).writeInt(0).writeByte((byte) target));
        } else if (prop != null) {
            // 9/7 body: side, int 0, bag index as a short, int 0, target. The index is -1 when the
            // prop is no longer in the bag.
            queue(command((byte) 7).writeInt(0).writeShort((short) slotIndex(prop)).writeInt(0).writeByte((byte) target));
        } else {
            queue(attack(target));
        }
    }

    /** Index of the slot in the player's inventory list. */
    private static int slotIndex(ItemSlot slot) {
        int i = 0;
        // Counts nodes from the first of the main slot's list, so the index is the position in
        // that list.
        for (Node node = PlayerScreen.current.getState().getMainSlot().getItems().getFirst(); node != null; node = node.getNext()) {
            if (node == slot) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /** Skills and props aimed at friends pick from the player's side. */
    private Actor[] targetSide() {
        if (state == 1) {
            DataModule used = mode == 0 ? (DataModule) selectedSkill : secondSkill;
            ItemSlot prop = mode == 0 ? selectedProp : secondProp;
            if (used == null && prop != null) {
                used = prop.getItem();
            }
            // Any useob other than "enemy" picks from the party. Capture (6) and plain attacks
            // always pick from the foes.
            if (used != null && !"enemy".equals(used.getString2("useob"))) {
                return party();
            }
        }
        return foes();
    }

    /** The next living unit from index from in the step's direction, -1 if none. */
    private int nextTarget(int from, int step) {
        Actor[] side = targetSide();
        for (int n = 1; n <= 8; n++) {
            // Wraps around the eight slots; the added 8 brings Java's negative remainder back into
            // range. Example: from 0 with step -1, -1 % 8 = -1, + 8 = 7, so slot 7 is tried first.
            // From -1 with step 1, slots 0 to 7 are tried.
            int i = ((from + step * n) % 8 + 8) % 8;
            // Units with frameCount 1 are neither targeted nor painted.
            if (side[i] != null && side[i].getIntAttr("hp") > 0 && side[i].frameCount != 1) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the round with BattleRound and applies its result. */
    private void runLocalRound() {
        // result[2] is the next state packet while the battle goes on. Otherwise result[1] is the
        // 9/10 end command.
        Command2[] result = BattleRound.simulateRound(commands, ownUnits, otherUnits, PlayerScreen.current.getLevel());
        for (int i = 0; i < commands.length; i++) {
            // An item used in the round leaves the bag as in a server fight: the server takes it (7/-4).
            // A capture that took its target goes too: the server adds the pet (13/-3) and takes a net.
            if (commands[i] != null && (commands[i].versionCode() == 2311 && BattleRound.itemUsed[i]
                    || commands[i].versionCode() == 2316 && BattleRound.captured == 1)) {
                commands[i].dispatch();
            }
        }
        if (result[2] != null) {
            applyRoundState(result[2]);
            advanceTurn();
        } else {
            // The battle is over. 9/10 names the side that fell from BattleRound's view: 0 the
            // monsters (the player won), 1 the player fled, 2 the player's party (lost). It goes to
            // the server, which settles the fight, ends it with 9/20 (2324) and tells the result.
            result[1].dispatch();
        }
    }

    /**
     * Reads a 9/-4 state packet: per acting unit its state icons, then every unit's side, index,
     * hp, maxhp, mp, maxmp, control flag and two counters. Changes of hp show as bubbles.
     */
    private void applyRoundState(Command2 packet) {
        byte acted = packet.readByte();
        for (int i = 0; i < acted; i++) {
            // Icon data is read only to keep the packet position.
            packet.readInt();
            packet.readByte();
            byte icons = packet.readByte();
            for (int k = 0; k < icons; k++) {
                packet.readString();
                packet.readInt();
            }
        }
        byte alive = packet.readByte();
        for (int i = 0; i < alive; i++) {
            int side = packet.readInt();
            byte index = packet.readByte();
            Actor[] units = isPartySide(side) ? party() : foes();
            Actor unit = units[index];
            int hp = packet.readInt();
            int maxhp = packet.readInt();
            int mp = packet.readInt();
            int maxmp = packet.readInt();
            byte free = packet.readByte();
            int counterA = packet.readByte();
            int counterB = packet.readByte();
            // The fields of an empty slot are read all the same, so the next unit's data stays
            // aligned.
            if (unit == null) {
                continue;
            }
            // Compared before the new hp is stored, so a loss shows as a negative bubble and
            // healing as a positive one.
            int change = hp - unit.getIntAttr("hp");
            if (change != 0) {
                unit.setVisible(true);
                unit.applyBubbles(new String[] {"", String.valueOf(change)}, 1);
            }
            // Into the record's fields, which BattleRound's copies of the units take over.
            unit.getState().setInt2("hp", hp);
            unit.getState().setInt2("maxhp", maxhp);
            unit.getState().setInt2("mp", mp);
            unit.getState().setInt2("maxmp", maxmp);
            // A zero control flag keeps pathIndex at 1 or above; any other value resets it to 0.
            unit.pathIndex = free == 0 ? Math.max(unit.pathIndex, 1) : 0;
            unit.moveCount = counterA;
            unit.idleTicks = counterB;
            // 6 for a unit at 0 hp or below, 0 otherwise.
            unit.onCommand(hp <= 0 ? 6 : 0);
        }
    }

    /**
     * The player's side is reported under the player's id; a watcher's under the id of the role it
     * watches, which stands on the party side.
     */
    private boolean isPartySide(int side) {
        Actor[] party = party();
        for (int i = 0; i < 4; i++) {
            if (party[i] != null && party[i].getLevel() == side) {
                return true;
            }
        }
        // Also matches the player's own id when the player is in no party slot.
        return side == PlayerScreen.current.getLevel();
    }

    /** Queued server events: a 9/-4 state packet starts the next turn. */
    public final void enqueueEvents(Command2[] events) {
        for (int i = 0; i < events.length; i++) {
            // Only 9/-4 (2300) packets are used here; other events are skipped.
            if (events[i].versionCode() == 2300) {
                applyRoundState(events[i]);
                advanceTurn();
            }
        }
        MainMIDlet.refreshScreen();
    }

    /** Starts a turn: commands and choices are cleared and the player chooses again. */
    public final void advanceTurn() {
        tickCooldowns();
        // A fresh array, so last round's command cannot satisfy setState's check for waiting.
        commands = new Command2[2];
        // Captures count per round: a failed one of the last round takes no pet place (one that
        // worked ended the local encounter, whose only foe it caught).
        captureCount = 0;
        mode = 0;
        selectedSkill = secondSkill = null;
        selectedProp = secondProp = null;
        BattleHandler.pendingSkill = BattleHandler.lastSkill = null;
        BattleHandler.pendingProp = BattleHandler.lastProp = null;
        // A watcher stays in waiting (2) and gets no menu.
        if (viewMode == 1) {
            focusCommands("bfoc");
            return;
        }
        setState(0);
        if (autoBattle && local) {
            // A local round is computed at once: the next one waits until this one has shown.
            TaskScheduler.main.schedule(this, 0, AUTO_ROUND_MS);
        } else if (autoBattle) {
            nextAutoTurn();
        }
    }

    /** The paused auto round: it runs while this battle is still on and auto battle still on. */
    public final boolean execute(int taskHash) {
        // Does nothing when the battle was replaced or ended, or auto battle was stopped during
        // the pause.
        if (current == this && autoBattle) {
            nextAutoTurn();
        }
        return true;
    }

    public final void onRemoved(int taskHash) {
    }

    /**
     * While picking a target, up/left and down/right move the cursor, fire (16) confirms and
     * back (64) returns to the menu.
     */
    public final boolean handleAction(byte event, int param, int key) {
        if (event != 10 || (state != 1 && state != 6)) {
            return false;
        }
        switch (key) {
            case 1:
            case 4:
                target = nextTarget(target, -1);
                break;
            case 2:
            case 8:
                target = nextTarget(target, 1);
                break;
            case 16:
                confirmTarget();
                break;
            case 64:
                // Back also leaves a capture pick for the menu, and that capture is not counted.
                setState(0);
                break;
            default:
                return false;
        }
        MainMIDlet.refreshScreen();
        return true;
    }

    /** A tap on a unit of the target side picks and confirms it. */
    public final boolean handlePointer(byte event, int x, int y) {
        if (event != 21 || (state != 1 && state != 6)) {
            return false;
        }
        Actor[] side = targetSide();
        // The coordinates follow whichever array targetSide returned, compared by reference.
        int[] coords = side == foes() ? enemySlotCoords : partySlotCoords;
        for (int i = 0; i < 8; i++) {
            // Hit box: 20 px either side of the slot point, from 40 px above it to 10 px below.
            if (side[i] != null && Math.abs(x - coords[i << 1]) < 20 && y > coords[(i << 1) + 1] - 40
                    && y < coords[(i << 1) + 1] + 10) {
                target = i;
                confirmTarget();
                return true;
            }
        }
        return false;
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainMIDlet.screenWidth, MainMIDlet.screenHeight);
        // Foes are painted first, so the party covers them where they overlap.
        paintSide(g, foes(), enemySlotCoords, 6);
        paintSide(g, party(), partySlotCoords, 2);
        if ((state == 1 || state == 6) && target >= 0) {
            int[] coords = targetSide() == foes() ? enemySlotCoords : partySlotCoords;
            int x = coords[target << 1];
            int y = coords[(target << 1) + 1];
            g.setColor(0xffc000);
            // An upward arrow just below the slot point: tip at y + 1, base at y + 6, 10 px wide.
            g.fillTriangle(x - 5, y + 6, x + 5, y + 6, x, y + 1);
        }
    }

    private static void paintSide(Graphics g, Actor[] units, int[] coords, int facing) {
        for (int i = 0; i < units.length; i++) {
            Actor unit = units[i];
            if (unit == null || unit.getSprite() == null || unit.frameCount == 1) {
                continue;
            }
            SceneView sprite = unit.getSprite();
            sprite.setDirection(facing);
            sprite.tick();
            sprite.paintAt(g, coords[i << 1], coords[(i << 1) + 1]);
            unit.drawOverhead(g, coords[i << 1], coords[(i << 1) + 1]);
            unit.tickOverlay();
            unit.drawBubbles(g);
            if (unit.isBubbleDone()) {
                // A damage or state number has finished its bounce: it goes, instead of staying
                // beside the name until the unit's next change.
                unit.setBubbles(null, false);
            }
        }
    }

    /**
     * The battle is over: it is dropped and the packets held back while it ran are handled.
     */
    public static void flushPendingEvents() {
        // Cleared first, so replayed packets are handled as outside a battle and a pending auto
        // round finds current changed.
        current = null;
        autoBattle = false;
        Vector pending = GameMain.INSTANCE.pendingMessages;
        while (pending.size() > 0) {
            Command2 packet = (Command2) pending.elementAt(0);
            // Taken off before it is handled, so packets added while replaying are handled in the
            // same loop.
            pending.removeElementAt(0);
            // Rewound so the handlers read it from its first byte, wherever an earlier read left
            // it.
            packet.data.rewind();
            // As PacketConnection delivers: the game source first, then the handlers
            // MainMIDlet.registerHandler put on the shared source (role fields 510, dialogs...).
            if (!MainMIDlet.gameMenu.accepts(packet) && MainMIDlet.gameMenu != CommandSource.instance) {
                CommandSource.instance.accepts(packet);
            }
        }
    }
}
