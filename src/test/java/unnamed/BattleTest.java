package unnamed;

import static unnamed.HeadlessPhone.incoming;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.MainMIDlet;

/**
 * The client-simulated battle of a local encounter (9/1 reply of type 0): BattleRound plays a
 * round of the commands BattleScreen builds and decides win, loss or escape from the units'
 * values.
 */
public class BattleTest {
    private PlayerScreen player;
    private MonsterActor monster;

    private static PetUnit unit(String type, int id, int hp, int attack, int agil) {
        PetUnit state = new PetUnit();
        state.typeCode = type;
        state.empty = false;
        state.props = new GroupSizes(new String[0]);
        state.setInt2("id", id);
        state.setInt2("hp", hp);
        state.setInt2("maxhp", hp);
        state.setInt2("mp", 10);
        state.setInt2("maxmp", 10);
        state.setInt2("miatt", attack);
        state.setInt2("maatt", attack);
        // agil + luck of 1800 never misses; no dodge, no defence.
        state.setInt2("agil", agil);
        state.setInt2("luck", 1800 - agil);
        state.setInt2("grade", 5);
        String[] zero = {"rblow", "dodge", "def", "strth", "power", "fastn", "cgrad", "rednm"};
        for (int i = 0; i < zero.length; i++) {
            state.setInt2(zero[i], 0);
        }
        return state;
    }

    @BeforeClass
    public static void device() {
        // The battle's number fonts load their images through the Game canvas.
        wire = HeadlessPhone.game();
        // as GameMain's start sets it: monster models come from the "mt_" group
        ModelCache.INSTANCE.setGroupSize("mt_", 40);
    }


    private static HeadlessPhone.Wire wire;

    @Before
    public void setUp() {
        player = new PlayerScreen();
        player.setState(unit("role", 7, 100, 50, 900));
        PlayerScreen.current = player;
        PetUnit beast = unit("mnst", 301, 30, 5, 100);
        beast.setString("name", "野兔");
        beast.setString("amt", "mt_mon.anmt");
        beast.setString("mmnt", "true");
        monster = new MonsterActor(beast, false);
        BattleScreen.current = new BattleScreen(true);
        // BattleRound's sides: 0 = the monsters, the other units are the player's party.
        BattleScreen.current.getOwnUnits()[0] = monster;
        ActorList party = new ActorList();
        party.addActor(player);
        BattleScreen.current.loadEnemyFormation(party);
    }

    private Command2[] round(Command2 playerCommand) {
        return BattleRound.simulateRound(new Command2[] {playerCommand, null}, BattleScreen.current.getOwnUnits(), otherUnits(), 7);
    }

    private Actor[] otherUnits() {
        Actor[] other = new Actor[8];
        other[0] = player;
        return other;
    }

    private static Command2 attack(int target) {
        return MainMIDlet.gameMenu.createCommand((byte) 9, (byte) 5).writeByte((byte) 0).writeByte((byte) target);
    }

    @Test
    public void killingTheLastMonsterEndsTheRoundWithTheMonstersFallen() {
        Command2[] result = round(attack(0));
        // No next-state packet: 9/10 says side 0 (the monsters) fell, which is the player's win.
        assertNull(result[2]);
        assertEquals(9 * 256 + 10, result[1].versionCode());
        assertEquals(0, result[1].readByte());
        // The round runs on copies: the units on screen keep their values until 9/-4 is applied.
        assertEquals(30, monster.getIntAttr("hp"));
    }

    @Test
    public void aFasterStrongerMonsterKillsThePartyFirst() {
        monster.getState().setInt2("agil", 1000);
        monster.getState().setInt2("luck", 800);
        monster.getState().setInt2("miatt", 500);
        monster.getState().setInt2("maatt", 500);
        Command2[] result = round(attack(0));
        assertNull(result[2]);
        assertEquals(2, result[1].readByte());
    }

    @Test
    public void aSurvivedRoundReportsTheNewHitPointsOfBothSides() {
        monster.getState().setInt2("hp", 1000);
        monster.getState().setInt2("maxhp", 1000);
        Command2[] result = round(attack(0));
        Command2 next = result[2];
        assertEquals(9 * 256 - 4, next.versionCode());
        // Two acting units, each with its side, index and no state icons.
        assertEquals(2, next.readByte());
        for (int i = 0; i < 2; i++) {
            next.readInt();
            next.readByte();
            assertEquals(0, next.readByte());
        }
        assertEquals(2, next.readByte());
        // The monster (side 0) took the player's 50 with a 95..104% spread; the player took 5 * 0.95.. .
        assertEquals(0, next.readInt());
        assertEquals(0, next.readByte());
        int monsterHp = next.readInt();
        assertTrue(monsterHp >= 1000 - 52 && monsterHp <= 1000 - 47);
        next.readInt();
        next.readInt();
        next.readInt();
        next.readByte();
        next.readByte();
        next.readByte();
        assertEquals(7, next.readInt());
        assertEquals(0, next.readByte());
        int playerHp = next.readInt();
        assertTrue(playerHp == 95 || playerHp == 96);
    }

    @Test
    public void escapingFromAMuchWeakerMonsterAlwaysWorks() {
        // 50% plus 2% per level of difference between the sides: 25 levels make it certain.
        player.getState().setInt2("grade", 30);
        Command2 escape = MainMIDlet.gameMenu.createCommand((byte) 9, (byte) 8).writeByte((byte) 0);
        Command2[] result = round(escape);
        assertNull(result[2]);
        assertEquals(1, result[1].readByte());
    }

    @Test
    public void watchingAnotherRolesBattleOpensItWithAnExitUntil920() throws Exception {
        // 9/19 -> 2323: the watched role 42 (srle, its pet out as epet) fights a monster (mnst); the other entries are empty
        Command2 watch = new Command2((byte) 0, (byte) 9, (byte) 19, (byte) 1, -1, -1, (short) 3).writeInt(42).writeShort((short) 5);
        watch.writeByte((byte) 1).writeInt(42).writeByte((byte) 0);
        watch.writeInt(42).writeString("阿明").writeString("male").writeString("").writeString("").writeString("").writeString("").writeShort((short) 3)
            .writeString("").writeString("").writeInt(90).writeInt(100).writeInt(5).writeInt(10).writeByte((byte) 1);
        StringTable pet = DataModule.loadDefinition("pet");
        for (int i = 0; i < pet.size(); i++) {
            String key = pet.getKey(i), type = pet.get(i, "type");
            if ("int".equals(type)) watch.writeInt(50);
            else if ("string".equals(type)) watch.writeString("amt".equals(key) ? "mt_mon.anmt" : "name".equals(key) ? "小火狐" : "state".equals(key) ? "fight" : "");
            else if ("byte".equals(type)) watch.writeByte((byte) 0);
        }
        watch.writeByte((byte) 0).writeInt(0).writeByte((byte) 0);
        watch.writeInt(9001).writeString("野兔").writeString("mt_mon.anmt").writeString("").writeString("true").writeString("").writeInt(0)
            .writeShort((short) 7).writeShort((short) 6).writeInt(60000).writeShort((short) 1).writeShort((short) 1);
        for (int i = 0; i < 12; i++) {
            watch.writeInt(10);
        }
        for (int i = 0; i < 14; i++) {
            watch.writeByte((byte) -1);
        }
        // the watcher stands on the map with its body built
        PetUnit me = unit("role", 7, 100, 50, 900);
        me.setString("sex", "male");
        me.setString("leftt", "");
        me.setString("rigtt", "");
        me.setString("name", "watcher");
        me.setModule("pets", new TableReader(new java.io.ByteArrayInputStream(new byte[2]), DataModule.loadDefinition("grup"), "pet"));
        PlayerScreen.current = new PlayerScreen(me);
        assertTrue(BattleHandler.instance.accepts(incoming(watch)));
        BattleScreen watching = BattleScreen.current;
        // the watched role's pet stands behind it
        assertEquals("小火狐", watching.getOwnUnits()[4].getState().getName());
        // a watcher only waits (state 2) and its screen shows the exit (vbac)
        assertEquals(2, watching.getState());
        assertEquals("batl", Game.getRoot().getText());
        assertEquals("vbac", Game.getRoot().getHandler().getString("onact"));
        // and no commands: the bar is hidden, so 攻击 cannot swap the exit for a dead 返回
        assertFalse(Game.getRoot().findByText("bbar").visible);
        assertFalse(watching.handleAction((byte) 10, -1, 16));

        wire.sent().removeAllElements();
        BattleHandler.instance.handle("vbac", new Object[0]);
        assertEquals(9 * 256 + 20, ((Command2) wire.sent().lastElement()).versionCode());
        // the reply 2324 ends it
        assertTrue(BattleHandler.instance.accepts(incoming(new Command2((byte) 0, (byte) 9, (byte) 20, (byte) 1, -1, -1, (short) 3))));
        assertNull(BattleScreen.current);
    }

    @Test
    public void eachRoundStartsFromTheValuesTheLastOneLeft() {
        Game.getInstance().show(new RootScreen());
        monster.getState().setInt2("hp", 150);
        monster.getState().setInt2("maxhp", 150);
        // two attack rounds picked and confirmed as the keys do: fire on the command, fire on the target
        for (int round = 0; round < 2; round++) {
            BattleScreen.current.setState(1);
            assertTrue(BattleScreen.current.handleAction((byte) 10, -1, 16));
        }
        // 50 a hit (95..104%): two hits leave 150 - 2 * (47..52); one hit alone would leave 98..103
        int hp = monster.getIntAttr("hp");
        assertTrue("hp " + hp, hp >= 46 && hp <= 56);
        assertEquals(0, BattleScreen.current.getState());
    }

    /** A skil record as the role's skill list holds it: the round reads its codes, not the names the views show. */
    private GameItem skill(int id, String type, String useob, int demg, int demgp) throws Exception {
        GameItem skill = new GameItem();
        skill.typeCode = "skil";
        skill.empty = false;
        skill.props = new GroupSizes(new String[0]);
        skill.setInt2("id", id);
        skill.setString("name", "重击");
        skill.setString("type", type);
        skill.setString("useob", useob);
        skill.setString("bound", "monor");
        skill.setString("amt", "");
        skill.setInt2("mpuse", 5);
        skill.setInt2("grade", 1);
        skill.setInt2("demg", demg);
        skill.setInt2("demgp", demgp);
        skill.setModule("efcts", new TableReader(new java.io.ByteArrayInputStream(new byte[2]), DataModule.loadDefinition("grup"), "efct"));
        player.addSkill(skill);
        return skill;
    }

    @Test
    public void aNearSkillAimedAtTheEnemyHitsHarderThanAnAttack() throws Exception {
        GameItem skill = skill(101, "jcgj", "enemy", 10, 120);
        monster.getState().setInt2("hp", 1000);
        monster.getState().setInt2("maxhp", 1000);
        BattleScreen.current.setSelectedSkill(skill);
        Command2 cast = MainMIDlet.gameMenu.createCommand((byte) 9, (byte) 6).writeByte((byte) 0).writeInt(101).writeInt(0).writeByte((byte) 0);
        Command2 next = round(cast)[2];
        next.readByte();
        for (int i = 0; i < 2; i++) {
            next.readInt();
            next.readByte();
            next.readByte();
        }
        next.readByte();
        next.readInt();
        next.readByte();
        // 10 + 120% of 50, 95..104%: 66..72 off, where a plain attack takes 47..52
        int hp = next.readInt();
        assertTrue(hp >= 1000 - 72 && hp <= 1000 - 66);
        next.readInt();
        next.readInt();
        next.readInt();
        next.readByte();
        next.readByte();
        next.readByte();
        // the player (side 7) paid the skill's 5 mp
        assertEquals(7, next.readInt());
        next.readByte();
        next.readInt();
        next.readInt();
        assertEquals(10 - 5, next.readInt());
        BattleHandler.pendingSkill = null;
    }

    @Test
    public void aHealsEffectOnTheCasterLastsOnlyForItsCast() throws Exception {
        // a heal (zl) with a defence effect aimed at its caster
        GameItem heal = skill(102, "zl", "self", 30, 0);
        EffectEntry effect = new EffectEntry();
        effect.typeCode = "efct";
        effect.empty = false;
        effect.props = new GroupSizes(new String[0]);
        String[] keys = { "name", "attty", "aim", "jclx", "reatt", "zjjc" };
        String[] values = { "护体", "def", "self", "", "", "add" };
        for (int i = 0; i < keys.length; i++)
            effect.setString(keys[i], values[i]);
        effect.setInt2("rate", 100);
        effect.setInt2("parmp", 10);
        effect.setInt2("parma", 5);
        effect.setInt2("bout", 2);
        heal.getEffects().add(effect);
        BattleScreen.current.setSelectedSkill(heal);
        round(MainMIDlet.gameMenu.createCommand((byte) 9, (byte) 6).writeByte((byte) 0).writeInt(102).writeInt(0).writeByte((byte) 0));
        // no passive in the caster's bag after the cast: the effect holds on it for its bouts
        assertEquals(0, player.getState().getBagItems().size());
        assertEquals(1, player.getState().selfEffects.size());
        BattleHandler.pendingSkill = null;
    }

    /** The player's role 7 with an empty pet list, as the battle page reads it. */
    private static PetUnit self() throws Exception {
        PetUnit me = unit("role", 7, 100, 50, 900);
        me.setString("sex", "male");
        me.setString("leftt", "");
        me.setString("rigtt", "");
        me.setModule("pets", new TableReader(new java.io.ByteArrayInputStream(new byte[2]), DataModule.loadDefinition("grup"), "pet"));
        PlayerScreen.current = new PlayerScreen(me);
        return me;
    }

    /** A unit entry of 9/-1 (2303): kind 1 (a role), side = its id, slot 0, its srle record. */
    private static void role(Command2 packet, int id, String name, int hp) {
        packet.writeByte((byte) 1).writeInt(id).writeByte((byte) 0);
        packet.writeInt(id).writeString(name).writeString("male").writeString("").writeString("").writeString("").writeString("")
            .writeShort((short) 3).writeString("").writeString("").writeInt(hp).writeInt(100).writeInt(5).writeInt(10).writeByte((byte) 0);
    }

    @Test
    public void aDuelSendsTheAttackAndShowsTheRoundTheServerComputed() throws Exception {
        PetUnit me = self();
        // 9/-1 (2303): the other role 42 comes first, the player (7) second
        Command2 start = new Command2((byte) 0, (byte) 9, (byte) -1, (byte) 1, -1, -1, (short) 3);
        role(start, 42, "阿明", 100);
        role(start, 7, "me", 100);
        for (int i = 0; i < 14; i++) {
            start.writeByte((byte) -1);
        }
        assertTrue(BattleHandler.instance.accepts(incoming(start)));
        BattleScreen duel = BattleScreen.current;
        assertFalse(duel.isLocalMode());
        assertEquals("batl", Game.getRoot().getText());
        // the page is kept between battles: a fighter sees the commands even after watching
        assertTrue(Game.getRoot().findByText("bbar").visible);
        // attack: fire on the command picks the target, fire again sends 9/5 (player side 0, target 0)
        wire.sent().removeAllElements();
        duel.setState(1);
        assertTrue(duel.handleAction((byte) 10, -1, 16));
        Command2 sent = (Command2) wire.sent().lastElement();
        assertEquals(9 * 256 + 5, sent.versionCode());
        assertEquals(2, duel.getState());
        // 9/-4 (2300): both acted; the foe (side 42) is down to 60, the player (side 7) to 80
        Command2 state = new Command2((byte) 0, (byte) 9, (byte) -4, (byte) 1, -1, -1, (short) 3).writeByte((byte) 2);
        state.writeInt(7).writeByte((byte) 0).writeByte((byte) 0).writeInt(42).writeByte((byte) 0).writeByte((byte) 0);
        state.writeByte((byte) 2);
        state.writeInt(42).writeByte((byte) 0).writeInt(60).writeInt(100).writeInt(5).writeInt(10).writeByte((byte) 1).writeByte((byte) 0).writeByte((byte) 0);
        state.writeInt(7).writeByte((byte) 0).writeInt(80).writeInt(100).writeInt(5).writeInt(10).writeByte((byte) 1).writeByte((byte) 0).writeByte((byte) 0);
        assertTrue(BattleHandler.instance.accepts(incoming(state)));
        // the player's unit shows the server's hp and the next turn starts in the command menu
        assertEquals(80, duel.getOwnUnits()[0].getIntAttr("hp"));
        assertEquals(0, duel.getState());
        // the fight's results (role fields 2/-2 = 510) were held back while it ran; 9/20 (2324) ends
        // it and hands them to the registered handlers
        final java.util.Vector applied = new java.util.Vector();
        CommandSource.instance.addListener(new PacketHandler() {
            public boolean handles(Command2 cmd) {
                return false;
            }

            public boolean accepts(Command2 cmd) {
                if (cmd.versionCode() == 510) {
                    cmd.readInt();
                    applied.addElement(cmd.readString() + "=" + cmd.readInt());
                }
                return false;
            }
        });
        GameMain.INSTANCE.pendingMessages.addElement(incoming(new Command2((byte) 0, (byte) 2, (byte) -2, (byte) 1, -1, -1, (short) 3)
            .writeInt(1).writeString("rednm").writeInt(1)));
        assertTrue(BattleHandler.instance.accepts(incoming(new Command2((byte) 0, (byte) 9, (byte) 20, (byte) 1, -1, -1, (short) 3))));
        assertNull(BattleScreen.current);
        assertEquals("[rednm=1]", applied.toString());
        assertEquals(0, GameMain.INSTANCE.pendingMessages.size());
    }

    @Test
    public void capturingAnAlmostDeadMonsterSendsTheCaptureThenEndsTheFightAsFallen() throws Exception {
        Game.getInstance().show(new RootScreen());
        // hp 1 of 30: 100 - 3 + (grade 5 - cgrad 0) * 4 + 20 is above any roll of 0..99
        monster.getState().setInt2("hp", 1);
        wire.sent().removeAllElements();
        BattleScreen.current.setState(6);
        assertTrue(BattleScreen.current.handleAction((byte) 10, -1, 16));
        // the server gets the capture (9/12), which gives the pet, then 9/10 side 0: the caught
        // monster counts as fallen
        assertEquals(2, wire.sent().size());
        assertEquals(9 * 256 + 12, ((Command2) wire.sent().firstElement()).versionCode());
        Command2 end = incoming((Command2) wire.sent().lastElement());
        assertEquals(9 * 256 + 10, end.versionCode());
        assertEquals(0, end.readByte());
    }

    @Test
    public void aFailedCaptureTakesNoPetPlaceInTheNextRound() {
        Game.getInstance().show(new RootScreen());
        // full hp and cgrad 100: (5 - 100) * 4 + 20 is below any roll, so the monster stays
        monster.getState().setInt2("cgrad", 100);
        BattleScreen.current.setState(6);
        assertTrue(BattleScreen.current.handleAction((byte) 10, -1, 16));
        assertEquals(0, BattleScreen.current.getState());
        // BattleHandler.isPetFull adds this count to the pets: another try must still fit
        assertEquals(0, BattleScreen.current.getCaptureCount());
    }

    @Test
    public void autoBattleInALocalEncounterPlaysOneRoundAtATime() {
        RootScreen batl = new RootScreen();
        batl.setAttribute(0, "batl");
        Game.getInstance().show(batl);
        monster.getState().setInt2("hp", 150);
        monster.getState().setInt2("maxhp", 150);
        // 防御 runs its round at once; the page's state 2 after it leaves the next choice open
        assertTrue(BattleHandler.instance.handle("wait", new Object[0]));
        assertEquals(0, BattleScreen.current.getState());
        BattleScreen.current.startAutoBattle();
        // one hit (47..52) now; the next round waits for the scheduler, so this one shows first
        int hp = monster.getIntAttr("hp");
        assertTrue("hp " + hp, hp >= 98 && hp <= 103);
        BattleScreen.current.execute(0);
        hp = monster.getIntAttr("hp");
        assertTrue("hp " + hp, hp >= 46 && hp <= 56);
        BattleScreen.current.stopAutoBattle();
    }

    @Test
    public void aWatcherSeesEachFightersHitPointsOnItsOwnSide() throws Exception {
        PetUnit me = self();
        // 9/19 -> 2323: role 7 watches the duel of 42 (watched) and 43
        Command2 watch = new Command2((byte) 0, (byte) 9, (byte) 19, (byte) 1, -1, -1, (short) 3).writeInt(42).writeShort((short) 5);
        role(watch, 43, "乙", 100);
        role(watch, 42, "甲", 100);
        for (int i = 0; i < 14; i++) {
            watch.writeByte((byte) -1);
        }
        assertTrue(BattleHandler.instance.accepts(incoming(watch)));
        // 9/-4: no one acted with icons; 42 is down to 60, 43 to 70
        Command2 state = new Command2((byte) 0, (byte) 9, (byte) -4, (byte) 1, -1, -1, (short) 3).writeByte((byte) 0).writeByte((byte) 2);
        state.writeInt(42).writeByte((byte) 0).writeInt(60).writeInt(100).writeInt(5).writeInt(10).writeByte((byte) 1).writeByte((byte) 0).writeByte((byte) 0);
        state.writeInt(43).writeByte((byte) 0).writeInt(70).writeInt(100).writeInt(5).writeInt(10).writeByte((byte) 1).writeByte((byte) 0).writeByte((byte) 0);
        assertTrue(BattleHandler.instance.accepts(incoming(state)));
        // the watched role stands on the party side and gets its own hp, not the other's
        assertEquals(60, BattleScreen.current.getOwnUnits()[0].getIntAttr("hp"));
        assertEquals(2, BattleScreen.current.getState());
        BattleScreen.flushPendingEvents();
    }
    @Test
    public void theSkillListShowsTheFocusedSkillsNameAndText() {
        GameItem skill = new GameItem();
        skill.typeCode = "skil";
        skill.empty = false;
        skill.props = new GroupSizes(new String[0]);
        skill.definition = DataModule.loadDefinition("skil");
        skill.setInt2("id", 101);
        skill.setString("name", "重击");
        skill.setString("type", "jcgj");
        skill.setString("bound", "monor");
        skill.setInt2("lever", 1);
        skill.setInt2("mpuse", 5);
        player.addSkill(skill);
        GameItem heal = new GameItem();
        heal.copyFrom(skill);
        heal.setString("name", "疗伤");
        player.addSkill(heal);
        RootScreen batl = new RootScreen();
        batl.setAttribute(0, "batl");
        batl.setHandler(new DataProvider());
        Game.getInstance().show(batl);
        Game.loop().addFrame(BattleHandler.instance);
        try {
            // 技能, then Down: the focus on a row runs gskn, which fills bkna/bkmes
            BattleScreen.current.setState(3);
            PageView list = batl.getCurrentPage();
            list.getManager().setFocused(list.findByText("btsk").getFirstChild().nextSibling);
            assertSame(player.getState(), list.getHandler());
            assertEquals("疗伤", ((TextNode) list.findByText("btsk").nextSibling).getValue());
            assertTrue(((String) player.getState().getValue("bkmes")).startsWith("主动技能"));
        } finally {
            Game.loop().removeFrame(BattleHandler.instance);
            BattleScreen.localMenu = null;
        }
    }

    @Test
    public void theArrowKeysKeepTheFocusOnTheCommandBar() {
        DataProvider data = new DataProvider();
        data.setBoolean("vbsh", false);
        RootScreen batl = MainMIDlet.loadDocument("batl", data);
        ((World) batl.findByText("wbatl")).setScene(BattleScreen.current);
        batl.showDisplay();
        Game.getDesktop().setBounds(0, 0, 176, 208);
        Game.getDesktop().layout();
        BattleScreen.current.setState(0);
        // the scene (wbatl) takes no focus: the arrow keys move only between the commands
        int[] keys = {1, 8, 2, 1};
        for (int i = 0; i < keys.length; i++) {
            Game.getPanel().dispatchKey((byte) 10, keys[i]);
            assertFalse(Game.getPanel().getFocused() instanceof World);
        }
    }
}
