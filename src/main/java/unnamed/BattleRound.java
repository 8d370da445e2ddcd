/*
 * Runs one battle round on copies of two unit arrays and encodes the result as byte packets built
 * with MainMIDlet.gameMenu.createCommand. simulateRound orders the copies by the "agil" attribute.
 * For each unit still able to act, it hands the unit's queued command to encodeUnitAction, which
 * reads the action code and payload and calls one writer per action ("attak", "skil", "prop",
 * "escap", "wait", "cpet"). Each writer rolls hit, damage and effect triggers through shared
 * helpers, changes the copies' attributes and effect lists, and appends one record. Effect
 * instances travel as Object[] triples of EffectEntry, value string and remaining-turns string.
 * Static fields hold the result packet, capture, item and protection flags, and the action-target
 * and temporary-effect lists, so every call shares them.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Has only static fields and static methods, so every caller shares the same protection, capture,
 * item and result state.
 */
public final class BattleRound {
    
    /**
     * Changed only by writeAttack when a "cs" effect saves a unit at zero hp, and read by
     * simulateRound against aiSide. Nothing in this class sets it back to 0, so its value carries
     * over from one call of simulateRound to the next.
     */
    public static int protectSide = 0; // 0 可以盖顶  盖顶后为目标下标  再次触发后为 -2
    /**
     * Set together with protectSide when a save happens, and cleared at the end of each
     * simulateRound that completes its try block. While it is true, non-pet actors are skipped if
     * protectSide equals aiSide.
     */
    public static boolean protectFlag = false;// 盖顶开关
    
    /**
     * Assigned only by checkBattleEnd, and only when that call reports an end. simulateRound
     * returns it as the second packet without clearing it first, so it holds whatever the last
     * ending check stored.
     */
    public static Command2 statusPacket;
    /** 1 when the capture of the last simulated round took its target. */
    public static int captured;
    /** Per side byte (0 the role, 1 its pet), true when the last simulated round used its item. */
    public static boolean[] itemUsed;
    
    // 依次存放 side, index
    private static Vector actionTargets;
    
    // 技能临时加到自身的效果  计算后移除
    private static Vector removedEffects = new Vector();
    
    /**
     * commands[0] drives the unit of type "role" and commands[1] the unit of type "pet". Every
     * other unit gets a generated command aimed at a random living slot of otherUnits. All
     * mutation is done on the actors returned by copy(). Returns {action packet, statusPacket,
     * effect-tick packet}; the third is null when the battle has ended by the time all turns are
     * done, or when writing fails.
     */
    public static Command2[] simulateRound(Command2[] commands, Actor[] ownUnits, Actor[] otherUnits, int aiSide) {
        
        // Null slots stay null so that slot i of a copy is slot i of the input; the slot index is
        // what every packet writes to identify a unit.
        Actor[] ownUnits2 = new Actor[ownUnits.length];
        for (int i = 0; i < ownUnits.length; i++) {
            if (ownUnits[i] != null) {
                ownUnits2[i] = ownUnits[i].copy();
            }
        }
        
        // The other side is copied the same way. Later code reads slot i+4 and i-4 of this array
        // as partner slots, so its length and slot layout are kept as given.
        Actor[] otherUnits2 = new Actor[otherUnits.length];
        for (int i = 0; i < otherUnits.length; i++) {
            if (otherUnits[i] != null) {
                otherUnits2[i] = otherUnits[i].copy();
            }
        }
        
        // Stays null unless the battle is still running after every turn has been encoded.
        Command2 enemyActions = null;
        // Reset on each call; only a "cpet" action that succeeds sets it to 1.
        captured = 0;
        // A fresh pair on each call, indexed by the command's side byte when an item is used.
        itemUsed = new boolean[2];
        
        // Each command is rewound so that encodeUnitAction starts reading at its side byte.
        for (int i = commands.length; --i >= 0;) {
            if (commands[i] != null)
                commands[i].data.rewind();
        }
        
        // Counts every non-null slot on both sides, living or not, which matches the number of
        // per-unit status entries written after the actions.
        int aliveCount = 0;
        
        // A fresh list for this call; encodeUnitAction appends one side/index pair per action it
        // encodes.
        actionTargets = new Vector();
        // Units in the order they act, highest "agil" first.
        Vector actionOrder = new Vector();
        // Holds indexes into otherUnits2, not actors: every slot with hp above 0, used as targets
        // for units that have no player command.
        Vector petGroup = new Vector();
        // Insertion sort of the own side by "agil", descending.
        for (int i = 0; i < ownUnits2.length; i++) {
            if (ownUnits2[i] == null)
                continue;
            aliveCount++;
            // The first unit starts the list, because the scan below needs at least one entry to
            // compare against.
            if (actionOrder.size() == 0) {
                actionOrder.addElement(ownUnits2[i]);
            } else {
                // The new unit goes in front of the first queued unit with lower agil, so equal
                // agil keeps array order. Example: agil 30, 50, 50 in slots 0 to 2 gives the order
                // slot 1, slot 2, slot 0.
                for (int k = 0; k < actionOrder.size(); k++) {
                    if (((Actor) actionOrder.elementAt(k))
                            .getIntAttr("agil") < ownUnits2[i].getIntAttr("agil")) {
                        actionOrder.insertElementAt(ownUnits2[i], k);
                        break;
                    }
                    // No queued unit has lower agil, so the new one goes to the end.
                    if (k == actionOrder.size() - 1) {
                        actionOrder.addElement(ownUnits2[i]);
                        break;
                    }
                }
            }
        }
        
        // Collects the self slot and pet slot when they have a skill selected; they are later
        // moved ahead of everyone.
        Vector playerGroup = new Vector();
        // Each non-null unit of the other side is placed into actionOrder by the same agility
        // rule. The placement runs inside the loop over actionOrder, so it only happens while
        // actionOrder already has entries.
        for (int i = 0; i < otherUnits2.length; i++) {
            
            if (otherUnits2[i] != null) {
                aliveCount++;
                // Only living units become random targets.
                if (otherUnits2[i].getIntAttr("hp") > 0) {
                    petGroup.addElement(new Integer(i));
                }                
                // Each pass either files the unit into playerGroup or places it in actionOrder,
                // then breaks, so a unit is queued at most once.
                for (int k = 0; k < actionOrder.size(); k++) {
                    // 选择了技能 角色和宠物按敏捷排到行动顺序的最前列
                    if (i == BattleScreen.current.getSelfIndex() && BattleScreen.isSkillSelected(BattleHandler.pendingSkill)) {
                        // The self slot goes into playerGroup instead of actionOrder when
                        // BattleHandler.pendingSkill is a selected skill. The break after the
                        // inner loop stops it from also being queued normally.
                        if (playerGroup.size() == 0) {
                            playerGroup.addElement(otherUnits2[i]);
                            break;
                        }
                        // Same descending agility insert as above, applied within playerGroup.
                        for (int m = 0; m < playerGroup.size(); m++) {
                            Actor target = (Actor) playerGroup.elementAt(m);
                            if (target.getIntAttr("agil") < otherUnits2[i].getIntAttr("agil")) {
                                playerGroup.insertElementAt(otherUnits2[i], m);
                                break;
                            }
                            if (m == playerGroup.size() - 1) {
                                playerGroup.addElement(otherUnits2[i]);
                                break;
                            }
                        }
                        
                        break;
                    }
                    // The pet slot uses the same rule, but checks BattleHandler.lastSkill instead
                    // of pendingSkill.
                    if (i == BattleScreen.current.getPetIndex() && BattleScreen.isSkillSelected(BattleHandler.lastSkill)) {
                        if (playerGroup.size() == 0) {
                            playerGroup.addElement(otherUnits2[i]);
                            break;
                        }
                        for (int m = 0; m < playerGroup.size(); m++) {
                            Actor target = (Actor) playerGroup.elementAt(m);
                            
                            if (target.getIntAttr("agil") < otherUnits2[i].getIntAttr("agil")) {
                                playerGroup.insertElementAt(otherUnits2[i], m);
                                break;
                            }
                            
                            if (m == playerGroup.size() - 1) {
                                playerGroup.addElement(otherUnits2[i]);
                                break;
                            }
                        }
                        
                        break;
                    }
                    // Normal placement for units not moved to playerGroup.
                    if (((Actor) actionOrder.elementAt(k))
                            .getIntAttr("agil") < otherUnits2[i].getIntAttr("agil")) {
                        actionOrder.insertElementAt(otherUnits2[i], k);
                        break;
                    }
                    // End of the list reached without finding a lower agil, so the unit is
                    // appended.
                    if (k == actionOrder.size() - 1) {
                        actionOrder.addElement(otherUnits2[i]);
                        break;
                    }
                    
                }
            }
        }
        
        // Any unit in actionOrder whose getLevel() equals the getLevel() of a grouped unit is
        // removed. Then the grouped units are inserted at the front in their agility order.
        // Removed units are not put back, so they do not act this round.
        if (playerGroup.size() > 0) {
            // Collected first and removed afterwards, so removal does not shift indexes inside the
            // scanning loop.
            Vector reOrderI = new Vector();
            for (int i = 0; i < playerGroup.size(); i++) {
                Actor grouped = (Actor) playerGroup.elementAt(i);
                for (int j = 0; j < actionOrder.size(); j++) {
                    Actor ordered = (Actor) actionOrder.elementAt(j);
                    if (grouped.getLevel() == ordered.getLevel()) {
                        reOrderI.addElement(ordered);
                    }
                }
            }
            // Vector.removeElement drops the first equal entry for each collected unit.
            for (int i = 0; i < reOrderI.size(); i++) {
                actionOrder.removeElement((Actor) reOrderI.elementAt(i));
            }
            // Inserting at index i keeps playerGroup's order: the fastest grouped unit is first.
            for (int i = 0; i < playerGroup.size(); i++) {
                actionOrder.insertElementAt(playerGroup.elementAt(i), i);
            }
        }
        
        // 战报条数
        int tabCount = 0;
        // One byte array per unit that produced a record, in turn order.
        Vector actionBlocks = new Vector();
        
        // Read once; the loop does not add to or remove from actionOrder.
        int size = actionOrder.size();
        // A unit may be skipped for several reasons. Each check below reads a flag that an earlier
        // writer set on the copies during this round.
        for (int i1 = 0; i1 < size; i1++) {
            Actor actor = (Actor) actionOrder.elementAt(i1);
            
            // Checked before every turn, so a side wiped out mid-round stops the remaining turns.
            // The same call also stores statusPacket.
            if (checkBattleEnd(ownUnits2, otherUnits2))
                break;
            // Units killed earlier this round do not act.
            if (actor.getIntAttr("hp") <= 0)
                continue;
            if (actor.isActionBlocked(6))
                continue;
            
            // writeAttack sets tileY when counter damage kills the attacker, and tileX when
            // reflected damage does; such a unit sits out the rest of the round.
            if (actor.tileY == 1 || actor.tileX == 1)
                continue;
            
            // After a "cs" save, only pet units act while protectSide equals aiSide.
            if (protectFlag && protectSide == aiSide
                    && !actor.getState().isTypeOf("pet"))
                continue;
            
            // 被控制的单位本回合不行动
            if (actor.pathIndex > 0) {
                // pathIndex is the control countdown set by buildEffectResult for "ctrl". Each
                // skipped turn lowers it by one and rewrites the ctrl effect's turns string to
                // match. Example: pathIndex 2 becomes 1, the effect's turns become "1", and the
                // unit skips this turn.
                actor.pathIndex--;
                // The countdown value is copied into slot 2 of the triple so that tick and expiry
                // logic see the same count.
                Object[] op = findEffectByAttty(actor.getState().activeEffects, "ctrl");
                if (op != null) {
                    op[2] = new StringBuffer().append(actor.pathIndex).append("")
                    .toString();
                }
                continue;
            }
            // At zero the ctrl entry is dropped from activeEffects and the unit acts normally this
            // turn.
            if (actor.pathIndex == 0) {
                Object[] ctrlEffect = findEffectByAttty(actor.getState().activeEffects, "ctrl");
                if (ctrlEffect != null) {
                    actor.getState().activeEffects.removeElement(ctrlEffect);
                }
            }
            
            // Pet units do not act until BattleScreen.current.isPetReady() is true.
            if (actor.getState().isTypeOf("pet")
                    && !BattleScreen.current.isPetReady()) {
                continue;
            }
            // frameCount is 1 after a successful "cpet" on this unit, and ticks is 1 after it was
            // revived this round; either way it does not act.
            if (actor.frameCount == 1 || actor.ticks == 1)
                continue;
            // Counted before the branch; the role branch takes the count back when it skips a
            // unit.
            tabCount++;
            // Pets encode from commands[1]; its read position moves with each use.
            if (actor.getState().isTypeOf("pet")) {
                if (commands[1] != null) {
                    actionBlocks.addElement(encodeUnitAction(commands[1], actor, ownUnits2, otherUnits2, aiSide));
                }
            } else if (actor.getState().isTypeOf("role")) {
                // Roles encode from commands[0], but only for the role whose state id equals
                // PlayerScreen.current.getLevel().
                if (commands[0] != null) {
                    // Any other role is uncounted and skipped without a record.
                    if (actor.getState().getId() != PlayerScreen.current.getLevel()) {
                        tabCount--;
                        continue;
                    }                    
                    actionBlocks.addElement(encodeUnitAction(commands[0], actor, ownUnits2, otherUnits2, aiSide));
                }
            } else {
                // Units of any other type attack a random living slot of otherUnits, chosen from
                // petGroup.
                int otherIndex = ((Integer) petGroup
                        .elementAt(RandomUtil.nextInt(petGroup.size()))).intValue();
                // Side byte -1 selects, in encodeUnitAction, the path where the actor is found in
                // ownUnits2 and the target in otherUnits2.
                Command2 command = MainMIDlet.gameMenu.createCommand((byte)9, (byte)5);
                command.writeByte((byte) -1);
                command.writeByte((byte) otherIndex);
                // Rewound after the writes so encodeUnitAction reads the side byte first.
                command.data.rewind();
                actionBlocks.addElement(encodeUnitAction(command, actor, ownUnits2, otherUnits2, aiSide));
            }
        }
        
        //自身行动协议
        Command2 responseCommand = MainMIDlet.gameMenu.createCommand((byte)9, (byte)-2);
        // Action packet layout: action count byte, the action records, aliveCount byte, then for
        // each non-null unit its side int, slot byte, hp, maxhp, mp and maxmp.
        try {
            // The count comes from tabCount, not from actionBlocks.size().
            responseCommand.writeByte((byte) tabCount);
            for (int i = 0; i < actionBlocks.size(); i++) {
                responseCommand.writeBytes((byte[]) actionBlocks.elementAt(i));
            }
            
            //更新战斗数字
            responseCommand.writeByte((byte) aliveCount);
            // Own units are written with side 0; other units below use aiSide.
            for (int i = 0; i < ownUnits2.length; i++) {
                if (ownUnits2[i] == null)
                    continue;
                responseCommand.writeInt(0);
                responseCommand.writeByte((byte) i);
                responseCommand.writeInt(ownUnits2[i].getIntAttr("hp"));
                responseCommand.writeInt(ownUnits2[i].getIntAttr("maxhp"));
                responseCommand.writeInt(ownUnits2[i].getIntAttr("mp"));
                responseCommand.writeInt(ownUnits2[i].getIntAttr("maxmp"));
            }
            // The other side's status entries, written after the own side in slot order.
            for (int i = 0; i < otherUnits2.length; i++) {
                if (otherUnits2[i] == null)
                    continue;
                responseCommand.writeInt(aiSide);
                responseCommand.writeByte((byte) i);
                responseCommand.writeInt(otherUnits2[i].getIntAttr("hp"));
                responseCommand.writeInt(otherUnits2[i].getIntAttr("maxhp"));
                responseCommand.writeInt(otherUnits2[i].getIntAttr("mp"));
                responseCommand.writeInt(otherUnits2[i].getIntAttr("maxmp"));
            }
            // Rewound so that the reader starts at the count byte.
            responseCommand.data.rewind();
            
            // The effect-tick packet is built only if the battle is still running after all
            // actions.
            if (!checkBattleEnd(ownUnits2, otherUnits2)) {
                enemyActions = MainMIDlet.gameMenu.createCommand((byte) 9, (byte) -4);
                enemyActions.writeByte((byte) tabCount);
                // Walks actionTargets in pairs, with the side at 2n and the slot at 2n+1. This
                // relies on encodeUnitAction having pushed one pair for each block in
                // actionBlocks, in the same order.
                for (int i1 = 0; i1 < actionBlocks.size(); i1++) {
                    int tmpSide = ((Integer) actionTargets.elementAt(i1 << 1)).intValue();
                    int tmpIndex = ((Integer) actionTargets.elementAt((i1 << 1) + 1)).intValue();
                    
                    enemyActions.writeInt(tmpSide);
                    enemyActions.writeByte((byte) tmpIndex);
                    
                    // Side 0 means ownUnits2; any other side value means otherUnits2.
                    Actor actor = tmpSide == 0 ? ownUnits2[tmpIndex] : otherUnits2[tmpIndex];
                    // Turn strings of selfEffects go down by one but stay at least 1. Example: "3"
                    // becomes "2", and "1" stays "1", which expireEffects removes after the unit's
                    // next record.
                    for (int i2 = 0; i2 < actor.getState().selfEffects.size(); i2++) {
                        Object[] objs = (Object[]) actor.getState().selfEffects
                                .elementAt(i2);
                        byte table = Byte.parseByte((String) objs[2]);
                        if (table - 1 > 0)
                            objs[2] = new StringBuffer().append(table - 1).append("")
                            .toString();
                    }
                    
                    // tickEffects lowers each active effect's turns, applies or reverses it, and
                    // returns flattened (icon, value) pairs for hp, mp and reliv effects.
                    String[] states = tickEffects(actor.getState().activeEffects, actor);
                    // Two strings per display entry, so the entry count is half the array length.
                    int stateCount = states.length >> 1;
                    enemyActions.writeByte((byte) stateCount);
                    for (int i2 = 0; i2 < stateCount; i2++) {
                        enemyActions.writeString(states[i2 << 1]);
                        enemyActions.writeInt(Integer.parseInt(states[(i2 << 1) + 1]));
                    }
                    
                }
                // Cleared only now because collectUsableEffects strips these temporary entries
                // from each actor's bag on every call during the round.
                removedEffects.removeAllElements();
                // Then the same per-unit layout as the action packet, with three extra bytes per
                // unit.
                enemyActions.writeByte((byte) aliveCount);
                
                for (int i = 0; i < ownUnits2.length; i++) {
                    if (ownUnits2[i] == null)
                        continue;
                    enemyActions.writeInt(0);
                    enemyActions.writeByte((byte) i);
                    enemyActions.writeInt(ownUnits2[i].getIntAttr("hp"));
                    enemyActions.writeInt(ownUnits2[i].getIntAttr("maxhp"));
                    enemyActions.writeInt(ownUnits2[i].getIntAttr("mp"));
                    enemyActions.writeInt(ownUnits2[i].getIntAttr("maxmp"));
                    // 0 while the unit is still under control (pathIndex above 0), else 1; then
                    // moveCount and idleTicks, which buildEffectResult sets for "jm" and "nprop".
                    enemyActions.writeByte((byte) ((ownUnits2[i].pathIndex > 0 ? 0 : 1)));
                    enemyActions.writeByte((byte) ownUnits2[i].moveCount);
                    enemyActions.writeByte((byte) ownUnits2[i].idleTicks);
                    
                    // Clears the revived-this-round mark so that the unit acts next round.
                    ownUnits2[i].ticks = 0;
                }
                for (int i = 0; i < otherUnits2.length; i++) {
                    if (otherUnits2[i] == null)
                        continue;
                    enemyActions.writeInt(aiSide);
                    enemyActions.writeByte((byte) i);
                    enemyActions.writeInt(otherUnits2[i].getIntAttr("hp"));
                    enemyActions.writeInt(otherUnits2[i].getIntAttr("maxhp"));
                    enemyActions.writeInt(otherUnits2[i].getIntAttr("mp"));
                    enemyActions.writeInt(otherUnits2[i].getIntAttr("maxmp"));
                    enemyActions.writeByte((byte) ((otherUnits2[i].pathIndex > 0 ? 0 : 1)));
                    enemyActions.writeByte((byte) otherUnits2[i].moveCount);
                    enemyActions.writeByte((byte) otherUnits2[i].idleTicks);
                    
                    otherUnits2[i].ticks = 0;
                }
                enemyActions.data.rewind();
                // Run again because the effect ticks above may have changed hp; the return value
                // is not used, but statusPacket is refreshed if the battle ended.
                checkBattleEnd(ownUnits2, otherUnits2);
            }
            
            // The protection hold lasts only for the round in which the save happened.
            protectFlag = false;
        } catch (Exception e) {
            // On any failure the packets are returned as far as they were written, and
            // enemyActions may still be null.
            DebugConsole.logError("写动作结束协议出错:", e);
        }
        
        // statusPacket is whatever checkBattleEnd last stored.
        return new Command2[]{responseCommand, statusPacket, enemyActions};
    }
    
    /**
     * Reads one command from its current position and writes one record into a fresh stream. The
     * byte after the side byte is chosen by versionCode(): 2309, 2310, 2311, 2312, 2313 or 2316.
     * Each case that writes a record also pushes the actor's side and slot onto actionTargets.
     * Unknown codes, and the skill, item and escape cases with side -1, write nothing, and an
     * empty array is returned.
     */
    private static byte[] encodeUnitAction(Command2 actionCommand, Actor actor, Actor[] ownUnits2, Actor[] otherUnits2, int aiSide) {
        
        ByteArrayOutputStream ban = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(ban);
        try {
            // The side byte means different things per case. -1 selects the ownUnits2-actor path
            // for attack and wait. In a skill it picks where the skill is looked up. In "cpet" it
            // is the slot to capture, and in "prop" it indexes itemUsed.
            byte side = actionCommand.readByte();
            int mutilIndex = 0;
            int skillId = 0;
            short itemslotindex = 0;
            // The action code must be known before the payload is read, since each code has its
            // own payload layout.
            int command = actionCommand.versionCode();
            
            // Skill payload: skill id int, an unused int, target slot byte.
            if (command == 2310) {
                skillId = actionCommand.readInt();
                actionCommand.readInt(); // 未使用的字段
                mutilIndex = actionCommand.readByte();
                // Side 0 looks the skill up in PlayerScreen.current; any other side looks it up in
                // the party's state.
                if (side == 0) {
                    GameItem skill = PlayerScreen.current.findSkill(skillId);
                    if (!canCastSkill(skill,
                            otherUnits2[findUnitIndex(actor, otherUnits2)])) {
                        // If the skill cannot be cast because of mp or grade, the action becomes a
                        // basic attack on the same target byte.
                        command = 2309;
                    } else if ("hj".equals(skill.getString2("type"))
                            && !BattleScreen.current.petCanAct()) {
                        // An "hj" skill also falls back to a basic attack when
                        // BattleScreen.current.petCanAct() is false.
                        command = 2309;
                    }
                } else if (!canCastSkill(PlayerScreen.current.getParty().getState().findSkillById(skillId),
                        otherUnits2[findUnitIndex(actor, otherUnits2)])) {
                    command = 2309;
                }
                
            } else if (command == 2309) {
                // Attack payload: target slot byte only.
                mutilIndex = actionCommand.readByte();
            } else if (command == 2311) {
                // Item payload: unused int, item slot short, unused int, target slot byte.
                actionCommand.readInt(); // 未使用的字段
                itemslotindex = actionCommand.readShort();
                actionCommand.readInt(); // 未使用的字段
                mutilIndex = actionCommand.readByte();
            }
            
            // Every skill, item and escape case resolves the actor in otherUnits2 and uses
            // PlayerScreen.current.getLevel() as its side.
            switch (command) {
                
                case 2309: {
                    // 普通攻击
                    int idx1;
                    int actorSide;
                    int idx2;
                    Actor target;
                    int targetSide;
                    // Side -1: the actor is in ownUnits2 and written as side 0, and it hits
                    // otherUnits2 written as aiSide. Otherwise the actor is in otherUnits2 and
                    // hits ownUnits2.
                    if (side == -1) {
                        idx1 = findUnitIndex(actor, ownUnits2);
                        actorSide = 0;
                        // findAliveUnit moves a target that is dead or captured onto the first
                        // living, uncaptured slot.
                        idx2 = findAliveUnit(otherUnits2, mutilIndex);
                        target = otherUnits2[idx2];
                        targetSide = aiSide;
                    } else {
                        idx2 = findAliveUnit(ownUnits2, mutilIndex);
                        actorSide = PlayerScreen.current.getLevel();
                        idx1 = findUnitIndex(actor, otherUnits2);
                        target = ownUnits2[idx2];
                        targetSide = 0;
                    }
                    // otherUnits2 is passed as the array in which rescue and partner slot numbers
                    // are resolved.
                    writeAttack(dos, actor, target, (byte) idx1, (byte) idx2, actorSide, targetSide, otherUnits2);
                    
                    // The pair identifies whose effects are ticked for this record when the
                    // effect-tick packet is built.
                    actionTargets.addElement(new Integer(actorSide));
                    actionTargets.addElement(new Integer(idx1));
                    
                    break;
                }
                
                case 2310:
                    // 使用技能
                    if (side != -1) {
                        GameItem skill;
                        // Same lookup rule as the castability check above, so the fallback
                        // decision and the cast use the same skill.
                        if (side == 0) {
                            skill = PlayerScreen.current.findSkill(skillId);
                        } else {
                            skill = PlayerScreen.current.getParty().getState().findSkillById(skillId);
                        }
                        int palyerSide = PlayerScreen.current.getLevel();
                        int idx1 = findUnitIndex(actor, otherUnits2);
                        
                        String skillObject = skill.getString2("useob");
                        String skillType = skill.getString2("type");
                        String injureBound = skill.getString2("bound");
                        int targetSide;
                        Actor[] enemy;
                        // "enemy" skills hit ownUnits2 as side 0; any other useob value aims at
                        // otherUnits2.
                        if ("enemy".equals(skillObject)) {
                            targetSide = 0;
                            enemy = ownUnits2;
                        } else {
                            targetSide = PlayerScreen.current.getLevel();
                            enemy = otherUnits2;
                        }
                        
                        // Single-target ("monor") skills other than "zl" are moved onto a living
                        // target; writeHealSkill picks its own targets.
                        if (!"zl".equals(skillType) && "monor".equals(injureBound)) {
                            mutilIndex = findAliveUnit(enemy, mutilIndex);
                        }
                        if ("zl".equals(skillType)) {
                            //治疗
                            writeHealSkill(dos, actor, skill, palyerSide, idx1, mutilIndex, enemy, targetSide);
                        } else if ("ycgj".equals(skillType) || "jcgj".equals(skillType)
                                || "hj".equals(skillType)) {
                            // 远程 近程
                            // 合击
                            Actor otherActor = null;
                            // The "hj" partner is the slot 4 places after the caster in
                            // otherUnits2, if that slot exists.
                            if (idx1 + 4 < otherUnits2.length) {
                                otherActor = otherUnits2[idx1 + 4];
                            }
                            writePhysicalSkill(dos, actor, skill, palyerSide, idx1, mutilIndex, enemy, targetSide, otherActor);
                        } else if ("magic".equals(skillType) || "buff".equals(skillType)) {
                            //魔法
                            writeMagicSkill(dos, actor, skill, palyerSide, idx1, mutilIndex, enemy, targetSide);
                        }
                        
                        actionTargets.addElement(new Integer(palyerSide));
                        actionTargets.addElement(new Integer(idx1));
                    }
                    break;
                    
                case 2311: {
                    //使用物品
                    ItemSlot itemBlock = PlayerScreen.current.getState().getMainSlot().getSlot(itemslotindex);
                    // The item record supplies "useob", which decides the target side.
                    DataModule dataModule = (GameItem) itemBlock.getItem();
                    if (side != -1) {
                        int playerSide = PlayerScreen.current.getLevel();
                        int idx1 = findUnitIndex(actor, otherUnits2);
                        Actor playerList;
                        int targetSide;
                        // Unlike attacks and skills, the item target slot is used as given, with
                        // no move to a living unit, since a dead target can still be revived.
                        if ("enemy".equals(dataModule.getString2("useob"))) {
                            playerList = ownUnits2[mutilIndex];
                            targetSide = 0;
                        } else {
                            playerList = otherUnits2[mutilIndex];
                            targetSide = PlayerScreen.current.getLevel();
                        }
                        // writeItemUse reads the item through the slot, not through the DataModule
                        // above.
                        writeItemUse(dos, actor, playerList, itemBlock, playerSide, idx1, mutilIndex, targetSide);
                        // Marks the side byte as having used an item this round.
                        itemUsed[side] = true;
                        
                        actionTargets.addElement(new Integer(playerSide));
                        actionTargets.addElement(new Integer(idx1));
                    }
                    break;
                }
                
                case 2312:
                    // 逃跑
                    if (side != -1) {
                        int tmplayerSide = PlayerScreen.current.getLevel();
                        int idx1 = findUnitIndex(actor, otherUnits2);
                        
                        // The actor is passed as its otherUnits2 entry, which writeEscape marks
                        // through facing.
                        writeEscape(dos, ownUnits2, otherUnits2, otherUnits2[idx1], (byte) idx1, tmplayerSide);
                        
                        actionTargets.addElement(new Integer(tmplayerSide));
                        actionTargets.addElement(new Integer(idx1));
                    }
                    break;
                    
                case 2313: {
                    // 防御
                    Actor waitTarget;
                    int waitTargetSide, waitTargetIndex;
                    // Wait records name the actor itself: its otherUnits2 slot for a player side,
                    // its ownUnits2 slot for side -1.
                    if (side != -1) {
                        waitTargetSide = PlayerScreen.current.getLevel();
                        waitTargetIndex = findUnitIndex(actor, otherUnits2);
                        waitTarget = otherUnits2[waitTargetIndex];
                    } else {
                        waitTargetSide = 0;
                        waitTargetIndex = findUnitIndex(actor, ownUnits2);
                        waitTarget = ownUnits2[waitTargetIndex];
                    }
                    
                    writeWait(dos, waitTarget, (byte) waitTargetIndex, waitTargetSide);
                    actionTargets.addElement(new Integer(waitTargetSide));
                    actionTargets.addElement(new Integer(waitTargetIndex));
                    
                    break;
                }
                
                // "cpet" uses the side byte as the ownUnits2 slot to capture, and pushes the
                // actor's pair whether the capture succeeds or not.
                case 2316: {
                    //捉取
                    int playerSide = PlayerScreen.current.getLevel();
                    int idx1 = findUnitIndex(actor, otherUnits2);
                    int success;
                    // Only a present, living slot can be captured; otherwise success is 0.
                    if (ownUnits2[side] != null && ownUnits2[side].getIntAttr("hp") > 0) {
                        Actor modActor = ownUnits2[side];
                        // Chance = 100 minus hp percent, plus (grade - cgrad) times 4, plus 20,
                        // compared with a roll of RandomUtil.nextInt(100). The shift binds after
                        // the subtraction. Example: hp 30 of 100, grade 10, cgrad 8 gives 70 + 8 +
                        // 20 = 98.
                        success = 100 - modActor.getIntAttr("hp") * 100 / modActor.getIntAttr("maxhp")
                                + (actor.getIntAttr("grade") - modActor.getIntAttr("cgrad") << 2) + 20
                                >= RandomUtil.nextInt(100) ? 1 : 0;
                        // frameCount 1 makes the slot count as gone for checkBattleEnd and
                        // findAliveUnit, and keeps it from acting.
                        ownUnits2[side].frameCount = success;
                        captured = success;
                    } else {
                        success = 0;
                    }
                    // 命中码   0失败  ， 1 成功  
                    dos.writeInt(playerSide);
                    dos.writeByte(idx1);
                    dos.writeUTF("cpet");
                    dos.writeByte(success);
                    dos.writeByte(side);
                    
                    actionTargets.addElement(new Integer(playerSide));
                    actionTargets.addElement(new Integer(idx1));
                    break;
                }
                
                // Unknown codes leave the stream empty and push no pair.
                default:
                    break;
            }
        } catch (Exception e) {
            // On failure the bytes written so far are returned, and no pair is pushed unless the
            // failing writer already pushed one.
            DebugConsole.logError("单机战斗执行出错:", e);
        }
        return ban.toByteArray();
    }
    
    /**
     * Scans from the last slot down with Actor.equals and skips null slots; returns -1 if the
     * actor is in no slot.
     */
    private static int findUnitIndex(Actor actor, Actor[] actors) {
        for (int i = actors.length; --i >= 0;) {
            if (actors[i] == null)
                continue;
            if (actors[i].equals(actor))
                return i;
        }
        return -1;
    }
    
    // 判断战斗是否结束  结束时生成结果包
    private static boolean checkBattleEnd(Actor[] actors1, Actor[] actors2) {
        // Stores a result packet and returns true when the other side has escaped, or when every
        // unit of one side is down; returns false while both sides still have someone standing.
        int deadmem = 0;
        int membercount = 0;
        // For the own side, being captured and having hp at or below 0 each add one to deadmem.
        for (int i = 0; i < actors1.length; i++) {
            if (actors1[i] != null) {
                membercount++;
                if (actors1[i].frameCount == 1)
                    deadmem++;// 被捉 也算挂了
                
                if (actors1[i].getIntAttr("hp") <= 0)
                    deadmem++;
            }
        }
        
        int deadmem2 = 0;
        int membercount2 = 0;
        
        boolean isRun = false;
        // For the other side, a unit whose facing is 1 (set by a successful escape) ends the
        // battle at once, before anything else is counted.
        for (int i = 0; i < actors2.length; i++) {
            if (actors2[i] != null) {
                if (actors2[i].facing == 1) {
                    isRun = true;
                    break;
                }
                
                membercount2++;
                if (actors2[i].getIntAttr("hp") <= 0)
                    deadmem2++;
                
                // A living pet counts as down while the pet is not ready and the unit 4 slots
                // before it has hp at or below 0.
                if (actors2[i].getState().isTypeOf("pet") && actors2[i].getIntAttr("hp") > 0
                        && !BattleScreen.current.isPetReady() && actors2[i - 4].getIntAttr("hp") <= 0) {
                    deadmem2++;
                }
            }
        }
        
        // Result byte 1 marks an escape.
        if (isRun) {
            statusPacket = MainMIDlet.gameMenu.createCommand((byte) 9, (byte) 10)
                    .writeByte((byte)1);
            statusPacket.data.rewind();
            return true;
        }
        
        // The battle goes on while both counts are short of their side's member count.
        if (deadmem != membercount && deadmem2 != membercount2) {
            return false;
        }
        // 0 when the own side is all down (this wins if both sides are), otherwise 2. An own array
        // with no units gives 0 == 0, so it ends with result 0.
        int resultflag = deadmem == membercount ? 0 : 2;
        
        statusPacket = MainMIDlet.gameMenu.createCommand((byte) 9, (byte) 10)
                .writeByte((byte)resultflag);
        statusPacket.data.rewind();
        return true;
    }
    
    /**
     * Writes side, slot, "wait", the actor's passive-effect icons, hp, mp and an empty effect
     * count, then expires the actor's spent self effects.
     */
    private static void writeWait(DataOutputStream dos, Actor actor,
            byte index, int px) {
        try {
            dos.writeInt(px);
            dos.writeByte(index);
            dos.writeUTF("wait");
            
            // Collecting usable effects also strips the temporary skill self effects from the bag.
            Vector effectBout = collectUsableEffects(actor);
            int canuse = effectBout.size();
            String[] bout = null;
            // Passive effects roll only if there are any; otherwise a zero count is written.
            if (canuse > 0) {
                bout = applyPassiveEffects(effectBout,
                        actor, index, "wait", null);
            }
            
            if (bout == null) {
                dos.writeByte(0);
            } else {
                dos.writeByte((byte) (bout.length >> 1));
                for (int i = 0; i < bout.length >> 1; i++) {
                    dos.writeUTF(bout[i << 1]);
                    dos.writeInt(Integer.parseInt(bout[(i << 1) + 1]));
                }
            }
            
            // hp and mp are written after any triggered passive has been applied by
            // buildEffectIcons.
            dos.writeInt(actor.getIntAttr("hp"));
            dos.writeInt(actor.getIntAttr("mp"));
            dos.writeByte(0);// 效果
            // Self effects whose turns are at 1 or below are dropped after this record.
            expireEffects(actor);
        } catch (Exception v) {
            DebugConsole.logError("等待战斗出错", v);
        }
    }
    
    /**
     * Escape succeeds when 50 + 2 × |sum of other grades - sum of own grades| beats a roll of
     * RandomUtil.nextInt(100). The record has the same layout as "wait" plus a success byte after
     * the action name.
     */
    private static void writeEscape(DataOutputStream dos, Actor[] actor1,
            Actor[] actor2, Actor actor, byte actorIndex,
            int playerSide) {
        try {
            //逃跑命中率 50%+|双方等级和之差|*2% 大于随机值逃跑成功
            
            int ogradeGroup = 0;
            // Every non-null slot adds its grade, dead or alive.
            for (int i = 0; i < actor1.length; i++) {
                if (actor1[i] != null) {
                    ogradeGroup += actor1[i].getIntAttr("grade");
                }
            }
            int ddgradeGroup = 0;
            for (int i = 0; i < actor2.length; i++) {
                if (actor2[i] != null) {
                    ddgradeGroup += actor2[i].getIntAttr("grade");
                }
            }
            // Example: own grades sum 20, other grades sum 26, so the rate is 50 + 12 = 62.
            int rate = 50 + (Math.abs(ddgradeGroup - ogradeGroup) << 1);
            // Strictly greater, so a rate of 62 fails on a roll of 62.
            boolean success = rate > RandomUtil.nextInt(100);
            // facing 1 is what makes checkBattleEnd report an escape with result 1.
            actor.facing = success ? 1 : 0;
            dos.writeInt(playerSide);
            dos.writeByte(actorIndex);
            dos.writeUTF("escap");//逃跑命令 是否成功
            dos.writeByte(success ? 1 : 0);
            
            Vector effectBout = collectUsableEffects(actor);
            int canuse = effectBout.size();
            
            String[] bout = null;
            if (canuse > 0) {
                bout = applyPassiveEffects(effectBout,
                        actor, actorIndex, "escap", null);
            }
            
            if (bout == null) {
                dos.writeByte(0);
            } else {
                dos.writeByte((byte) (bout.length >> 1));
                for (int i = 0; i < bout.length >> 1; i++) {
                    dos.writeUTF(bout[i << 1]);
                    dos.writeInt(Integer.parseInt(bout[(i << 1) + 1]));
                }
            }
            
            dos.writeInt(actor.getIntAttr("hp"));
            dos.writeInt(actor.getIntAttr("mp"));
            dos.writeByte(0);// 效果
            expireEffects(actor);
        } catch (Exception v) {
            DebugConsole.logError("逃跑处理", v);
        }
    }
    
    /**
     * Applies the actor's current selfEffects to its attributes and returns flattened (icon,
     * value) pairs, two strings per effect.
     */
    private static String[] buildEffectIcons(Actor actor) {
        int size = 0;
        // null when the actor has no self effects; callers then write an effect count of 0.
        if ((size = actor.getState().selfEffects.size()) == 0)
            return null;
        Vector v = actor.getState().selfEffects;
        // The entries are applied on every call, with resume false.
        applyEffectList(actor, v, false);
        
        String[] str = new String[size << 1];
        for (int i = 0; i < size; i++) {
            Object[] objs = (Object[]) v.elementAt(i);
            str[i << 1] = ((EffectEntry) objs[0]).getString("icon");
            // Only hp, mp and reliv effects show their value; all others show "0".
            if ("hp".equals(((EffectEntry) objs[0]).getString("attty"))
                    || "mp".equals(((EffectEntry) objs[0]).getString("attty"))
                    || "reliv".equals(((EffectEntry) objs[0]).getString("attty"))) {
                str[(i << 1) + 1] = (String) objs[1];
            } else {
                str[(i << 1) + 1] = "0";
            }
        }
        
        return str;
    }
    
    //被动技能发动
    private static String[] applyPassiveEffects(Vector v, Actor actor1, int index, String type, Actor actor2) {
        
        // For each passive entry that passes its rate roll, builds a result and merges it into
        // actor1's selfEffects. It then applies and returns those self effects as icon pairs. For
        // "prop" (item use) the result is computed against actor2, the item target; otherwise
        // against actor1.
        for (int i = 0; i < v.size(); i++) {
            EffectEntry bag = (EffectEntry) v.elementAt(i);
            Object[] objs;
            // An entry fires when its rate is at least a RandomUtil.nextInt(100) roll; every rate
            // check in this class has this form. buildEffectResult may change attributes or flags
            // on either actor while building the result.
            if (bag.getInt2("rate") >= RandomUtil.nextInt(100)
                    && (objs = buildEffectResult(actor1, bag, "prop".equals(type) ? actor2 : actor1, 0, index)) != null) {
                EffectEntry bag2 = (EffectEntry) objs[0];
                String attty = bag2.getString("attty");
                // fdan, tfdan and hl results are not kept here; attack and area handling deal with
                // those keys.
                if ("fdan".equals(attty) || "tfdan".equals(attty) || "hl".equals(attty))
                    continue;
                
                // An entry with the same name only refreshes the turns of the stored one.
                addOrMergeEffect(actor1.getState().selfEffects, objs);
            }
        }
        //整理效果
        return buildEffectIcons(actor1);
    }
    
    //对某种释放在全体属性上的buff
    private static String[] applyAreaEffects(Vector v, Actor actor1, Actor[] actor2, int[] showValue, int index, GameItem skill) {
        // For each passive entry that passes its rate roll, tries every target and merges the
        // result into actor1's selfEffects unless actor1 already holds an effect with that key.
        // Returns {"hl", remaining mp} if an "hl" result was built (the last one wins), otherwise
        // null.
        String[] str = null;
        for (int i = 0; i < v.size(); i++) {
            EffectEntry bag = (EffectEntry) v.elementAt(i);
            // The rate is rolled once per entry, not once per target.
            if (bag.getInt2("rate") >= RandomUtil.nextInt(100)) {
                Object[] objs;
                
                for (int i2 = 0; i2 < actor2.length; i2++) {
                    //如果此buff已存在 效果相同直接忽略
                    String attty = effectKey(bag);
                    // The key check runs before each target, so after one target adds an effect
                    // the other targets do not add it again.
                    if (findEffectByAttty(actor1.getState().selfEffects, attty) == null
                            && (objs = buildEffectResult(actor1, bag, actor2[i2], showValue[i2], index)) != null) {
                        EffectEntry result = (EffectEntry) objs[0];
                        attty = effectKey(result);
                        if (!isRemoteSkillType(attty)) {
                            if ("hl".equals(attty)) {
                                //扣mp 逻辑
                                int mp = (skill.getInt2("mpuse") * result.getInt2("parmp") / 100 + result.getInt2("parma"));
                                int atk = actor1.getIntAttr("mp") - mp;
                                
                                str = new String[2];
                                str[0] = "hl";
                                str[1] = atk + "";
                            } else {
                                // Results other than remote-type and "hl" go to the caster's
                                // selfEffects.
                                addOrMergeEffect(actor1.getState().selfEffects, objs);
                            }
                        }
                    }
                }
            }
        }
        return str;
    }
    
    /**
     * objs[0] is an EffectEntry whose rate is rolled; on success the value is cut for "sub" and
     * raised otherwise. A null objs or a failed roll returns the value unchanged.
     */
    private static int applyDefenseMod(Object[] objs, int ivalue) {
        EffectEntry mod;
        if (objs != null && (mod = (EffectEntry) objs[0]).getInt2("rate") >= RandomUtil.nextInt(100)) {
            // A cut never goes below 1.
            if ("sub".equals(mod.getString("zjjc"))) {
                // Example: 200 with parmp 10 and parma 5 gives 200 - 25 = 175 for "sub", and 225
                // otherwise.
                int reduced = ivalue - (ivalue * mod.getInt2("parmp") / 100 + mod.getInt2("parma"));
                ivalue = reduced <= 0 ? 1 : reduced;
            } else {
                ivalue = ivalue + ivalue * mod.getInt2("parmp") / 100 + mod.getInt2("parma");
            }
        }
        return ivalue;
    }
    
    //普通物理攻击
    private static void writeAttack(DataOutputStream dos, Actor actor, Actor target, byte index, byte index2, int actorSide, int targetSide, Actor[] actors) {
        
        // Resolves a rescuer, rolls hit, builds damage through the attacker's damag and the
        // target's suffr modifiers with a critical roll, and applies passive effects on both
        // sides. It then handles a "cs" save, counter ("fj") and reflect ("fz") damage back at the
        // attacker, and writes one "attak" record for a single target. actors is the array in
        // which rescue and partner slots are resolved.
        try {
            
            Actor newTarget;
            //-1 为没有救防
            int rescur;
            Object[] resultArray;
            // A "rescu" effect on the target holds the rescuer's slot as its value; a living
            // rescuer takes the hit instead, and the slot is written in the record, with -1 for
            // none.
            if ((resultArray = findEffectByAttty(target.getState().activeEffects, "rescu")) != null) {
                rescur = Integer.parseInt((String) resultArray[1]);
                // A dead rescuer is ignored and the original target is hit.
                if (actors[rescur].getIntAttr("hp") <= 0) {
                    rescur = -1;
                    newTarget = target;
                } else {
                    newTarget = actors[rescur];
                }
            } else {
                rescur = -1;
                newTarget = target;
            }
            
            // rollHit returns 1 on a hit; a miss goes to the fixed-layout record at the end.
            if (rollHit(actor, newTarget) == 1) {
                // rblow is compared with a RandomUtil.nextInt(10000) roll for a critical.
                int rblow = actor.getIntAttr("rblow");
                
                // The attacker's active and p2p "damag" effects apply before the critical roll;
                // the target's "suffr" effects apply after it.
                Object[] damage = findEffectByAttty(actor.getState().activeEffects, "damag");
                Object[] suffer = findEffectByAttty(newTarget.getState().activeEffects, "suffr");
                
                // p2p entries are read straight from the bag items, not from activeEffects.
                Object[] damage2 = findP2pEffect(actor.getState().getBagItems(), "damag");
                Object[] suffer2 = findP2pEffect(newTarget.getState().getBagItems(), "suffr");
                
                //触发伤害提高buff
                int attack = applyDefenseMod(damage2, applyDefenseMod(damage, calcPhysicalDamage(actor, newTarget)));
                
                // 2 marks a critical and 1 a normal hit; the miss record writes 0. A critical is
                // (attack × 3) >> 1, so 175 becomes 262.
                int isCrit;
                if (rblow >= RandomUtil.nextInt(10000)) {
                    attack = (attack * 3) >> 1;
                    isCrit = 2;// 会心一击
                } else {
                    isCrit = 1;
                }
                
                // The attacker's passives are collected before damage is final and rolled after
                // the target's hp is known.
                Vector bout = collectUsableEffects(actor);
                int canuse = bout.size();
                
                String[] bout2 = null;
                
                //再叠加减伤
                attack = applyDefenseMod(suffer2, applyDefenseMod(suffer, attack));
                
                // Only when the target side is not 0 do the target's own passives roll, with the
                // final damage as input. Only cs, fj, ffj, fz and ffz results are kept, in the
                // target's selfEffects, so a "fz" value scales with the damage taken.
                if (targetSide != 0) {
                    Vector v1 = collectUsableEffects(newTarget);
                    for (int i2 = 0; i2 < v1.size(); i2++) {
                        //被动技能触发
                        EffectEntry passive = (EffectEntry) v1.elementAt(i2);
                        Object[] buffInfo;
                        // extra is the damage just dealt, which fj, fz and similar results scale
                        // from.
                        if (passive.getInt2("rate") >= RandomUtil.nextInt(100)
                                && (buffInfo = buildEffectResult(actor, passive, newTarget, attack, index)) != null) {
                            String attty = ((EffectEntry) buffInfo[0]).getString("attty");
                            if ("cs".equals(attty) || "fj".equals(attty) || "ffj".equals(attty)
                                    || "fz".equals(attty) || "ffz".equals(attty)) {
                                addOrMergeEffect(newTarget.getState().selfEffects, buffInfo);
                            }
                        }
                    }
                }
                
                //减血
                int hp = newTarget.getIntAttr("hp") - attack <= 0 ? 0 : newTarget.getIntAttr("hp") - attack;
                
                // The attacker's passives: a remote-type result with enofr "team" moves its value
                // from the target's loss onto a partner slot. Example: target hp 100, attack 60,
                // remote 20; the partner loses 20 and the target ends at 60 instead of 40.
                if (canuse > 0) {
                    for (int i2 = 0; i2 < canuse; i2++) {
                        //被动技能触发
                        EffectEntry passive = (EffectEntry) bout.elementAt(i2);
                        Object[] buffInfo;
                        if (passive.getInt2("rate") >= RandomUtil.nextInt(100)
                                && (buffInfo = buildEffectResult(actor, passive, newTarget, attack, index)) != null) {
                            EffectEntry result = (EffectEntry) buffInfo[0];
                            String attty = effectKey(result);
                            if (isRemoteSkillType(attty)) {
                                String skillType = result.getString("enofr");
                                int remote = Integer.parseInt((String) buffInfo[1]);
                                // Results that are remote-type but not "team" are dropped.
                                if ("team".equals(skillType)) {
                                    Actor remoteActor;
                                    // The partner is 4 slots after the target when newTarget is a
                                    // PlayerScreen, otherwise 4 slots before.
                                    if (newTarget instanceof PlayerScreen)
                                        remoteActor = actors[index2 + 4];
                                    else
                                        remoteActor = actors[index2 - 4];
                                    
                                    if (remoteActor != null) {
                                        //分担的伤害转到同伴身上
                                        int ran = remoteActor.getIntAttr("hp") - remote <= 0 ? 0 : remoteActor.getIntAttr("hp") - remote;
                                        remoteActor.getState().setInt2("hp", ran);
                                        hp = newTarget.getIntAttr("hp") - attack + remote <= 0 ? 0 : newTarget.getIntAttr("hp") - attack + remote;
                                    }
                                }
                            } else if (!"hl".equals(attty)) {
                                // Every other result except "hl" goes to the attacker's
                                // selfEffects.
                                addOrMergeEffect(actor.getState().selfEffects, buffInfo);
                            }
                        }
                    }
                    bout2 = buildEffectIcons(actor);
                }
                
                // Decided before any "cs" save, so a saved unit is still written with kill 1.
                byte kill = (byte) (hp <= 0 ? 1 : 0);
                // 死前 挡一次
                int[] newValue = new int[]{0};
                // hp is stored before the save check so that a save can overwrite it.
                newTarget.getState().setInt2("hp", hp);
                
                // A killed target holding a "cs" self effect is brought back, limited by
                // protectSide.
                if (kill == 1) {
                    Object[] op;
                    // The first save restores hp to the effect's value (maxhp × parmp / 100 from
                    // buildEffectResult), records the slot and sets protectFlag.
                    if ((op = findEffectByAttty(newTarget.getState().selfEffects, "cs")) != null) {
                        if (protectSide == 0) {
                            newValue = new int[]{Integer.parseInt((String) op[1])};
                            newTarget.getState().setInt2("hp", newValue[0]);
                            protectSide = index2;
                            protectFlag = true;
                        } else if (protectSide == index2) {
                            protectSide = -2; //保证每个回合只能挡一次
                            newValue = new int[]{0};
                        }
                    }
                    
                    // A killed target loses its self and new effects even when saved, so a "cs"
                    // entry cannot fire twice in the same round.
                    newTarget.getState().selfEffects.removeAllElements();
                    newTarget.getState().newEffects.removeAllElements();
                }
                
                //近程反击
                int[] counter;
                // Counter pair: {damage, 1 if the attacker died}, {-1, 0} for no counter, {0, 0}
                // for a counter that missed. It needs the target to be alive with an "fj" self
                // effect and the attacker to have no "ffj".
                if (kill == 1) {
                    counter = new int[]{-1, 0};
                } else {
                    Object[] fjattack = findEffectByAttty(newTarget.getState().selfEffects, "fj");
                    if (fjattack == null) {
                        counter = new int[]{-1, 0};
                    } else if (findEffectByAttty(actor.getState().selfEffects, "ffj") != null) {
                        counter = new int[]{-1, 0};
                    } else if (rollHit(newTarget, actor) == 1) {
                        // Counter damage = physical damage from target to attacker × parmp / 100 +
                        // parma. Example: 80 with parmp 50 and parma 10 gives 50.
                        int attack3 = calcPhysicalDamage(newTarget, actor);
                        int attack2 = attack3 * ((EffectEntry) fjattack[0]).getInt2("parmp") / 100 + ((EffectEntry) fjattack[0]).getInt2("parma");
                        //是否导致攻击者死亡
                        if (actor.getIntAttr("hp") - attack2 <= 0) {
                            // tileY 1 keeps the attacker from taking a later turn this round.
                            actor.tileY = 1;
                            counter = new int[]{attack2, 1};
                        } else {
                            counter = new int[]{attack2, 0};
                        }
                    } else {
                        counter = new int[]{0, 0};
                    }
                }
                // -1 means no counter and deducts nothing.
                int hpsub = counter[0] == -1 ? 0 : counter[0];
                actor.getState().setInt2("hp", actor.getIntAttr("hp") - hpsub);
                
                //远程反击
                byte kill2 = (byte) (hp > 0 ? 0 : 1);
                int[] reflect;
                if (kill2 == 1) {
                    reflect = new int[]{-1, 0};
                } else {
                    // Reflect uses the value stored on the target's "fz" effect and is cancelled
                    // if the attacker holds "ffz".
                    Object[] fzattack = findEffectByAttty(newTarget.getState().selfEffects, "fz");
                    if (fzattack == null) {
                        reflect = new int[]{-1, 0};
                    } else if (findEffectByAttty(actor.getState().selfEffects, "ffz") != null) {
                        reflect = new int[]{-1, 0};
                    } else {
                        // The stored value was built from the damage the target took when the
                        // effect triggered.
                        int attack2 = Integer.parseInt((String) fzattack[1]);
                        if (actor.getIntAttr("hp") - attack2 <= 0) {
                            // tileX 1 keeps the attacker from taking a later turn this round.
                            actor.tileX = 1;
                            reflect = new int[]{attack2, 1};
                        } else {
                            reflect = new int[]{attack2, 0};
                        }
                    }
                }
                // The attacker's hp after both counter and reflect; this is what the record
                // reports.
                int selfHp = actor.getIntAttr("hp") - (reflect[0] == -1 ? 0 : reflect[0]);
                actor.getState().setInt2("hp", selfHp);
                
                // Record layout: side, slot, "attak", icon pairs, attacker hp and mp, then one
                // target entry.
                dos.writeInt(actorSide);
                dos.writeByte(index);
                dos.writeUTF("attak");
                if (bout2 == null) {
                    dos.writeByte(0);
                } else {
                    dos.writeByte((byte) (bout2.length >> 1));
                    for (int i = 0; i < bout2.length >> 1; i++) {
                        dos.writeUTF(bout2[i << 1]);
                        dos.writeInt(Integer.parseInt(bout2[(i << 1) + 1]));
                    }
                }
                dos.writeInt(selfHp);
                dos.writeInt(actor.getIntAttr("mp"));
                
                // Target entry: side, slot, critical byte, rescuer slot, negated damage, kill
                // byte, save value, counter pair, reflect pair, effect list, hp and mp.
                dos.writeByte(1);// 对象数量
                dos.writeInt(targetSide);
                dos.writeByte(index2);
                dos.writeByte(isCrit);
                dos.writeInt(rescur);
                dos.writeInt(-attack);
                dos.writeByte(kill);
                
                // The int fields follow the kill byte in a fixed order that the reader depends on.
                for (int i = 0; i < newValue.length; i++) {
                    dos.writeInt(newValue[i]);
                }
                for (int i = 0; i < counter.length; i++) {
                    dos.writeInt(counter[i]);
                }
                for (int i = 0; i < reflect.length; i++) {
                    dos.writeInt(reflect[i]);
                }
                
                // A surviving target has its new effects written and applied; a killed one gets a
                // zero count, since its lists were cleared.
                if (kill != 1) {
                    writeEffectList(dos, newTarget);
                } else {
                    dos.writeByte(0);// 效果
                }
                dos.writeInt(hp);
                dos.writeInt(newTarget.getIntAttr("mp"));
                
                // Both sides drop self effects that are at their last turn.
                expireEffects(actor);
                expireEffects(newTarget);
            } else {
                // The miss record writes the same fields in the same order with neutral values (no
                // effects, -1 for no rescuer, counter or reflect), so the reader stays aligned.
                dos.writeInt(actorSide);
                dos.writeByte(index);
                dos.writeUTF("attak");
                dos.writeByte(0);
                dos.writeInt(actor.getIntAttr("hp"));
                dos.writeInt(actor.getIntAttr("mp"));
                
                dos.writeByte(1);// 对象数量
                dos.writeInt(targetSide);
                dos.writeByte(index2);
                dos.writeByte(0);
                dos.writeInt(-1);
                dos.writeInt(0);
                dos.writeByte(0);
                dos.writeInt(0);
                dos.writeInt(-1);
                dos.writeInt(0);
                dos.writeInt(-1);
                dos.writeInt(0);
                dos.writeByte(0);// 效果
                // A miss reports the original target's hp and mp, not a rescuer's.
                dos.writeInt(target.getIntAttr("hp"));
                dos.writeInt(target.getIntAttr("mp"));
            }
        } catch (Exception e) {
            // On failure the stream keeps whatever part of the record was already written.
            e.printStackTrace();
            DebugConsole.logError("单机-普通战斗写入数据" + e);
        }
    }
    
    /**
     * Does not count turns down; it only removes self effects whose turns string is at 1 or below,
     * so an effect with "1" lasts through one more record.
     */
    private static void expireEffects(Actor actor) {
        PetUnit pc = actor.getState();
        Vector v = new Vector();
        
        int size = pc.selfEffects.size();
        for (int i = 0; i < size; i++) {
            Object[] objs = (Object[]) pc.selfEffects.elementAt(i);
            int tick = Byte.parseByte((String) objs[2]);
            // Entries are collected first and removed afterwards, so removing does not skip
            // elements during the scan.
            if (tick - 1 <= 0) {
                v.addElement(objs);
            }
        }
        
        // removeElement drops the first matching entry for each collected triple.
        for (int i = 0; i < v.size(); i++) {
            pc.selfEffects.removeElement(v.elementAt(i));
        }
    }
    
    // 查找带 p2p 标记的指定效果
    private static Object[] findP2pEffect(Vector v, String attty) {
        // Searches raw EffectEntry bag items, not triples, for one whose reatt is "p2p" and whose
        // attty matches; returns the first match, or null.
        for (int i = 0; i < v.size(); i++) {
            EffectEntry bag = (EffectEntry) v.elementAt(i);
            if ("p2p".equals(bag.getString("reatt"))) {
                if (attty.equals(bag.getString("attty"))) {
                    // Wrapped in a one-element array so that applyDefenseMod can read it as
                    // objs[0], like a triple.
                    return new Object[]{bag};
                }
            }
        }
        return null;
    }
    
    /**
     * Matches on effectKey, so an entry with a non-empty reatt is found by that value rather than
     * by its attty; returns the stored triple itself, so callers change the stored entry.
     */
    private static Object[] findEffectByAttty(Vector v, String attty) {
        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            EffectEntry bag = (EffectEntry) o[0];
            if (attty.equals(effectKey(bag))) {
                return o;
            }
        }
        return null;
    }
    
    // 效果作用到目标身上
    private static void applyEffectToTarget(Actor actor, Actor target, Object[] obj) {
        // An entry aimed at "self" goes into the caster's newEffects; any other aim goes into the
        // target's.
        EffectEntry bag = (EffectEntry) obj[0];
        if ("self".equals(bag.getString("aim"))) {
            //给自身增加效果
            addOrMergeEffect(actor.getState().newEffects, obj);
        } else {
            //给目标增加效果
            addOrMergeEffect(target.getState().newEffects, obj);
        }
    }
    
    /**
     * Entries are matched by the EffectEntry "name".
     */
    private static void addOrMergeEffect(Vector v, Object[] obj) {
        boolean find = false;
        for (int i = 0; i < v.size(); i++) {
            Object[] objs = (Object[]) v.elementAt(i);
            if (((EffectEntry) obj[0]).getString("name").equals(((EffectEntry) objs[0]).getString("name"))) {
                // On a duplicate only the turns slot is refreshed; the stored value and
                // EffectEntry stay.
                objs[2] = obj[2];
                find = true;
                break;
            }
        }
        if (!find) {
            v.addElement(obj);
        }
    }
    
    /**
     * Lowers every active effect's turns by one and returns (icon, value) pairs for hp, mp and
     * reliv effects. It then either reverses the expired effects or registers and applies the
     * rest.
     */
    private static String[] tickEffects(Vector v, Actor actor) {
        Vector v1 = new Vector();
        //绿色字
        Vector str = new Vector();
        for (int i = 0; i < v.size(); i++) {
            Object[] objs = (Object[]) v.elementAt(i);
            EffectEntry bag = (EffectEntry) objs[0];
            //回合数-1
            int iBout = Byte.parseByte((String) objs[2]);
            // Turns are stored as strings, so each tick parses and rewrites slot 2. Example: "2"
            // becomes "1".
            objs[2] = (iBout - 1) + "";
            if (iBout - 1 <= 0) {
                //收集到过期 buff组最后一次发动
                v1.addElement(objs);
            }
            
            // Expiring entries are still shown this tick.
            if ("hp".equals(bag.getString("attty"))
                    || "mp".equals(bag.getString("attty"))
                    || "reliv".equals(bag.getString("attty"))) {
                str.addElement(new String[]{((EffectEntry) objs[0]).getString("icon"), (String) objs[1]});
            }
        }
        
        String[] strs = new String[str.size() << 1];
        for (int i = 0; i < strs.length / 2; i++) {
            String[] strValue = (String[]) str.elementAt(i);
            strs[i << 1] = strValue[0];
            strs[(i << 1) + 1] = strValue[1];
        }
        // In a tick where any effect expires, the expired ones are removed from this list and from
        // appliedEffects and reversed with resume true. The remaining effects are not applied in
        // that tick.
        if (v1.size() > 0) {
            for (int i = 0; i < v1.size(); i++) {
                Object[] objs = (Object[]) v1.elementAt(i);
                v.removeElement(objs);
                actor.getState().appliedEffects.removeElement(objs);
            }
            
            applyEffectList(actor, v1, true);
        } else {
            // Entries are registered in appliedEffects before applyEffectList runs, so its generic
            // attribute branch skips any key already listed there.
            for (int i = 0; i < v.size(); i++) {
                Object[] objs = (Object[]) v.elementAt(i);
                EffectEntry bag = (EffectEntry) objs[0];
                String attty = effectKey(bag);
                if (findEffectByAttty(actor.getState().appliedEffects, attty) == null) {
                    actor.getState().appliedEffects.addElement(objs);
                }
            }
            applyEffectList(actor, v, false);
        }
        return strs;
    }
    
    /**
     * reatt takes over from attty whenever it is non-empty; every lookup by key goes through here.
     */
    private static String effectKey(EffectEntry bag) {
        String reatt = bag.getString("reatt");
        String attty = bag.getString("attty");
        // Example: reatt "p2p" with attty "damag" gives the key "p2p".
        return "".equals(reatt) ? attty : reatt;
    }
    
    /**
     * Applies each triple's value to the actor by its key. resume true reverses the change, for
     * effects that have expired. Several keys change nothing here because their work is done while
     * attacking or building results.
     */
    private static void applyEffectList(Actor actor, Vector v, boolean resume) {
        for (int i = 0; i < v.size(); i++) {
            Object[] objs = (Object[]) v.elementAt(i);
            EffectEntry bag = (EffectEntry) objs[0];
            int iValue = Integer.parseInt((String) objs[1]);
            Integer.parseInt((String) objs[2]);
            // Negating the value turns each additive change into its reverse.
            if (resume) {
                iValue = -iValue;
            }
            String attty = effectKey(bag);
            // These keys change no attributes when applied.
            if ("dqch".equals(attty) || "yych".equals(attty) || "suffr".equals(attty) || "damag".equals(attty) || "csjh".equals(attty)|| "zl".equals(attty)) {
            } else {
                // "ljxg" takes |value| off hp, floored at 0, and does nothing on resume.
                if ("ljxg".equals(attty)) {
                    if (!resume) {
                        int hp = actor.getIntAttr("hp");
                        int atk = hp - Math.abs(iValue) <= 0 ? 0 : hp - Math.abs(iValue);
                        actor.getState().setInt2("hp", atk);
                    }
                } else if ("blow".equals(attty)) {
                    // "blow" removes every entry in v that shares its "pluty", itself included,
                    // from the same list the outer loop walks.
                    String str = bag.getString("pluty");
                    Vector v2 = v;
                    Vector v1 = new Vector();
                    for (int k = 0; k < v2.size(); k++) {
                        Object[] objs2 = (Object[]) v2.elementAt(k);
                        EffectEntry bag2 = (EffectEntry) objs2[0];
                        if (str.equals(bag2.getString("pluty"))) {
                            v1.addElement(objs2);
                        }
                    }
                    for (int k = 0; k < v1.size(); k++) {
                        v2.removeElement(v1.elementAt(k));
                    }
                } else if ("ctrl".equals(attty)) {
                } else if ("mykz".equals(attty)) {
                } else if ("fdan".equals(attty) || "tfdan".equals(attty) || "rescu".equals(attty)) {
                } else if ("cs".equals(attty)) {
                } else if ("reliv".equals(attty)) {
                } else if ("jm".equals(attty)) {
                    // Clears the moveCount flag that buildEffectResult set for "jm".
                    if (actor.moveCount == 1)
                        actor.moveCount = 0;
                } else if ("nprop".equals(attty)) {
                    if (actor.idleTicks == 1)
                        actor.idleTicks = 0;
                } else if ("qh".equals(attty) || "fz".equals(attty) || "ffz".equals(attty)
                        || "qf".equals(attty) || "gz".equals(attty)|| "p2p".equals(attty)) {
                } else if ("xx".equals(attty)) {
                    // "xx" adds its value to hp, capped at maxhp.
                    int maxhp = actor.getIntAttr("maxhp");
                    int value = actor.getIntAttr("hp");
                    int value2 = Integer.parseInt((String) objs[1]);
                    value2 = value2 + value > maxhp ? maxhp : (value2 + value);
                    actor.getState().setInt2("hp", value2);
                } else if ("hl".equals(attty)) {
                    // "hl" adds its value to mp, capped at maxmp.
                    int maxhp = actor.getIntAttr("maxmp");
                    int value = actor.getIntAttr("mp");
                    int value2 = Integer.parseInt((String) objs[1]);
                    value2 = value2 + value > maxhp ? maxhp : (value2 + value);
                    actor.getState().setInt2("mp", value2);
                } else if ("fj".equals(attty) || "ffj".equals(attty)) {
                } else if ("hp".equals(attty)) {
                    // A positive value heals up to maxhp; zero or negative drains down to 0.
                    int maxhp = actor.getIntAttr("maxhp");
                    int value = actor.getIntAttr("hp");
                    int value2 = Integer.parseInt((String) objs[1]);
                    int atk = 0;
                    if (value2 > 0)
                        atk = value2 + value > maxhp ? maxhp : (value2 + value);
                    else
                        atk = value2 + value <= 0 ? 0 : (value2 + value);
                    actor.getState().setInt2("hp", atk);
                } else if ("mp".equals(attty)) {
                    int maxhp = actor.getIntAttr("maxmp");
                    int value = actor.getIntAttr("mp");
                    int value2 = Integer.parseInt((String) objs[1]);
                    int atk = 0;
                    if (value2 > 0)
                        atk = value2 + value > maxhp ? maxhp : (value2 + value);
                    else
                        atk = value2 + value <= 0 ? 0 : (value2 + value);
                    actor.getState().setInt2("mp", atk);
                } else if ("attk".equals(attty)) {
                    // Only the expiry path undoes "attk"; the change was already made when
                    // buildEffectResult built the entry.
                    if (resume) {
                        int miatt = 0;
                        int maatt = 0;
                        if ("sub".equals(bag.getString("zjjc"))) {
                            // Inverts the earlier scaling. Example: "add" with parmp 10 and parma
                            // 0 turned miatt 100 into 110, and (110 - 0) × 100 / 110 = 100
                            // restores it.
                            miatt = ((actor.getIntAttr("miatt") + bag.getInt2("parma")) * 100) / (100 - bag.getInt2("parmp"));
                            maatt = ((actor.getIntAttr("maatt") + bag.getInt2("parma")) * 100) / (100 - bag.getInt2("parmp"));
                        } else {
                            miatt = ((actor.getIntAttr("miatt") - bag.getInt2("parma")) * 100) / (100 + bag.getInt2("parmp"));
                            maatt = ((actor.getIntAttr("maatt") - bag.getInt2("parma")) * 100) / (100 + bag.getInt2("parmp"));
                        }
                        actor.getState().setInt2("miatt", miatt);
                        actor.getState().setInt2("maatt", maatt);
                    } else {
                        continue;
                    }
                } else {
                    // 如果之前已经有了同种buff 则不再继续作用
                    objs = findEffectByAttty(actor.getState().appliedEffects, attty);
                    // Any other key is treated as an attribute name and skipped if an applied
                    // effect with that key is already listed.
                    if (objs != null)
                        continue;
                    // The value is added to the current attribute. Example: "def" 100 with value
                    // 15 becomes 115; on resume the value is -15.
                    iValue += actor.getState().getInt2(attty);
                    // Lowering maxhp or maxmp also pulls the current hp or mp down to the new
                    // maximum.
                    if ("maxhp".equals(attty)) {
                        if (actor.getState().getInt2("hp") > iValue) {
                            actor.getState().setInt2("hp", iValue <= 0 ? 1 : iValue);
                        }
                    } else if ("maxmp".equals(attty)) {
                        if (actor.getState().getInt2("mp") > iValue) {
                            actor.getState().setInt2("mp", iValue <= 0 ? 1 : iValue);
                        }
                    }
                    // The attribute is kept at least 1.
                    actor.getState().setInt2(attty, iValue <= 0 ? 1 : iValue);
                }
            }
        }
    }
    
    /**
     * Builds the triple {bag, value, turns} for one effect entry between caster and target. extra
     * is the damage involved and index the caster's slot. Returns null when the computed value is
     * 0, except for "ctrl", which is returned even with value 0. Some keys also change actor
     * fields while building.
     */
    private static Object[] buildEffectResult(Actor actor1, EffectEntry bag, Actor actor2, int extra, int index) {
        
        String attty = effectKey(bag);
        // The raw attty is kept apart from the key because "cs" is matched on it.
        String type = bag.getString("attty");
        
        int showValue = 0;
        if ("dqch".equals(attty) || "yych".equals(attty)) {
            showValue = 0;
        } else if ("csjh".equals(attty)) {
            showValue = 0;
        } else if ("ljxg".equals(attty)) {
            // "ljxg" scales the caster's physical damage on the target. Example: 120 with parmp 50
            // and parma 0 gives 60.
            int tmpvalue = calcPhysicalDamage(actor1, actor2);
            showValue = tmpvalue * bag.getInt2("parmp") / 100 + bag.getInt2("parma");
        } else if ("blow".equals(attty)) {
            showValue = -1;
        } else if ("ctrl".equals(attty)) {
            // "ctrl" is cancelled by an active "mykz" on the target whose turns are above 0;
            // otherwise it sets the target's pathIndex countdown.
            Object[] op;
            if ((op = findEffectByAttty(actor2.getState().activeEffects, "mykz")) != null
                    && Integer.parseInt((String) op[2]) > 0) {
                actor2.pathIndex = 0;
                showValue = 0;
            } else {
                // pathIndex takes the entry's "bout", which simulateRound counts down turn by
                // turn.
                actor2.pathIndex = bag.getByte("bout");
                showValue = -1;
            }
            
            // The turns slot is the pathIndex, not "bout", so a cancelled control stores "0".
            return new Object[]{bag, new StringBuffer().append(showValue)
            .append("").toString(), new StringBuffer()
            .append(actor2.pathIndex).append("").toString()};
        } else if ("mykz".equals(attty)) {
        } else if ("fdan".equals(attty)) {
            // fdan, tfdan, fz, xx and fj share this form: extra × parmp / 100 + parma. Example:
            // extra 80, parmp 25, parma 5 gives 25.
            showValue = extra * bag.getInt2("parmp") / 100 + bag.getInt2("parma");
        } else if ("tfdan".equals(attty)) {
            showValue = extra * bag.getInt2("parmp") / 100 + bag.getInt2("parma");
        } else if ("rescu".equals(attty)) {
            // Set to 1 only to pass the zero check; it is replaced by the caster's slot below.
            showValue = 1;
        } else if ("cs".equals(type)) {
            // "cs" and "reliv" restore maxhp × parmp / 100. Example: maxhp 400 with parmp 30 gives
            // 120.
            showValue = actor2.getIntAttr("maxhp") * bag.getInt2("parmp") / 100;
        } else if ("reliv".equals(attty)) {
            showValue = actor2.getIntAttr("maxhp") * bag.getInt2("parmp") / 100;
        } else if ("jm".equals(attty)) {
            showValue = 1;
            // Sets the target's moveCount flag, which applyEffectList clears again.
            actor2.moveCount = 1;
        } else if ("nprop".equals(attty)) {
            showValue = 1;
            actor2.idleTicks = 1;
        } else if ("qh".equals(attty)) {
            showValue = 0;
        } else if ("fz".equals(attty)) {
            showValue = extra * bag.getInt2("parmp") / 100 + bag.getInt2("parma");
        } else if ("ffz".equals(attty)) {
            showValue = -1;
        } else if ("qf".equals(attty)) {
            showValue = 0;
        } else if ("gz".equals(attty)) {
            showValue = 0;
        } else if ("p2p".equals(attty)) {
            showValue = 0;
        } else if ("xx".equals(attty)) {
            showValue = extra * bag.getInt2("parmp") / 100 + bag.getInt2("parma");
        } else if ("hl".equals(attty)) {
            // "hl" is parmp + parma × 100.
            showValue = bag.getInt2("parmp") + bag.getInt2("parma") * 100;
        } else if ("fj".equals(attty)) {
            // "fj" is negated for "sub".
            showValue = extra * bag.getInt2("parmp") / 100 + bag.getInt2("parma");
            if ("sub".equals(bag.getString("zjjc"))) {
                showValue = -showValue;
            }
        } else if ("ffj".equals(attty)) {
            showValue = -1;
        } else if ("attk".equals(attty)) {
            // "attk" changes the caster's miatt and maatt at once by percent and flat amount.
            // Example: miatt 100, parmp 10, parma 0 gives a delta of 10 and a value of -10; "add"
            // raises miatt to 110.
            int miatt = actor1.getIntAttr("miatt") * bag.getInt2("parmp") / 100 + bag.getInt2("parma");
            int maatt = actor1.getIntAttr("maatt") * bag.getInt2("parmp") / 100 + bag.getInt2("parma");
            showValue = -miatt;
            if ("sub".equals(bag.getString("zjjc"))) {
                miatt = showValue;
                maatt = -maatt;
            }
            
            actor1.getState().setInt2("miatt", actor1.getIntAttr("miatt") + miatt);
            actor1.getState().setInt2("maatt", actor1.getIntAttr("maatt") + maatt);
        } else if ("suffr".equals(attty)) {
            showValue = -1;
        } else if ("damag".equals(attty)) {
            showValue = -1;
        } else if("zl".equals(attty)){
            showValue = -1;
        } else {
            // Any other key is a percentage of the named attribute plus parma, read from the
            // caster for "self" aims and from the target otherwise, and negated for "sub".
            Actor target = "self".equals(bag.getString("aim")) ? actor1 : actor2;
            showValue = target.getIntAttr(attty) * bag.getInt2("parmp") / 100 + bag.getInt2("parma");
            if ("sub".equals(bag.getString("zjjc"))) {
                showValue = -showValue;
            }
        }
        
        // dqch, yych, csjh, mykz, qh, qf, gz and p2p always reach this point with 0, so they never
        // produce a result.
        if (showValue == 0)
            return null;
        
        // The rescuer slot replaces the placeholder after the zero check, so slot 0 still produces
        // a result.
        if ("rescu".equals(attty))
            showValue = index;
        
        // Turns come from the entry's "bout", stored as a string.
        return new Object[]{bag, new StringBuffer().append(showValue)
        .append("").toString(), new StringBuffer()
        .append(bag.getByte("bout")).append("").toString()};
    }
    
    /**
     * Returns the actor's passive bag entries: those with an empty jclx, a non-empty aim and a
     * reatt other than "p2p". When names repeat, the later entry wins. It also removes the
     * temporary skill self effects from the bag.
     */
    private static Vector collectUsableEffects(Actor actor) {
        
        int size = actor.getState().getBagItems().size();
        Vector v = new Vector();
        for (int i = 0; i < size; i++) {
            EffectEntry bag = (EffectEntry) actor.getState().getBagItems()
            .elementAt(i);
            String name = bag.getString("name");
            // Entries with a jclx are skill modifiers handled by applySkillModifiers, and p2p
            // entries are read by findP2pEffect.
            if (!"".equals(bag.getString("jclx")) || "".equals(bag.getString("aim"))
                    || "p2p".equals(bag.getString("reatt"))) {
                continue;
            }
            
            // On a repeated name the earlier one is dropped and the later one appended.
            for (int j = 0; j < v.size(); j++) {
                EffectEntry existing = (EffectEntry) v.elementAt(j);
                String name2 = existing.getString("name");
                if (name2.equals(name)) {
                    v.removeElementAt(j);
                    break;
                }
            }
            v.addElement(bag);
        }
        
        // 移除技能临时加入的自身效果
        // 因为是同一引用 所以小心数据结构的改变
        for (int i = 0; i < removedEffects.size(); i++) {
            
            // The temporary entries stay in the returned list but leave the bag, so only the first
            // collection after addSelfEffects sees them.
            EffectEntry bag = (EffectEntry) removedEffects.elementAt(i);
            actor.getState().getBagItems().removeElement(bag);
        }
        
        return v;
    }
    
    /**
     * Returns index if that slot is non-null, alive and not captured; otherwise the first slot
     * that is, or -1 if none.
     */
    public static int findAliveUnit(Actor[] actors, int index) {
        if (actors[index] != null && actors[index].getIntAttr("hp") > 0 && actors[index].frameCount == 0) {
            return index;
        } else {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null && actors[i].getIntAttr("hp") > 0 && actors[i].frameCount == 0) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    //使用物品
    private static void writeItemUse(DataOutputStream dos, Actor actor,
            Actor target, ItemSlot itemBlock, int actorSide, int actorIndex,
            int targetIndex, int targetSide) {
        
        // Rolls the user's passive effects against the item target, rolls each of the item's
        // effects on the target, and writes one "prop" record with the item text. A dead target
        // only gets "reliv" effects, and a revive sets the target's hp at once.
        try {
            ItemSlot itemBlockBak = new ItemSlot();
            itemBlockBak.copyFrom(itemBlock);
            
            String text = itemBlock.getItemText();
            
            RecordList relyRecord = ((GameItem) itemBlock.getItem())
            .getEffects();
            
            Vector effectTrigger = new Vector();
            
            // The item's effect records are used as they are, without copying.
            for (Node node = relyRecord.getFirst(); node != null; node = node.getNext()) {
                effectTrigger.addElement((EffectEntry) node);
            }
            Vector effectBout = collectUsableEffects(actor);
            int canuse = effectBout.size();
            String[] bout2 = null;
            
            if (canuse > 0) {
                // "prop" makes passive results use the item target.
                bout2 = applyPassiveEffects(effectBout, actor, actorIndex, "prop", target);
            }
            
            // Taken before any item effect, so a revived target is still written as killed.
            byte kill2 = (byte) (target.getIntAttr("hp") <= 0 ? 1 : 0);
            
            if (effectTrigger.size() > 0) {
                for (int i = 0; i < effectTrigger.size(); i++) {
                    EffectEntry bag = (EffectEntry) effectTrigger.elementAt(i);
                    if (bag.getInt2("rate") >= RandomUtil.nextInt(100)) {
                        //效果发动
                        Object[] buffInfo = null;
                        // A dead target only takes "reliv"; a living one takes everything except
                        // "cs".
                        if (kill2 == 1) {
                            //复活
                            if ("reliv".equals(bag.getString("attty")))
                                buffInfo = buildEffectResult(actor, bag, target, 0, actorIndex);
                        } else if (!"cs".equals(bag.getString("attty"))) {
                            buffInfo = buildEffectResult(actor, bag, target, 0, actorIndex);
                        }
                        if (buffInfo != null)
                            applyEffectToTarget(actor, target, buffInfo);
                    }
                }
            }
            
            // Layout: side, slot, "prop", item text, icon pairs, user hp and mp, then one target
            // entry shaped like the attack record's.
            dos.writeInt(actorSide);
            dos.writeByte((byte) actorIndex);
            dos.writeUTF("prop"); // 命令
            dos.writeUTF(text);
            
            if (bout2 == null) {
                dos.writeByte(0);
            } else {
                dos.writeByte((byte) (bout2.length >> 1));
                for (int i = 0; i < bout2.length >> 1; i++) {
                    dos.writeUTF(bout2[i << 1]);
                    dos.writeInt(Integer.parseInt(bout2[(i << 1) + 1]));
                }
            }
            
            dos.writeInt(actor.getIntAttr("hp"));
            dos.writeInt(actor.getIntAttr("mp"));
            dos.writeByte(1);// 对象数量
            dos.writeInt(targetSide);
            dos.writeByte((byte) targetIndex);
            // Fixed critical 1, no rescuer and 0 damage.
            dos.writeByte(1);
            dos.writeInt(-1);
            dos.writeInt(0);
            dos.writeByte(kill2);
            //复活
            Object[] buffOb2 = findEffectByAttty(target.getState().newEffects, "reliv");
            // A revived target gets ticks 1, which keeps it from acting this round, and its hp set
            // to the effect's value.
            if (kill2 == 1 && buffOb2 != null) {
                target.ticks = 1;
                int atk = Integer.parseInt(buffOb2[1].toString());
                target.getState().setInt2("hp", atk);
                
                dos.writeInt(atk);
            } else {
                dos.writeInt(0);
            }
            
            dos.writeInt(-1);
            dos.writeInt(0);
            dos.writeInt(-1);
            dos.writeInt(0);
            
            // Moves lasting new effects to activeEffects and writes and applies the one-shot ones.
            writeEffectList(dos, target);
            
            dos.writeInt(target.getIntAttr("hp")); // 剩余生命值
            dos.writeInt(target.getIntAttr("mp")); // 剩余魔法
            
        } catch (Exception e) {
            DebugConsole.logError("使用物品出错:", e);
        }
        
    }
    
    /**
     * Casts a "magic" or "buff" skill on the living slots chosen by BattleScreen.getMultiChoose,
     * writing one "skil" record with an entry per target. The skill is backed up first and
     * restored at the end because applySkillModifiers changes its demg and demgp.
     */
    private static void writeMagicSkill(DataOutputStream dos, Actor actor, GameItem skill, int actorSide, int actorIndex, int targetIndex, Actor[] actors, int targetSide) {
        try {
            GameItem skillBak = new GameItem();
            skillBak.copyFrom(skill);
            String command = "skil";
            String amt = skill.getString("amt");
            String type = skill.getString2("type");
            String injureObject = skill.getString2("useob");
            String injureBound = skill.getString2("bound");
            // The chosen indexes may include negative, empty or dead slots; they are filtered
            // below.
            int[] mutiIndex = BattleScreen.getMultiChoose(injureBound, targetIndex);
            int consumeMp = actor.getIntAttr("mp") - skill.getInt2("mpuse");
            
            Vector vtemp = new Vector();
            for (int i = 0; i < mutiIndex.length; i++) {
                // Only non-negative, non-null, living slots become targets, and their order is
                // kept.
                if ((mutiIndex[i] >= 0) && (actors[mutiIndex[i]] != null)
                        && (actors[mutiIndex[i]].getIntAttr("hp") > 0)) {
                    vtemp.addElement(new Integer(mutiIndex[i]));
                }
            }
            
            int[] mutiIndexs = new int[vtemp.size()];
            Actor[] mutiActors = new Actor[vtemp.size()];
            for (int i = 0; i < mutiIndexs.length; i++) {
                mutiIndexs[i] = ((Integer) vtemp.elementAt(i)).intValue();
                mutiActors[i] = actors[mutiIndexs[i]];
            }
            
            RecordList relyRecord = skill.getEffects();
            Vector effectTrigger = new Vector();
            for (Node node = relyRecord.getFirst(); node != null; node = node.getNext()) {
                // Effects are copied so that modifiers change only this cast's entries.
                EffectEntry b = new EffectEntry();
                b.copyFrom((EffectEntry) node);
                effectTrigger.addElement(b);
            }
            // 带 dqch/yych 效果的技能不造成伤害
            boolean ocupreeze = true;
            // Any dqch or yych effect turns damage off for the whole cast.
            for (int i = 0; i < effectTrigger.size(); i++) {
                String attty = ((EffectEntry) effectTrigger.elementAt(i)).getString("attty");
                if ("dqch".equals(attty) || "yych".equals(attty)) {
                    ocupreeze = false;
                    break;
                }
            }
            
            // Effects aimed at "other" are rolled per target below.
            Vector effectTrigger2 = filterEffectsByAim(effectTrigger, "other");
            
            // Order matters: self effects go into the bag before collectUsableEffects so that it
            // returns them once and strips them, and modifiers adjust the copies and the skill
            // before damage is computed.
            addSelfEffects(actor, effectTrigger);
            applySkillModifiers(actor, skill, relyRecord, effectTrigger);
            
            // collectUsableEffects also strips the temporary self effects from the bag.
            Vector effectBout = collectUsableEffects(actor);
            int canuse = effectBout.size();
            
            String[] bout2 = null;
            int[] showValue = new int[mutiActors.length];
            int[] critical = new int[mutiActors.length];
            
            for (int i = 0; i < mutiActors.length; i++) {
                Object[] damage = findEffectByAttty(actor.getState().activeEffects, "damag");
                Object[] suffer = findEffectByAttty(mutiActors[i].getState().activeEffects, "suffr");
                
                Object[] damage2 = findP2pEffect(actor.getState().getBagItems(), "damag");
                Object[] suffer2 = findP2pEffect(mutiActors[i].getState().getBagItems(), "suffr");
                
                int attack = 0;
                if (ocupreeze) {
                    int demg = skill.getInt2("demg");
                    int demgp = skill.getInt2("demgp");
                    //技能威力
                    int skillPower = actor.getIntAttr("power");
                    // Damage = demg + demgp × power / 100 + power. Example: demg 50, demgp 20,
                    // power 100 gives 170.
                    int baseAttack = demg + demgp * skillPower / 100 + skillPower;
                    // The target's fastn resistance percent is fastn × 100 / (60 × (grade + 6)),
                    // capped at 20. Example: fastn 300 at grade 4 gives 50, capped to 20, so 170
                    // becomes 136.
                    int ofastn = mutiActors[i].getIntAttr("fastn") * 100 / (60 * (mutiActors[i].getIntAttr("grade") + 6));
                    
                    ofastn = ofastn > 20 ? 20 : ofastn;
                    baseAttack = baseAttack * (100 - ofastn) / 100;
                    // Damage at or below 1 becomes 1; above that it is scaled by the 95 to 104
                    // percent roll.
                    baseAttack = baseAttack <= 1 ? 1 : baseAttack * randomVariance() / 100;
                    
                    attack = applyDefenseMod(damage2, applyDefenseMod(damage, baseAttack));
                }
                
                // The critical roll happens even with damage off; a critical is 1.5 times.
                if (actor.getIntAttr("rblow") >= RandomUtil.nextInt(10000)) {
                    showValue[i] = (attack * 3) >> 1;
                    critical[i] = 2;// 会心一击
                } else {
                    showValue[i] = attack;
                    critical[i] = 1;
                }
                
                // The target's active and p2p "suffr" modifiers apply last.
                showValue[i] = applyDefenseMod(suffer, showValue[i]);
                //减伤
                showValue[i] = applyDefenseMod(suffer2, showValue[i]);
            }
            // Each other-aimed effect rolls separately for each target, with that target's damage.
            if (effectTrigger2.size() > 0) {
                for (int i = 0; i < mutiActors.length; i++) {
                    for (int j = 0; j < effectTrigger2.size(); j++) {
                        EffectEntry bag = (EffectEntry) effectTrigger2.elementAt(j);
                        Object[] buffOb;
                        if (bag.getInt2("rate") >= RandomUtil.nextInt(100)
                                && (buffOb = buildEffectResult(actor, bag, mutiActors[i], showValue[i], actorIndex)) != null) {
                            applyEffectToTarget(actor, mutiActors[i], buffOb);
                        }
                    }
                }
            }
            
            if (canuse > 0) {
                // An "hl" passive replaces the mp left after the cast.
                String[] str = applyAreaEffects(effectBout, actor, mutiActors, showValue, actorIndex, skill);
                if (str != null && "hl".equals(str[0])) {
                    consumeMp = Integer.parseInt(str[1]);
                }
                bout2 = buildEffectIcons(actor);
            }
            
            dos.writeInt(actorSide);
            dos.writeByte((byte) actorIndex);
            dos.writeUTF(command);
            
            dos.writeUTF(skill.getString("name"));
            dos.writeUTF(type);
            dos.writeUTF(injureObject);
            dos.writeUTF(amt);
            
            if (bout2 == null) {
                dos.writeByte(0);
            } else {
                dos.writeByte((byte) (bout2.length >> 1));
                for (int i = 0; i < bout2.length >> 1; i++) {
                    dos.writeUTF(bout2[i << 1]);
                    dos.writeInt(Integer.parseInt(bout2[(i << 1) + 1]));
                }
            }
            
            // Mp is stored before it is written, so the record and the actor agree.
            actor.getState().setInt2("mp", consumeMp);
            dos.writeInt(actor.getIntAttr("hp"));
            dos.writeInt(consumeMp);
            // 对象数量
            dos.writeByte((byte) mutiActors.length);
            
            for (int i = 0; i < mutiActors.length; i++) {
                dos.writeInt(targetSide);
                dos.writeByte((byte) mutiIndexs[i]);
                
                // "buff" skills deal no damage and write critical 1.
                if ("buff".equals(type)) {
                    showValue[i] = 0;
                    dos.writeByte(1);
                    dos.writeInt(-1);
                    dos.writeInt(showValue[i]);
                } else {
                    dos.writeByte((byte) critical[i]);
                    dos.writeInt(-1);
                    dos.writeInt(-showValue[i]);
                }
                
                // Negative results set hp to 0 and write kill 1.
                int curehp = mutiActors[i].getIntAttr("hp") - showValue[i];
                boolean killed;
                if (curehp <= 0) {
                    mutiActors[i].getState().setInt2("hp", 0);
                    killed = true;
                    dos.writeByte(1);// kill
                } else {
                    mutiActors[i].getState().setInt2("hp", curehp);
                    killed = false;
                    dos.writeByte(0);
                }
                
                // No direct heal, counter or reflect for skill targets; the fixed ints keep the
                // target entry the same shape as the attack record's.
                dos.writeInt(0);// 直接加血量
                
                dos.writeInt(-1); //不产生躲闪反击
                dos.writeInt(0);
                dos.writeInt(-1);
                dos.writeInt(0);
                
                if (!killed) {
                    writeEffectList(dos, mutiActors[i]);
                } else {
                    dos.writeByte(0);// 效果
                }
                
                dos.writeInt(curehp <= 0 ? 0 : curehp);
                dos.writeInt(mutiActors[i].getIntAttr("mp"));
                
                expireEffects(mutiActors[i]);
            }
            
            expireEffects(actor);
            // Undoes the modifier changes to the skill.
            skill.copyFrom(skillBak);
            
        } catch (Exception v) {
            DebugConsole.logError("魔法攻击错误", v);
        }
    }
    
    /**
     * Casts a ranged, melee or "hj" skill the same way as writeMagicSkill, but with a hit roll per
     * target and damage based on miatt to maatt. For "hj", actors2 is the partner, whose attack
     * roll is added.
     */
    private static void writePhysicalSkill(DataOutputStream dos, Actor actor, GameItem skill, int actorSide, int actorIndex, int targetIndex, Actor[] actors, int targetSide, Actor actors2) {
        try { // 远程 近程
            GameItem skillBak = new GameItem();
            skillBak.copyFrom(skill);
            String command = "skil";
            String amt = skill.getString("amt");
            String type = skill.getString2("type");
            String injureObject = skill.getString2("useob");
            String injureBound = skill.getString2("bound");
            int[] mutiIndex = BattleScreen.getMultiChoose(injureBound, targetIndex);
            
            Vector vtemp = new Vector();
            for (int i = 0; i < mutiIndex.length; i++) {
                // Targets are filtered to non-negative, non-null, living slots, keeping their
                // order.
                if ((mutiIndex[i] >= 0) && (actors[mutiIndex[i]] != null)
                        && (actors[mutiIndex[i]].getIntAttr("hp") > 0)) {
                    vtemp.addElement(new Integer(mutiIndex[i]));
                }
            }
            int[] mutiIndexs = new int[vtemp.size()];
            Actor[] mutiActors = new Actor[vtemp.size()];
            for (int i = 0; i < mutiIndexs.length; i++) {
                mutiIndexs[i] = ((Integer) vtemp.elementAt(i)).intValue();
                mutiActors[i] = actors[mutiIndexs[i]];
            }
            
            int mpUse = skill.getInt2("mpuse");
            int consumeMp = actor.getIntAttr("mp") - mpUse;
            RecordList relyRecord = skill.getEffects();
            Vector effectTrigger = new Vector();
            for (Node node = relyRecord.getFirst(); node != null; node = node.getNext()) {
                // The copy keeps modifier changes off the skill's own effect records.
                EffectEntry b = (EffectEntry) node;
                EffectEntry newbag = new EffectEntry();
                newbag.copyFrom(b);
                effectTrigger.addElement(newbag);
            }
            Vector effectTrigger2 = filterEffectsByAim(effectTrigger, "other");
            
            addSelfEffects(actor, effectTrigger);
            applySkillModifiers(actor, skill, relyRecord, effectTrigger);
            
            Vector effectBout = collectUsableEffects(actor);
            int canuse = effectBout.size();
            String[] bout2 = null;
            
            int[] showValue = new int[mutiActors.length];
            int[] critical = new int[mutiActors.length];
            
            for (int i = 0; i < mutiActors.length; i++) {
                Object[] damage = findEffectByAttty(actor.getState().activeEffects, "damag");
                Object[] suffer = findEffectByAttty(mutiActors[i].getState().activeEffects, "suffr");
                
                Object[] damage2 = findP2pEffect(actor.getState().getBagItems(), "damag");
                Object[] suffer2 = findP2pEffect(mutiActors[i].getState().getBagItems(), "suffr");
                
                //命中
                if (rollHit(actor, mutiActors[i]) == 1) {
                    // Damage is (demg × 100 + demgp × attack roll) / 100, reduced by the defense
                    // ratio, then varied.
                    int base = skill.getInt2("demg");
                    int demgp = skill.getInt2("demgp");
                    int c = rollAttackBase(actor);
                    int defense = calcDefenseReduction(actor, mutiActors[i]);
                    int c2 = 0;
                    long rawDamage;
                    if ("hj".equals(skill.getString2("type"))) {
                        // 合击 加上同伴的攻击
                        if (actors2 != null) {
                            c2 = rollAttackBase(actors2);
                        }
                        // Example: demg 30, demgp 150, rolls 100 + 0 gives 3000 + 15000 = 18000, /
                        // 100 = 180, and defense 350 leaves 180 × 9650 / 10000 = 173.
                        rawDamage = (base * 100 + demgp * (c + c2)) / 100 * (10000 - defense) / 10000;
                    } else {
                        //远程 近程
                        rawDamage = (base * 100 + demgp * c) / 100 * (10000 - defense) / 10000;
                    }
                    // Below 1 becomes 1; otherwise the 95 to 104 percent roll applies.
                    int attack = (int) (rawDamage < 1L ? 1L : rawDamage * randomVariance() / 100L);
                    
                    attack = applyDefenseMod(damage2, applyDefenseMod(damage, attack));
                    
                    if (actor.getIntAttr("rblow") >= RandomUtil.nextInt(10000)) {
                        showValue[i] = (attack * 3) >> 1;
                        critical[i] = 2;
                    } else {
                        showValue[i] = attack;
                        critical[i] = 1;
                    }
                    
                    showValue[i] = applyDefenseMod(suffer, showValue[i]);
                    showValue[i] = applyDefenseMod(suffer2, showValue[i]);
                    
                } else {
                    // A miss leaves 0 damage and critical 0, which also blocks effects on that
                    // target below.
                    showValue[i] = 0;
                    critical[i] = 0;
                }
                
            }
            
            if (effectTrigger2.size() > 0) {
                for (int i = 0; i < mutiActors.length; i++) {
                    for (int j = 0; j < effectTrigger2.size(); j++) {
                        EffectEntry bag = (EffectEntry) effectTrigger2.elementAt(j);
                        if (bag.getInt2("rate") >= RandomUtil.nextInt(100)) {
                            // The rate roll still happens for missed targets; only the result is
                            // discarded.
                            Object[] buffOb = buildEffectResult(actor, bag, mutiActors[i], showValue[i], actorIndex);
                            // 未命中的目标不附加效果
                            if (critical[i] != 0 && buffOb != null) {
                                applyEffectToTarget(actor, mutiActors[i], buffOb);
                            }
                        }
                    }
                }
            }
            
            if (canuse > 0) {
                String[] str = applyAreaEffects(effectBout, actor, mutiActors, showValue, actorIndex, skill);
                
                if (str != null && "hl".equals(str[0])) {
                    consumeMp = Integer.parseInt(str[1]);
                }
                
                bout2 = buildEffectIcons(actor);
            }
            
            dos.writeInt(actorSide);
            dos.writeByte((byte) actorIndex);
            dos.writeUTF(command);
            dos.writeUTF(skill.getString("name"));
            dos.writeUTF(type);
            dos.writeUTF(injureObject);
            dos.writeUTF(amt);
            
            if (bout2 == null) {
                dos.writeByte(0);
            } else {
                dos.writeByte((byte) (bout2.length >> 1));
                for (int i = 0; i < bout2.length >> 1; i++) {
                    dos.writeUTF(bout2[i << 1]);
                    dos.writeInt(Integer.parseInt(bout2[(i << 1) + 1]));
                }
            }
            
            // Mp is stored before the record.
            actor.getState().setInt2("mp", consumeMp);
            
            dos.writeInt(actor.getIntAttr("hp"));
            dos.writeInt(consumeMp);
            
            dos.writeByte((byte) mutiActors.length);
            
            // Target entry: side, slot, critical (0 on a miss), no rescuer, negated damage, kill
            // byte, then the fixed zero and -1 fields.
            for (int i = 0; i < mutiActors.length; i++) {
                
                dos.writeInt(targetSide);
                dos.writeByte((byte) mutiIndexs[i]);
                dos.writeByte((byte) critical[i]);
                
                dos.writeInt(-1);
                dos.writeInt(-showValue[i]);
                
                int curehp = mutiActors[i].getIntAttr("hp") - showValue[i];
                boolean killed;
                if (curehp <= 0) {
                    mutiActors[i].getState().setInt2("hp", 0);
                    killed = true;
                    dos.writeByte(1);// kill
                } else {
                    mutiActors[i].getState().setInt2("hp", curehp);
                    killed = false;
                    dos.writeByte(0);
                }
                
                dos.writeInt(0);// 直接加血量
                
                dos.writeInt(-1); //不产生躲闪反击
                dos.writeInt(0);
                dos.writeInt(-1);
                dos.writeInt(0);
                
                if (!killed) {
                    writeEffectList(dos, mutiActors[i]);
                } else {
                    dos.writeByte(0);// 效果
                }
                
                dos.writeInt(curehp <= 0 ? 0 : curehp);
                dos.writeInt(mutiActors[i].getIntAttr("mp"));
                
                expireEffects(mutiActors[i]);
            }
            
            expireEffects(actor);
            // Restores the skill's damage fields changed by applySkillModifiers.
            skill.copyFrom(skillBak);
        } catch (Exception v) {
            DebugConsole.logError("远程和近程物理出错", v);
        }
    }
    
    /**
     * Casts a "zl" skill. If any effect is "reliv", it revives dead targets; otherwise it heals
     * living ones by an amount built from demg, demgp and power. Writes one "skil" record and
     * restores the skill at the end.
     */
    private static void writeHealSkill(DataOutputStream dos, Actor actor, GameItem skill, int actorSide, int actorIndex, int targetIndex, Actor[] actors, int targetSide) {
        try {
            GameItem skillBak = new GameItem();
            skillBak.copyFrom(skill);
            String command = "skil";
            String amt = skill.getString("amt");
            String type = skill.getString2("type");
            String injureObject = skill.getString2("useob");
            String injureBound = skill.getString2("bound");
            int mpUse = skill.getInt2("mpuse");
            int consumeMp = actor.getIntAttr("mp") - mpUse;
            
            Actor[] enemySide = actors;
            int[] mutiIndex;
            // A single-target skill aimed at "enemy" moves onto a living slot; all other bounds
            // use BattleScreen.getMultiChoose.
            if ("monor".equals(injureBound) && injureObject.equals("enemy")) {
                mutiIndex = new int[]{findAliveUnit(actors, targetIndex)};
            } else {
                mutiIndex = BattleScreen.getMultiChoose(injureBound, targetIndex);
            }
            
            RecordList relyRecord = skill.getEffects();
            EffectEntry msgBagSkill = null;
            Vector effectTrigger = new Vector();
            boolean isReliv = false;
            Vector vtemp = new Vector();
            // Effects are copied, and the first "reliv" entry is kept for the revive amount.
            for (Node node = relyRecord.getFirst(); node != null; node = node.getNext()) {
                EffectEntry bag = new EffectEntry();
                bag.copyFrom((EffectEntry) node);
                effectTrigger.addElement(bag);
                if ("reliv".equals(bag.getString("attty"))) {
                    isReliv = true;
                    if (msgBagSkill == null) {
                        msgBagSkill = bag;
                    }
                }
            }
            
            Object[] msgBagSkillAtk = null;
            // A revive keeps only dead slots, a heal only living ones.
            if (isReliv) {
                //复活技能
                for (int i = 0; i < mutiIndex.length; i++) {
                    if ((mutiIndex[i] >= 0) && (enemySide[mutiIndex[i]] != null)
                            && (enemySide[mutiIndex[i]].getIntAttr("hp") <= 0)) {
                        vtemp.addElement(new Integer(mutiIndex[i]));
                    }
                }
            } else {
                //普通治疗技能
                msgBagSkillAtk = findEffectByAttty(actor.getState().activeEffects, "zl");
                // The heal keeps living, non-null slots only.
                for (int i = 0; i < mutiIndex.length; i++) {
                    if ((mutiIndex[i] >= 0) && (enemySide[mutiIndex[i]] != null)
                            && (enemySide[mutiIndex[i]].getIntAttr("hp") > 0)) {
                        vtemp.addElement(new Integer(mutiIndex[i]));
                    }
                }
                
            }
            int[] targetIndexes = new int[vtemp.size()];
            Actor[] actors2 = new Actor[vtemp.size()];
            for (int i = 0; i < targetIndexes.length; i++) {
                targetIndexes[i] = ((Integer) vtemp.elementAt(i)).intValue();
                actors2[i] = enemySide[targetIndexes[i]];
            }
            
            //槽位中的所有
            addSelfEffects(actor, effectTrigger);
            Vector effectBout = collectUsableEffects(actor);
            
            applySkillModifiers(actor, skill, relyRecord, effectTrigger);
            
            int canuse = effectBout.size();
            
            String[] bout2 = null;
            
            int[] showValue = new int[actors2.length];
            int[] critical = new int[actors2.length];
            
            // For a revive the amount comes from buildEffectResult and is queued in the target's
            // newEffects; for a heal it is computed here.
            for (int i = 0; i < showValue.length; i++) {
                if (isReliv) {
                    // extra is still 0 here, since the "reliv" value depends only on the target's
                    // maxhp.
                    Object[] op = buildEffectResult(actor, msgBagSkill, actors2[i], showValue[i], actorIndex);
                    showValue[i] = Integer.parseInt((String) op[1]);
                    actors2[i].getState().newEffects.addElement(op);
                    critical[i] = 1;
                } else {
                    int hp = skill.getInt2("demg");
                    int hp2 = skill.getInt2("demgp");
                    int preSPAttack = actor.getIntAttr("power");
                    // Example: demg 40, demgp 10, power 100 gives 40 + 10 + 130 = 180 before the
                    // 95 to 104 percent roll.
                    int attack = hp + hp2 * preSPAttack / 100
                            + (preSPAttack * 13) / 10;
                    attack = attack <= 1 ? 1 : attack * randomVariance() / 100;
                    
                    // An active "zl" effect on the caster raises or, for "sub", lowers the heal by
                    // parmp percent plus parma.
                    if (msgBagSkillAtk != null) {
                        EffectEntry bag = (EffectEntry) msgBagSkillAtk[0];
                        int value = attack * bag.getInt2("parmp") / 100 + bag.getInt2("parma");
                        attack += "sub".equals(bag.getString("zjjc")) ? -value : value;
                    }
                    
                    Object[] damage = findEffectByAttty(actor.getState().activeEffects, "damag");
                    Object[] suffer = findEffectByAttty(actors2[i].getState().activeEffects, "suffr");
                    
                    Object[] damage2 = findP2pEffect(actor.getState().getBagItems(), "damag");
                    Object[] suffer2 = findP2pEffect(actors2[i].getState().getBagItems(), "suffr");
                    
                    attack = applyDefenseMod(damage2, applyDefenseMod(damage, attack));
                    
                    if (actor.getIntAttr("rblow") >= RandomUtil.nextInt(10000)) {
                        attack = (attack * 3) >> 1;
                        critical[i] = 2;
                    } else {
                        critical[i] = 1;
                    }
                    showValue[i] = attack;
                    showValue[i] = applyDefenseMod(suffer, showValue[i]);
                    showValue[i] = applyDefenseMod(suffer2, showValue[i]);
                }
            }
            
            //不作用在自己身上
            Vector effectTrigger2 = filterEffectsByAim(effectTrigger, "other");
            if (effectTrigger2.size() > 0) {
                for (int i = 0; i < actors2.length; i++) {
                    // Dead targets only take "reliv" effects; living ones take all but "cs".
                    byte b0 = (byte) (actors2[i].getIntAttr("hp") <= 0 ? 1 : 0);
                    for (int j = 0; j < effectTrigger2.size(); j++) {
                        EffectEntry bag = (EffectEntry) effectTrigger2.elementAt(j);
                        if (bag.getInt2("rate") >= RandomUtil.nextInt(100)) {
                            //如果死 则释放复活魔法
                            Object[] ops = null;
                            if (b0 == 1) {
                                if ("reliv".equals(bag.getString("attty"))) {
                                    ops = buildEffectResult(actor, bag,
                                            actors2[i], showValue[i], actorIndex);
                                }
                            } else if (!"cs".equals(bag.getString("attty"))) {
                                ops = buildEffectResult(actor, bag,
                                        actors2[i], showValue[i], actorIndex);
                            }
                            if (ops != null)
                                applyEffectToTarget(actor, actors2[i],
                                        ops);
                        }
                    }
                }
            }
            // An "hl" passive replaces the caster's remaining mp.
            if (canuse > 0) {
                String[] str = applyAreaEffects(effectBout, actor, actors2, showValue, actorIndex, skill);
                if (str != null && "hl".equals(str[0])) {
                    consumeMp = Integer.parseInt(str[1]);
                }
                
                bout2 = buildEffectIcons(actor);
            }
            
            dos.writeInt(actorSide);
            dos.writeByte((byte) actorIndex);
            dos.writeUTF(command);
            dos.writeUTF(skill.getString("name"));
            dos.writeUTF(type);
            dos.writeUTF(injureObject);
            dos.writeUTF(amt);
            
            if (bout2 == null) {
                dos.writeByte(0);
            } else {
                dos.writeByte((byte) (bout2.length >> 1));
                for (int i = 0; i < bout2.length >> 1; i++) {
                    dos.writeUTF(bout2[i << 1]);
                    dos.writeInt(Integer.parseInt(bout2[(i << 1) + 1]));
                }
            }
            
            actor.getState().setInt2("mp", consumeMp);
            
            dos.writeInt(actor.getIntAttr("hp"));
            dos.writeInt(consumeMp);
            
            dos.writeByte((byte) actors2.length);
            for (int i = 0; i < actors2.length; i++) {
                dos.writeInt(targetSide);
                dos.writeByte((byte) targetIndexes[i]);
                dos.writeByte((byte) critical[i]);
                
                dos.writeInt(-1);
                int hp_change = 0;
                int hp2;
                
                // A heal writes its positive amount and raises hp, capped at maxhp.
                if (msgBagSkill == null) {
                    dos.writeInt(showValue[i]);
                    hp2 = actors2[i].getIntAttr("hp") + showValue[i] >= actors2[i].getIntAttr("maxhp") ? actors2[i]
                            .getIntAttr("maxhp") : actors2[i].getIntAttr("hp")
                            + showValue[i];
                    
                    actors2[i].getState().setInt2("hp", hp2);
                    
                } else {
                    // In the revive branch hp2 stays 0, so the kill byte is written as 1 and the
                    // final hp field as 0. The revived hp goes in the hp_change field, and ticks 1
                    // keeps the unit from acting this round.
                    Object[] op;
                    if (actors2[i].getIntAttr("hp") <= 0
                            && (op = findEffectByAttty(actors2[i].getState().newEffects, "reliv")) != null) {
                        actors2[i].ticks = 1;
                        hp_change = Integer.parseInt(op[1].toString());
                        actors2[i].getState().setInt2("hp", hp_change);
                    }
                    hp2 = 0;
                    dos.writeInt(0);
                }
                
                // Kill byte, then the direct-heal amount in the same position as the attack
                // record's save value.
                dos.writeByte((byte) (hp2 <= 0 ? 1 : 0));
                dos.writeInt(hp_change);
                
                dos.writeInt(-1); //不产生躲闪反击
                dos.writeInt(0);
                dos.writeInt(-1);
                dos.writeInt(0);
                
                writeEffectList(dos, actors2[i]);
                dos.writeInt(hp2);
                dos.writeInt(actors2[i].getIntAttr("mp"));
                
                expireEffects(actors2[i]);
            }
            
            expireEffects(actor);
            skill.copyFrom(skillBak);
            
        } catch (Exception e1) {
            DebugConsole.logError("使用技能治疗战斗出错:", e1);
        }
    }
    
    /**
     * Moves new effects that still have turns into activeEffects, then writes, applies and removes
     * the rest as one-shot effects. Writes a count byte, then icon and value pairs; the count is 0
     * when nothing is left.
     */
    private static void writeEffectList(DataOutputStream dos, Actor actor) throws IOException {
        Vector vtemp = new Vector();
        EffectEntry bag;
        Object[] obj;
        //效果回合大于0 的转移到持续效果组中
        
        int count = actor.getState().newEffects.size();
        for (int i = 0; i < count; i++) {
            obj = (Object[]) actor.getState().newEffects.elementAt(i);
            bag = (EffectEntry) obj[0];
            // An entry is lasting only when both its "bout" and its turns string are above 0.
            if ((bag.getByte("bout") > 0)
                    && Integer.parseInt((String) obj[2]) > 0) {
                // The active list gets its own array, so later rewrites of one list's turns slot
                // do not reach the other.
                Object[] newObj = new Object[obj.length];
                for (int j = 0; j < newObj.length; j++) {
                    newObj[j] = obj[j];
                }
                addOrMergeEffect(actor.getState().activeEffects, newObj);
                vtemp.addElement(obj);
            }
        }
        
        for (int i = 0; i < vtemp.size(); i++) {
            actor.getState().newEffects.removeElement(vtemp.elementAt(i));
        }
        
        int size = 0;
        // Only the one-shot entries left are shown and applied.
        if ((size = actor.getState().newEffects.size()) > 0) {
            dos.writeByte((byte) size);
            Vector v = new Vector();
            for (int i = 0; i < size; i++) {
                obj = (Object[]) actor.getState().newEffects.elementAt(i);
                bag = (EffectEntry) obj[0];
                dos.writeUTF(bag.getString("icon"));
                if ("hp".equals(bag.getString("attty"))
                        || "mp".equals(bag.getString("attty"))
                        || "reliv".equals(bag.getString("attty"))
                        || "ljxg".equals(bag.getString("attty"))) {
                    // 属性变换
                    int value2 = Integer.parseInt((String) obj[1]);
                    // hp, mp, reliv and ljxg values are shown, negated for "sub"; all others show
                    // 0.
                    value2 = "sub".equals(bag.getString("zjjc")) ? -value2 : value2;
                    dos.writeInt(value2);
                } else {
                    dos.writeInt(0);
                }
                v.addElement(obj);
            }
            // Applied once with resume false, then removed so they do not apply again.
            applyEffectList(actor, actor.getState().newEffects, false);
            for (int i = 0; i < v.size(); i++) {
                actor.getState().newEffects.removeElement(v.elementAt(i));
            }
        } else {
            dos.writeByte(0);// 效果
        }
    }
    
    /**
     * Appends the self-aimed effects to the actor's bag and records them in removedEffects. The
     * next collectUsableEffects returns them once and strips them, and simulateRound clears the
     * record after the round.
     */
    private static void addSelfEffects(Actor actor, Vector v) {
        Vector v2 = filterEffectsByAim(v, "self");
        if (v2.size() > 0) {
            for (int i = 0; i < v2.size(); i++) {
                removedEffects.addElement(v2.elementAt(i));
                // The same EffectEntry objects go into both lists, so removal by reference works.
                actor.getState().getBagItems().addElement(v2.elementAt(i));
            }
        }
    }
    
    /**
     * Returns, in order, the entries whose aim equals the given one, leaving out dqch, yych and
     * qh.
     */
    private static Vector filterEffectsByAim(Vector v, String aim) {
        EffectEntry bag;
        Vector v2 = new Vector();
        for (int i = 0; i < v.size(); i++) {
            bag = (EffectEntry) v.elementAt(i);
            String attty = bag.getString("attty");
            String aim2 = bag.getString("aim");
            // These three are never handed out as targeted or self effects.
            if (!"dqch".equals(attty) && !"yych".equals(attty)
                    && !"qh".equals(attty) && aim.equals(aim2)) {
                v2.addElement(bag);
            }
        }
        return v2;
    }
    
    /**
     * Finds the actor's "qh" bag entries that have a jclx and apply to this cast (through
     * collectQualifiedModifiers), then adds their bonuses either to every copied effect in v
     * ("efect") or to the skill's demg and demgp ("skill" or "skitp").
     */
    private static void applySkillModifiers(Actor actor, GameItem skill, RecordList relyRecord, Vector v) {
        EffectEntry modifier;
        int size = actor.getState().getBagItems().size();
        Vector v2 = new Vector();
        for (int i = 0; i < size; i++) {
            modifier = (EffectEntry) actor.getState().getBagItems()
            .elementAt(i);
            String name = modifier.getString("name");
            String qualified = modifier.getString("attty");
            // Only qh entries with a non-empty jclx are modifiers; when names repeat, the later
            // one wins.
            if (!"qh".equals(qualified) || "".equals(modifier.getString("jclx"))) {
                continue;
            }
            
            for (int j = 0; j < v2.size(); j++) {
                EffectEntry existing = (EffectEntry) v2.elementAt(j);
                String name2 = existing.getString("name");
                if (name2.equals(name)) {
                    v2.removeElementAt(j);
                    break;
                }
            }
            v2.addElement(modifier);
        }
        
        // A modifier appears once for each effect node it matches, so it can be applied more than
        // once.
        Vector v3 = collectQualifiedModifiers(skill, relyRecord, v2);
        for (int i = 0; i < v3.size(); i++) {
            modifier = (EffectEntry) v3.elementAt(i);
            String jclx = modifier.getString("jclx");
            int hhjc = modifier.getInt2("hhjc");
            int bfbjc = modifier.getInt2("bfbjc");
            int szjc = modifier.getInt2("szjc");
            int bfbjs = modifier.getInt2("bfbjs");
            int jcjl = modifier.getInt2("jcjl");
            // "efect" bonuses are added to every effect of the cast: bout, parmp, parma and rate.
            // bfbjs above 0 then scales parma. Example: parma 20, szjc 5, bfbjs 50 gives 25, then
            // 25 × 150 / 100 = 37.
            if ("efect".equals(jclx)) {
                for (int j = 0; j < v.size(); j++) {
                    EffectEntry d4 = (EffectEntry) v.elementAt(j);
                    d4.setInt2("bout", (byte) (d4.getByte("bout") + hhjc));
                    d4.setInt2("parmp", d4.getInt2("parmp") + bfbjc);
                    d4.setInt2("parma", d4.getInt2("parma") + szjc);
                    d4.setInt2("rate", d4.getInt2("rate") + jcjl);
                    // The scaling uses the parma that already includes szjc.
                    if (bfbjs > 0) {
                        d4.setInt2("parma", (d4.getInt2("parma") * (bfbjs + 100)) / 100);
                    }
                }
            } else if ("skill".equals(jclx)) {
                
                // Example: demg 100, szjc 10, bfbjs 20 gives 110, then 110 × 120 / 100 = 132.
                skill.setInt2("demgp", skill.getInt2("demgp") + bfbjc);
                skill.setInt2("demg", skill.getInt2("demg") + szjc);
                
                if (bfbjs > 0) {
                    skill.setInt2("demg", (skill.getInt2("demg") * (bfbjs + 100)) / 100);
                }
            } else if ("skitp".equals(jclx)) {
                skill.setInt2("demgp", skill.getInt2("demgp") + bfbjc);
                skill.setInt2("demg", skill.getInt2("demg") + szjc);
                if (bfbjs > 0) {
                    skill.setInt2("demg", (skill.getInt2("demg") * (bfbjs + 100)) / 100);
                }
            }
        }
    }
    
    /**
     * Keeps the modifiers whose jcdx names a target of this cast: an effect name of the skill for
     * "efect", the skill name for "skill", or the skill type for "skitp".
     */
    private static Vector collectQualifiedModifiers(GameItem skill, RecordList relyRecord, Vector v2) {
        Vector v3 = new Vector();
        for (int i = 0; i < v2.size(); i++) {
            EffectEntry modifier = (EffectEntry) v2.elementAt(i);
            String qualified = modifier.getString("attty");
            if ("qh".equals(qualified)) {
                String jclx = modifier.getString("jclx");
                String jcdx = modifier.getString("jcdx");
                if ("efect".equals(jclx)) {
                    for (Node node = relyRecord.getFirst(); node != null; node = node.getNext()) {
                        EffectEntry b = (EffectEntry) node;
                        String name = b.getString("name");
                        // Each matching effect node adds the modifier again.
                        if (name.equals(jcdx)) {
                            v3.addElement(modifier);
                        }
                    }
                } else if ("skill".equals(jclx)) {
                    String name = skill.getString("name");
                    if (name.equals(jcdx)) {
                        v3.addElement(modifier);
                    }
                } else if ("skitp".equals(jclx)) {
                    String type = skill.getString2("type");
                    if (type.equals(jcdx)) {
                        v3.addElement(modifier);
                    }
                }
            }
        }
        return v3;
    }
    
    //命中 = 命中率 - 躲闪率
    private static int rollHit(Actor actor, Actor actors2) {
        // Two rolls: accuracy against RandomUtil.nextInt(100), then the target's dodge against
        // RandomUtil.nextInt(10000). Returns 1 for a hit and 0 otherwise.
        int agil = actor.getIntAttr("agil");
        int luck = actor.getIntAttr("luck");
        // Accuracy is 85 + 15 × (agil + luck) / 1800. Example: agil 600 and luck 300 give 85 + 7 =
        // 92, which misses on a roll above 92.
        int basemiss = 15 * (agil + luck) / 1800;
        basemiss = 85 + basemiss;
        if (basemiss < RandomUtil.nextInt(100)) {
            //未命中
            return 0;
        }
        // Dodge chance is dodge - grade × 3. Example: dodge 500 against grade 10 gives 470, which
        // dodges on a roll below 470.
        basemiss = actors2.getIntAttr("dodge") - (actor.getIntAttr("grade") * 3);
        if (basemiss > RandomUtil.nextInt(10000)) {
            //躲闪
            return 0;
        }
        return 1;
        
    }
    
    // 95 ~ 104 的随机浮动百分比
    private static int randomVariance() {
        // Used as a percentage multiplier on damage and heals.
        int randLo = 95;
        return randLo + RandomUtil.nextInt(10);
    }
    
    /**
     * The attack roll is reduced by the defense ratio in ten-thousandths, then varied; the result
     * is at least 1.
     */
    private static int calcPhysicalDamage(Actor actor, Actor actors2) {
        int attack = rollAttackBase(actor);
        int defense = calcDefenseReduction(actor, actors2);
        // Example: attack 200 and defense 350 give 200 × 9650 / 10000 = 193, which is 193 at a 100
        // percent roll.
        attack = ((attack * (10000 - defense)) / 10000) <= 0 ? 1 : ((attack * (10000 - defense)) / 10000) * randomVariance() / 100;
        return attack;
    }
    
    /**
     * Returns a random value from miatt up to maatt.
     */
    private static int rollAttackBase(Actor actor) {
        int min = actor.getIntAttr("miatt");
        int max = actor.getIntAttr("maatt");
        // If miatt is not below maatt, maatt is returned without a roll.
        if (min >= max) {
            return max;
        } else {
            return RandomUtil.nextInt(max - min) + min;
        }
    }
    
    // 防御减伤 万分比  上限 4000
    private static int calcDefenseReduction(Actor actor, Actor actors2) {
        // Reduction = 35 × (def + 2 × strth) × 10000 / ((attacker grade + 9) × 10000). Example:
        // def 100, strth 50, grade 11 gives 7000 × 10000 / 200000 = 350.
        long defense = 35 * (actors2.getIntAttr("def") + (actors2.getIntAttr("strth") << 1));
        long level = (actor.getIntAttr("grade") + 9) * 10000;
        // Capped at 4000, so at most 40 percent of damage is removed.
        if ((int) (defense * 10000L / level) > 4000)
            return 4000;
        return (int) (defense * 10000L / level);
    }
    
    /**
     * A skill can be cast when the actor has enough mp and a grade at least the skill's grade. An
     * "hl" passive replaces the cost with mpuse × parmp / 100 + parma, and the last one found
     * wins. The collect call also strips any temporary self effects from the actor's bag.
     */
    public static boolean canCastSkill(GameItem skill, Actor actor) {
        Vector v = collectUsableEffects(actor);
        EffectEntry bag;
        int mpUse = skill.getInt2("mpuse");
        for (int i = 0; i < v.size(); i++) {
            bag = (EffectEntry) v.elementAt(i);
            String attty = effectKey(bag);
            if ("hl".equals(attty)) {
                // Example: mpuse 40, parmp 50, parma 5 lowers the cost to 25.
                mpUse = skill.getInt2("mpuse") * bag.getInt2("parmp")
                        / 100 + bag.getInt2("parma");
            }
        }
        // Both mp and grade must pass; equal values pass.
        if (actor.getIntAttr("mp") >= mpUse
                && (skill.getInt2("grade") <= actor.getIntAttr("grade"))) {
            return true;
        } else {
            return false;
        }
    }
    
    // fdan / tfdan 只在有队伍时生效
    private static boolean isRemoteSkillType(String attty) {
        // The party check comes first, so without a party no key counts as remote.
        if (PlayerScreen.current.getParty() != null
                && ("fdan".equals(attty) || "tfdan".equals(attty))) {
            return true;
        }
        return false;
    }
    
}
