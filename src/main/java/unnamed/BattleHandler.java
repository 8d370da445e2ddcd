/*
 * Drives the battle screen from two sides. handle() takes UI action names while the current
 * desktop page's text is "batl" and turns them into selections and state changes on
 * BattleScreen.current. accepts() takes incoming Command2 packets by versionCode and either queues
 * them on the running battle or builds a new BattleScreen from the packet body. Skill and prop
 * choices pass shared checks before the player or pet selection is set and the state moves to 1:
 * cooldown keys prefixed "r-" for the player and "p-" for the pet, item grade, and enemyCount.
 * openBattleScreen() builds or reuses one cached battle menu and attaches the new scene to it, and
 * reset() drops that cache.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.DataInputStream;

/**
 * One shared instance serves both as the UI action handler and as the packet listener, so the
 * cached battleMenu is shared by every battle it opens.
 */
public final class BattleHandler implements PacketHandler, FrameListener {
  /**
   * Read once when the class loads and used only to build the command dispatched for the "vbac"
   * action.
   */
  private static CommandSource commandSource = MainMIDlet.gameMenu;
  public static int stateCode = 0;
  public static int skillCount;
  public static int propCount;
  public static int petCount;
  public static GameItem lastSkill;
  public static ItemSlot lastProp;
  public static int lastSlot;
  public static int lastIndex;
  public static int lastCount;
  public static GameItem pendingSkill;
  public static ItemSlot pendingProp;
  /**
   * Singleton through which the cached battleMenu survives from one battle to the next until
   * reset() is called.
   */
  public static BattleHandler instance = new BattleHandler();
  /**
   * Loaded lazily by openBattleScreen() on the first battle and reused afterwards. Nulling it in
   * reset() makes the next battle load the "batl" document again.
   */
  private RootScreen battleMenu;

  /**
   * Returns the handler to its idle state: stateCode back to 0, auto battle switched off, and the
   * menu cache dropped.
   */
  public final void reset() {
    stateCode = 0;
    BattleScreen.autoBattle = false;
    this.battleMenu = null;
  }

  public final void onAdded() {}

  /**
   * Acts only while the current desktop page's text is "batl", and returns true for any other
   * page. Most recognised actions return false after doing their work. The auto-battle toggles and
   * the actions that open a sub-state ("att", "skl", "prp", "wait", "espe") return true, as does
   * any unknown action.
   */
  public final boolean handle(Object action, Object[] args) {
    if ("batl".equals(Game.getDesktop().getCurrent().getText())) {
      Component focused;
      DataProvider panelData;
      if ("gshp".equals(action)) {
        BattleScreen.toggleBlink();
        return false;
      } else if ("pkset".equals(action)) {
        // No shortcut is taken while the battle is in state 4. In other states the key number
        // arrives as the first argument in text form.
        if (BattleScreen.current.getState() == 4) {
          return false;
        } else {
          int key = Integer.parseInt(args[0].toString());
          handleShortcut(key);
          // The page's back control is pointed at "blpop" even when handleShortcut() refused the
          // shortcut, so the control shows in either case.
          panelData = Game.getDesktop().getCurrent().getHandler();
          panelData.setBoolean("vbsh", true);
          panelData.setValue("name", "返回");
          panelData.setValue("onact", "blpop");
          return false;
        }
      } else if ("gtak".equals(action)) {
        // In debug builds, talk is blocked while the battle sits in state 1 or 6. In other cases
        // an open local or remote menu is cleared first so the talk page does not open on top of
        // it.
        if (MainMIDlet.isDebug() && (BattleScreen.current.getState() == 1 || BattleScreen.current.getState() == 6)) {
          return false;
        } else {
          if ((BattleScreen.localMenu != null && BattleScreen.localMenu.isOpen() || BattleScreen.remoteMenu != null && BattleScreen.remoteMenu.isOpen())) {
            MainMIDlet.refreshScreen();
          }
          ChatHandler.reopenTalk();
          return false;
        }
      } else if ("gcls".equals(action)) {
        // Uses the same guard as "gtak", but opens the chat log instead.
        if (MainMIDlet.isDebug() && (BattleScreen.current.getState() == 1 || BattleScreen.current.getState() == 6)) {
          return false;
        } else {
          if ((BattleScreen.localMenu != null && BattleScreen.localMenu.isOpen() || BattleScreen.remoteMenu != null && BattleScreen.remoteMenu.isOpen())) {
            MainMIDlet.refreshScreen();
          }
          ChatHandler.openChatLog();
          return false;
        }
      } else if ("vbac".equals(action)) {
        // Sends command (9, 20) through commandSource. openBattleScreen() binds this action to the
        // back control when the battle is only being watched.
        commandSource.createCommand((byte)9, (byte)20).dispatch();
        return false;
      } else if ("blpop".equals(action)) {
        // "blpop" is the action that "pkset", "catch" and "att" assign to the back control, so
        // pressing back sends action 10 to the battle screen.
        BattleScreen.current.handleAction((byte)10, 0, 64);
        return false;
      } else if ("shna".equals(action)) {
        BattleScreen.toggleBlink();
        return false;
      } else if ("key1".equals(action)) {
        handleShortcut(1);
        return false;
      } else if ("key3".equals(action)) {
        handleShortcut(3);
        return false;
      } else if ("key7".equals(action)) {
        handleShortcut(7);
        return false;
      } else if ("key9".equals(action)) {
        handleShortcut(9);
        return false;
      } else if ("gskn".equals(action)) {
        // Copies the focused entry's name and subtitle into the book fields and then fires
        // onFieldChanged for "bkna" and "bkmes", so the views bound to those fields update. The
        // player's state receives them in mode 0, and the pet's state receives them only when
        // petCanAct() is true.
        if ((focused = Game.getDesktop().getCurrent().getCurrentManager().getFocused()) != null && focused.getHandler() != null) {
          GameItem item = (GameItem) focused.getHandler();
          if (BattleScreen.current.getMode() == 0) {
            PlayerScreen.current.getState().bookName = item.getName();
            PlayerScreen.current.getState().bookMessage = item.getSubtitle();
            PlayerScreen.current.getState().onFieldChanged("bkna");
            PlayerScreen.current.getState().onFieldChanged("bkmes");
          } else if (BattleScreen.current.petCanAct()) {
            PetUnit petState = PlayerScreen.current.getParty().getState();
            petState.bookName = item.getName();
            petState.bookMessage = item.getSubtitle();
            petState.onFieldChanged("bkna");
            petState.onFieldChanged("bkmes");
          }

          return false;
        } else {
          return false;
        }
      } else if ("csk".equals(action)) {
        // Cancelling the skill or prop list clears the overlays and sends the battle back to state
        // 0.
        MainMIDlet.refreshScreen();
        BattleScreen.current.setState(0);
        return false;
      } else if ("cprp".equals(action)) {
        MainMIDlet.refreshScreen();
        BattleScreen.current.setState(0);
        return false;
      } else {
        if ("use".equals(action)) {
          // A skill is used only while a component with text "btsk" exists on the root screen. If
          // nothing is focused, that panel is removed instead.
          if ("skil".equals(args[0])) {
            Component skillPanel;
            if ((skillPanel = Game.getRoot().getScreen().findByText("btsk")) != null) {
              if ((focused = Game.getDesktop().getCurrent().getCurrentManager().getFocused()) == null) {
                skillPanel.removeFromParent();
                return false;
              }

              GameItem skill;
              if ((skill = (GameItem) focused.getHandler()) != null && !skill.empty) {
                // A skill of type "hj" is refused whenever the pet cannot act, in either mode. In
                // mode 0, checkSkillUsable() repeats the same test before checking the cooldown
                // and self cost.
                if ("hj".equals(skill.getString2("type")) && !BattleScreen.current.petCanAct()) {
                  MainMIDlet.buildFirmDialog(Game.getString("BATTLE_SKILL_HJ"));
                  return false;
                }

                if (BattleScreen.current.getMode() == 0) {
                  if (!checkSkillUsable(skill)) {
                    return false;
                  }

                  BattleScreen.current.setSelectedSkill(skill);
                } else if (BattleScreen.current.petCanAct()) {
                  if (BattleScreen.current.hasUseCooldown("p-" + BattleScreen.buildUseKey(skill))) {
                    MainMIDlet.buildFirmDialog(Game.getString("BATTLE_SKILL_CD"));
                    return false;
                  }

                  if (!BattleScreen.current.canUseOnPet(skill)) {
                    MainMIDlet.buildFirmDialog("魔法不够!");
                    return false;
                  }

                  BattleScreen.current.setSecondSkill(skill);
                }

                MainMIDlet.refreshScreen();
                BattleScreen.current.setState(1);
                return false;
              } else {
                // A focused entry with no handler, or an empty skill, shows the SHORTKEY_SET_4
                // message.
                MainMIDlet.buildFirmDialog(Game.getString("SHORTKEY_SET_4"));
                return false;
              }
            } else {
              return false;
            }
          } else if ("prop".equals(args[0])) {
            // Prop use depends on a component with text "_bprp". The focused handler is assumed to
            // be an ItemSlot.
            if (Game.getRoot().getScreen().findByText("_bprp") != null) {
              ItemSlot slot = (ItemSlot) Game.getDesktop().getCurrent().getCurrentManager().getFocused().getHandler();
              if (slot.empty) {
                MainMIDlet.buildFirmDialog(Game.getString("BATTLE_PROP_USE1"));
                return false;
              }

              GameItem prop;
              // A prop whose "grade" is above the player's grade is refused. For example, a grade
              // 30 prop with a grade 25 player shows BATTLE_PROPCANNOUSE.
              if ((prop = (GameItem) slot.getItem()).getInt2("grade") > PlayerScreen.current.getIntAttr("grade")) {
                MainMIDlet.buildFirmDialog(Game.getString("BATTLE_PROPCANNOUSE"));
                return false;
              }

              // Props with "useob" equal to "frien" need enemyCount of at least 2. With enemyCount
              // 1 the use is refused.
              if ("frien".equals(prop.getString2("useob")) && BattleScreen.current.enemyCount < 2) {
                MainMIDlet.buildFirmDialog(Game.getString("BATTLE_PROP_USE"));
                return false;
              }

              // The player path checks only the "r-" cooldown. The pet path checks the "p-"
              // cooldown and then refuses any prop whose "cnpeu" attribute is zero.
              if (BattleScreen.current.getMode() == 0) {
                if (BattleScreen.current.hasUseCooldown("r-" + BattleScreen.buildUseKey(prop))) {
                  MainMIDlet.buildFirmDialog(Game.getString("BATTLE_PROP_CD"));
                  return false;
                }

                BattleScreen.current.setSelectedProp(slot);
              } else if (BattleScreen.current.petCanAct()) {
                if (BattleScreen.current.hasUseCooldown("p-" + BattleScreen.buildUseKey(prop))) {
                  MainMIDlet.buildFirmDialog(Game.getString("BATTLE_PROP_CD"));
                  return false;
                }

                if (prop.isAttributeZero("cnpeu")) {
                  MainMIDlet.buildFirmDialog(Game.getString("BATTLE_PROP_USE3"));
                  return false;
                }

                BattleScreen.current.setSecondProp(slot);
              }

              MainMIDlet.refreshScreen();
              BattleScreen.current.setState(1);
              return false;
            } else {
              return false;
            }
          } else {
            return false;
          }
        } else {
          if ("catch".equals(action)) {
            // Under auto battle, this action and "dore", "att", "skl", "prp", "wait" and "espe" do
            // not perform their own step. They refresh the option list under their own name and
            // stop auto battle.
            if (BattleScreen.autoBattle) {
              BattleScreen.refreshOptions("catch");
              BattleScreen.current.stopAutoBattle();
              return false;
            } else if (BattleScreen.current.getOwnSideId() != 0) {
              MainMIDlet.buildFirmDialog(Game.getString("BATTLE_CATCH"));
              return false;
            } else if (!hasCapturablePet()) {
              MainMIDlet.buildFirmDialog(Game.getString("BATTLE_PET_CATCH"));
              return false;
            } else if (isPetFull()) {
              MainMIDlet.buildFirmDialog(Game.getString("BATTLE_PET_CATCH1"));
              return false;
            } else {
              MainMIDlet.refreshScreen();
              BattleScreen.current.setState(6);
              panelData = Game.getDesktop().getCurrent().getHandler();
              panelData.setBoolean("vbsh", true);
              panelData.setValue("name", "返回");
              panelData.setValue("onact", "blpop");
              return false;
            }
          } else if ("dore".equals(action)) {
            if (BattleScreen.autoBattle) {
              BattleScreen.refreshOptions("dore");
              BattleScreen.current.stopAutoBattle();
              // Stopping auto battle through "dore" advances the automatic turn twice, while the
              // normal path advances it once.
              BattleScreen.current.nextAutoTurn();
              BattleScreen.current.nextAutoTurn();
              MainMIDlet.refreshScreen();
              return false;
            } else {
              MainMIDlet.refreshScreen();
              BattleScreen.current.nextAutoTurn();
              return false;
            }
          } else if ("clatt".equals(action)) {
            // "clatt" and "zdatt" form a toggle. Each switches auto battle and then offers the
            // other name in the option list.
            BattleScreen.refreshOptions("zdatt");
            BattleScreen.current.stopAutoBattle();
            return true;
          } else if ("zdatt".equals(action)) {
            BattleScreen.refreshOptions("clatt");
            BattleScreen.current.startAutoBattle();
            MainMIDlet.refreshScreen();
            return true;
          } else if ("att".equals(action)) {
            if (BattleScreen.autoBattle) {
              BattleScreen.refreshOptions("att");
              BattleScreen.current.stopAutoBattle();
              return false;
            } else {
              MainMIDlet.refreshScreen();
              BattleScreen.current.setState(1);
              panelData = Game.getDesktop().getCurrent().getHandler();
              panelData.setBoolean("vbsh", true);
              panelData.setValue("name", "返回");
              panelData.setValue("onact", "blpop");
              return true;
            }
          } else if ("skl".equals(action)) {
            if (BattleScreen.autoBattle) {
              BattleScreen.refreshOptions("skl");
              BattleScreen.current.stopAutoBattle();
              return false;
            } else {
              // The skill list (state 3) is refused in mode 0 when selfHasPhysical() is true. In
              // pet mode it is refused when the pet can act and petHasPhysical() is true.
              if (BattleScreen.current.getMode() == 0) {
                if (BattleScreen.current.selfHasPhysical()) {
                  MainMIDlet.buildFirmDialog(Game.getString("BATTLE_SKILL_NUSE"));
                  return false;
                }
              } else if (BattleScreen.current.petCanAct() && BattleScreen.current.petHasPhysical()) {
                MainMIDlet.buildFirmDialog(Game.getString("BATTLE_SKILL_NUSE"));
                return false;
              }

              BattleScreen.current.setState(3);
              return true;
            }
          } else if ("prp".equals(action)) {
            if (BattleScreen.autoBattle) {
              BattleScreen.refreshOptions("prp");
              BattleScreen.current.stopAutoBattle();
              return false;
            } else {
              // The prop list (state 5) follows the same pattern as "skl", using selfHasMagic()
              // and petHasMagic().
              if (BattleScreen.current.getMode() == 0) {
                if (BattleScreen.current.selfHasMagic()) {
                  MainMIDlet.buildFirmDialog(Game.getString("BATTLE_PROP_NUSE"));
                  return false;
                }
              } else if (BattleScreen.current.petCanAct() && BattleScreen.current.petHasMagic()) {
                MainMIDlet.buildFirmDialog(Game.getString("BATTLE_PROP_NUSE"));
                return false;
              }

              BattleScreen.current.setState(5);
              return true;
            }
          } else if ("wait".equals(action)) {
            if (BattleScreen.autoBattle) {
              BattleScreen.refreshOptions("wait");
              BattleScreen.current.stopAutoBattle();
              return false;
            } else {
              MainMIDlet.refreshScreen();
              // The wait is queued before the state moves to 2. "espe" does the same with
              // queueItemRecover().
              BattleScreen.current.queueWait();
              BattleScreen.current.setState(2);
              return true;
            }
          } else if ("espe".equals(action)) {
            if (BattleScreen.autoBattle) {
              BattleScreen.refreshOptions("espe");
              BattleScreen.current.stopAutoBattle();
              return false;
            } else if (PlayerScreen.current.getIntAttr("rednm") > 0) {
              MainMIDlet.buildFirmDialog(Game.getString("BATTLE_RED"));
              return false;
            } else {
              MainMIDlet.refreshScreen();
              BattleScreen.current.queueItemRecover();
              BattleScreen.current.setState(2);
              return true;
            }
          } else {
            return true;
          }
        }
      }
    } else {
      return true;
    }
  }

  /**
   * Handles shortcuts only in mode 0, so in pet mode it returns false with no message. It returns
   * true only after a skill or prop was selected and the battle moved to state 1. An unset key, a
   * missing item and an empty item all show SHORTKEY_SET_4.
   */
  private boolean handleShortcut(int key) {
    if (BattleScreen.current.getMode() == 0) {
      DataModule shortcut;
      if ((shortcut = getShortcutItem(key)) == null) {
        MainMIDlet.buildFirmDialog(Game.getString("SHORTKEY_SET_4"));
        return false;
      } else if (shortcut.empty) {
        MainMIDlet.buildFirmDialog(Game.getString("SHORTKEY_SET_4"));
        return false;
      } else {
        if (shortcut instanceof GameItem) {
          if (checkSkillUsable((GameItem) shortcut)) {
            BattleScreen.current.setSelectedSkill((GameItem) shortcut);
            MainMIDlet.refreshScreen();
            BattleScreen.current.setState(1);
            return true;
          }
        } else if (shortcut instanceof ItemSlot) {
          // Applies the same grade, "frien" and "r-" cooldown checks as "use prop" in handle(). An
          // empty prop in the slot is refused with no message.
          GameItem prop = (GameItem) ((ItemSlot) shortcut).getItem();
          boolean usable;

          if (prop.empty) {
            usable = false;
          } else if (prop.getInt2("grade") > PlayerScreen.current.getIntAttr("grade")) {
            MainMIDlet.buildFirmDialog(Game.getString("BATTLE_PROPCANNOUSE"));
            usable = false;
          } else if ("frien".equals(prop.getString2("useob")) && BattleScreen.current.enemyCount < 2) {
            MainMIDlet.buildFirmDialog(Game.getString("BATTLE_PROP_USE"));
            usable = false;
          } else if (BattleScreen.current.hasUseCooldown("r-" + BattleScreen.buildUseKey(prop))) {
            MainMIDlet.buildFirmDialog(Game.getString("BATTLE_PROP_CD"));
            usable = false;
          } else {
            usable = true;
          }

          if (usable) {
            BattleScreen.current.setSelectedProp((ItemSlot) shortcut);
            MainMIDlet.refreshScreen();
            BattleScreen.current.setState(1);
            return true;
          }
        }

        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Looks up the key in SkillCommandHandler.shortcutMap and returns null for an unset or empty
   * entry. For "s_12" the tail "12" is parsed and findSkill(12) is returned. The number is parsed
   * before the prefix is tested, so any non-empty entry needs a numeric tail from index 2 onward
   * or parseInt throws.
   */
  public static DataModule getShortcutItem(int key) {
    String entry;
    if ((entry = (String) SkillCommandHandler.shortcutMap.get(new Integer(key))) != null && !"".equals(entry)) {
      // entries look like "s_<id>" for skills and "p_<id>" for props
      int id = Integer.parseInt(entry.substring(2, entry.length()));
      if (entry.startsWith("s_")) {
        return PlayerScreen.current.findSkill(id);
      } else if (entry.startsWith("p_")) {
        // Props are looked up in the player's state with findItem(0, id, "prop").
        return PlayerScreen.current.getState().findItem(0, id, "prop");
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Checks run in order and stop at the first failure, each with its own message: "hj" type
   * without an acting pet, then the "r-" cooldown, then canUseOnSelf().
   */
  private static boolean checkSkillUsable(GameItem skill) {
    if ("hj".equals(skill.getString2("type")) && !BattleScreen.current.petCanAct()) {
      MainMIDlet.buildFirmDialog(Game.getString("BATTLE_SKILL_HJ"));
      return false;
    } else if (BattleScreen.current.hasUseCooldown("r-" + BattleScreen.buildUseKey(skill))) {
      MainMIDlet.buildFirmDialog(Game.getString("BATTLE_SKILL_CD"));
      return false;
    } else if (!BattleScreen.current.canUseOnSelf(skill)) {
      MainMIDlet.buildFirmDialog("魔法不够!");
      return false;
    } else {
      return true;
    }
  }

  /**
   * Scans the main slot's item list and returns true at the first non-empty slot holding a "prop"
   * item whose "type" is "cpet". An empty list gives false.
   */
  private static boolean hasCapturablePet() {
    RecordList items = PlayerScreen.current.getState().getMainSlot().getItems();
    boolean found = false;

    for (Node node = items.getFirst(); node != null; node = node.getNext()) {
      ItemSlot slot;
      if ((slot = (ItemSlot) node) != null && !slot.empty && slot.getItem().isTypeOf("prop") && "cpet".equals(slot.getItem().getString2("type"))) {
        return true;
      }
    }

    return found;
  }

  /**
   * Counts non-empty pets among the first "plnm" entries of the "pets" list. It then adds the
   * captures already made in this battle plus the one about to be tried. With plnm 3, two pets
   * held and one capture made, the total is 4, which exceeds 3, so the list is full. With plnm 6
   * the cap of 4 applies anyway, and a total of 5 also counts as full.
   */
  private static boolean isPetFull() {
    byte limit = PlayerScreen.current.getState().getByte("plnm");
    int filled = 0;
    RecordList pets = PlayerScreen.current.getCell("pets");
    PetUnit pet = (PetUnit) pets.getFirst();
    PetUnit next;

    for (int index = 0; index < limit; ++index) {
      next = (PetUnit) pet.getNext();
      if (pet != null && !pet.empty) {
        ++filled;
      }

      pet = next;
    }

    int total;
    if ((total = filled + BattleScreen.current.getCaptureCount() + 1) > limit) {
      return true;
    } else {
      return total > 4;
    }
  }

  /**
   * Always false, so all packet work happens in accepts().
   */
  public final boolean handles(Command2 packet) {
    return false;
  }

  /**
   * Returns true for every versionCode listed here, even when the packet is dropped or parsing
   * fails, and false only for unlisted codes.
   */
  public final boolean accepts(Command2 packet) {
    switch (packet.versionCode()) {
      case 2297:
      case 2300:
      case 2301:
      case 2302:
        // These codes are queued on the running battle in arrival order. With no battle they are
        // ignored.
        if (BattleScreen.current != null) {
          BattleScreen.current.enqueueEvents(new Command2[] {packet});
        }

        return true;
      case 2298:
        try {
          // Rebuilds a battle in progress. The body holds the battle id, up to 16 unit entries,
          // player cooldowns, and pet cooldowns.
          short battleId = packet.readShort();
          int level = PlayerScreen.current.getLevel();
          int firstSide = -1;
          Actor[] sideA = new Actor[8];
          Actor[] sideB = new Actor[8];
          byte[] positionsA = new byte[8];
          byte[] positionsB = new byte[8];

          // Each of the 16 entries starts with a kind byte, and -1 marks an empty entry with
          // nothing after it. The first non-empty entry's side id defines sideA, and any other
          // side id goes to sideB.
          for (int index = 0; index < 16; ++index) {
            byte kind;
            if ((kind = packet.readByte()) != -1) {
              int side = packet.readInt();
              byte slot = packet.readByte();
              if (firstSide == -1) {
                firstSide = side;
              }

              Actor[] units = firstSide == side ? sideA : sideB;
              byte[] positions = firstSide == side ? positionsA : positionsB;
              if (kind == 0) {
                // Kind 0 reads a monster record. Kind 1 reads a player record and puts that
                // player's party pet at slot + 4, so a player's slot must be below 4 to fit the
                // 8-entry arrays. An out-of-range slot throws and ends in the catch below.
                PetUnit data = new PetUnit(packet.body.stream, DataModule.loadDefinition("mnst"));
                units[slot] = new MonsterActor(data, false);
              } else {
                if (kind != 1) {
                  continue;
                }

                PetUnit data = new PetUnit(packet.body.stream, DataModule.loadDefinition("srle"));
                PlayerScreen player = new PlayerScreen(data);
                units[slot] = player;
                MonsterActor pet;
                if ((pet = player.getParty()) != null) {
                  units[slot + 4] = pet;
                }
              }

              // The position byte follows each kind 0 or kind 1 unit record and is stored per side
              // by slot.
              positions[slot] = packet.readByte();
            }
          }

          byte roleCount;
          // Each cooldown list is a count byte followed by that many pairs of a key string and an
          // int.
          Object[][] roleCooldowns = new Object[roleCount = packet.readByte()][2];

          for (int index = 0; index < roleCount; ++index) {
            roleCooldowns[index][0] = packet.readString();
            roleCooldowns[index][1] = new Integer(packet.readInt());
          }

          byte petCount;
          Object[][] petCooldowns = new Object[petCount = packet.readByte()][2];

          for (int index = 0; index < petCount; ++index) {
            petCooldowns[index][0] = packet.readString();
            petCooldowns[index][1] = new Integer(packet.readInt());
          }

          int ownInA = 0;
          int ownIndex = -1;

          // The local player is found by comparing each actor's getLevel() with the current
          // player's getLevel(), searching sideA first. That side becomes the own side, and its
          // position for that slot is passed to the BattleScreen.
          for (int index = 0; index < sideA.length; ++index) {
            if (sideA[index] != null && sideA[index].getLevel() == level) {
              ownIndex = index;
              ownInA = 1;
              break;
            }
          }

          if (ownIndex == -1) {
            for (int index = 0; index < sideB.length; ++index) {
              if (sideB[index] != null && sideB[index].getLevel() == level) {
                ownIndex = index;
                break;
              }
            }
          }

          Actor[] ownSide = ownInA != 0 ? sideA : sideB;
          Actor[] otherSide = ownInA != 0 ? sideB : sideA;
          byte[] ownPositions = ownInA != 0 ? positionsA : positionsB;
          BattleScreen.current = new BattleScreen(battleId, ownPositions[ownIndex], otherSide, ownSide, 0);

          // Cooldowns are stored with the same "r-" and "p-" prefixes that handle() and
          // checkSkillUsable() test with hasUseCooldown().
          for (int index = 0; index < roleCooldowns.length; ++index) {
            String cooldownKey = "r-" + (String) roleCooldowns[index][0];
            BattleScreen.current.putUseCooldown(cooldownKey, ((Integer) roleCooldowns[index][1]).intValue());
          }

          for (int index = 0; index < petCooldowns.length; ++index) {
            String cooldownKey = "p-" + (String) petCooldowns[index][0];
            BattleScreen.current.putUseCooldown(cooldownKey, ((Integer) petCooldowns[index][1]).intValue());
          }

          // The menu is opened and the scene attached before the first turn starts.
          openBattleScreen("false");
          BattleScreen.current.advanceTurn();
          return true;
        } catch (Exception e) {
          DebugConsole.logError("恢复战斗出错", e);
        }

        return true;
      case 2299:
        if (BattleScreen.current != null && !BattleScreen.current.isLocalMode()) {
          BattleScreen.current.enqueueEvents(new Command2[] {packet});
        } else {
          PlayerScreen.current.roster.getActor(0).getSprite().refreshAll();
        }

        return true;
      case 2303:
        // Before starting a new battle, any active tutorial is cleared and the player sprite is
        // refreshed. The roster's first actor is refreshed only when its full chain is present and
        // its level differs from the player's.
        if (TutorialGuide.INSTANCE.isActive()) {
          TutorialGuide.INSTANCE.clear();
        }

        if (PlayerScreen.current != null && PlayerScreen.current.isActive() && PlayerScreen.current.getSprite() != null) {
          PlayerScreen.current.getSprite().refreshAll();
        } else if (PlayerScreen.current != null && PlayerScreen.current.roster != null && PlayerScreen.current.roster.getActor(0) != null && PlayerScreen.current.roster.getActor(0).getState() != null
            && PlayerScreen.current.roster.getActor(0).getSprite() != null && PlayerScreen.current.roster.getActor(0).getSprite().animation != null && PlayerScreen.current.roster.getActor(0).getLevel() != PlayerScreen.current.getLevel()) {
          PlayerScreen.current.roster.getActor(0).getSprite().refreshAll();
        }

        try {
          // Uses the same entry layout as code 2298 but with no battle id, no position bytes and
          // no cooldown lists. The battle is created with id 1 and position -1.
          int level = PlayerScreen.current.getLevel();
          int firstSide = -1;
          Actor[] sideA = new Actor[8];
          Actor[] sideB = new Actor[8];

          for (int index = 0; index < 16; ++index) {
            byte kind;
            if ((kind = packet.readByte()) != -1) {
              int side = packet.readInt();
              byte slot = packet.readByte();
              if (firstSide == -1) {
                firstSide = side;
              }

              Actor[] units = firstSide == side ? sideA : sideB;
              if (kind == 0) {
                PetUnit data = new PetUnit(packet.body.stream, DataModule.loadDefinition("mnst"));
                units[slot] = new MonsterActor(data, false);
              } else if (kind == 1) {
                PetUnit data = new PetUnit(packet.body.stream, DataModule.loadDefinition("srle"));
                PlayerScreen player = new PlayerScreen(data);
                units[slot] = player;
                if (player.getParty() != null) {
                  // The pet becomes a new MonsterActor built from the party's state, not the party
                  // object itself as in code 2298.
                  units[slot + 4] = new MonsterActor(player.getParty().getState(), false);
                }
              }
            }
          }

          int ownInA = 0;

          for (int index = 0; index < sideA.length; ++index) {
            if (sideA[index] != null && sideA[index].getLevel() == level) {
              ownInA = 1;
              break;
            }
          }

          Actor[] ownSide = ownInA != 0 ? sideA : sideB;
          Actor[] otherSide = ownInA != 0 ? sideB : sideA;
          BattleScreen.current = new BattleScreen((short)1, (byte)-1, otherSide, ownSide, 0);
          openBattleScreen("false");
          BattleScreen.current.advanceTurn();
          return true;
        } catch (Exception e) {
          DebugConsole.logError("进入战斗", e);
        }

        return true;
      case 2305:
        {
          if (TutorialGuide.INSTANCE.isActive()) {
            TutorialGuide.INSTANCE.clear();
          }

          if (MapScreen.phase != 0) {
            MapScreen.phase = 0;
          }

          if (MonsterActor.current == null) {
            return true;
          }

          // Only encounter type 0 starts a battle, and any other value returns at once. A nonzero
          // second byte means an extra monster record follows its slot byte.
          byte encounterType = packet.readByte();
          byte extraMonster = packet.readByte();
          int startBattle;
          if ((startBattle = encounterType == 0 ? 1 : 0) == 0) {
            return true;
          }

          try {
            // An empty roster is replaced by a one-member roster holding the player, so the party
            // built below is never empty.
            if (PlayerScreen.current.roster.actors.size() <= 0) {
              PlayerScreen.current.roster = new ActorList();
              PlayerScreen.current.roster.addActor(PlayerScreen.current);
            }

            BattleScreen.current = new BattleScreen(true);
            ActorList party = new ActorList();

            for (int index = 0; index < PlayerScreen.current.roster.actors.size(); ++index) {
              Object member;
              // Party members that are not PlayerScreen instances are always kept. PlayerScreen
              // members are kept only when their level equals the current player's level.
              if (!((member = PlayerScreen.current.roster.actors.elementAt(index)) instanceof PlayerScreen) || ((PlayerScreen) member).getLevel() == PlayerScreen.current.getLevel()) {
                party.addActor((Actor) member);
              }
            }

            BattleScreen.current.loadEnemyFormation(party);
            if (extraMonster == 0) {
              BattleScreen.current.loadPetFormation(MonsterActor.current);
            } else {
              byte slot = packet.readByte();
              BattleScreen.current.loadPetFormation(MonsterActor.current);
              DataInputStream stream = packet.body.stream;
              PetUnit data = (PetUnit) DataModule.createModule(stream, "mnst", null);
              MonsterActor monster;
              (monster = new MonsterActor(data, false)).getSprite().setSize(16, 16);
              monster.getSprite().setLayer(6);
              // enemySlotCoords holds x,y pairs per slot. For slot 2 the sprite is placed at
              // entries 4 and 5.
              monster.getSprite().setPixelPosition(BattleScreen.enemySlotCoords[slot << 1], BattleScreen.enemySlotCoords[(slot << 1) + 1]);
              monster.getSprite().setLabel(monster.getName(), 14863871, 14090420);
              monster.getSprite().setVisible(true);
              // The extra monster is written into getOwnUnits() at the same slot whose coordinates
              // it took.
              BattleScreen.current.getOwnUnits()[slot] = monster;
            }

            openBattleScreen("false");
            BattleScreen.current.setState(0);
            if (GameMenuHandler.mapMode == 1) {
              MapScreen.instance.openAlert();
            }
          } catch (Exception e) {
            DebugConsole.logError("单机遇怪出错", e);
          }

          return true;
        }
      case 2318:
        MainMIDlet.refreshScreen();
        return true;
      case 2323:
        try {
          // A watched battle leads with the id of the player being watched, which is compared
          // against getLevel() in place of the local player's. The battle opens in mode 1 with the
          // "vbac" back control.
          int watchedId = packet.readInt();
          short battleId = packet.readShort();
          Actor[] sideA = new Actor[8];
          Actor[] sideB = new Actor[8];
          int firstSide = -1;

          for (int index = 0; index < 16; ++index) {
            byte kind;
            if ((kind = packet.readByte()) != -1) {
              int side = packet.readInt();
              byte slot = packet.readByte();
              if (firstSide == -1) {
                firstSide = side;
              }

              Actor[] units = firstSide == side ? sideA : sideB;
              if (kind == 0) {
                PetUnit data = new PetUnit(packet.body.stream, DataModule.loadDefinition("mnst"));
                units[slot] = new MonsterActor(data, false);
              } else if (kind == 1) {
                PetUnit data = new PetUnit(packet.body.stream, DataModule.loadDefinition("srle"));
                PlayerScreen player = new PlayerScreen(data);
                units[slot] = player;
                // Here the party is stored at slot + 4 even when getParty() returns null.
                units[slot + 4] = player.getParty();
              }
            }
          }

          int watchedInA = 0;

          for (int index = 0; index < sideA.length; ++index) {
            if (sideA[index] != null && sideA[index].getLevel() == watchedId) {
              watchedInA = 1;
              break;
            }
          }

          Actor[] watchedSide = watchedInA != 0 ? sideA : sideB;
          Actor[] otherSide = watchedInA != 0 ? sideB : sideA;
          BattleScreen.current = new BattleScreen(battleId, (byte)-1, otherSide, watchedSide, 1);
          openBattleScreen("true");
          BattleScreen.current.advanceTurn();
          return true;
        } catch (Exception e) {
          DebugConsole.logError("观察战斗出错", e);
        }

        return true;
      case 2324:
        MainMIDlet.refreshScreen();
        // When the root page is "batl", it runs the menu handler's "!risk" action. Events still
        // pending from the battle are then flushed.
        if ("batl".equals(Game.getRoot().getText())) {
          GameMenuHandler.instance.handle("!risk", new String[0]);
        }

        BattleScreen.flushPendingEvents();
        return true;
      default:
        return false;
    }
  }

  /**
   * Takes "true" or "false" as text. "true" shows the back control wired to "vbac", and any other
   * value hides it. In debug builds the shortcut icons are refilled.
   */
  private void openBattleScreen(String watching) {
    // The pages over the map (a player's option list that asked for a duel or to watch) close
    // first, so the map comes back bare when the battle ends.
    MainMIDlet.refreshScreen();
    DataProvider menuData;
    if (this.battleMenu == null) {
      menuData = new DataProvider();
      if ("true".equals(watching)) {
        menuData.setBoolean("vbsh", true);
        menuData.setValue("name", "退出");
        menuData.setValue("onact", "vbac");
      } else {
        menuData.setBoolean("vbsh", false);
      }

      if (MainMIDlet.isDebug()) {
        fillSkills(menuData);
      }

      // The menu's fullScreen flag is turned off only when the document is first loaded. The reuse
      // branch leaves it as it is.
      this.battleMenu = MainMIDlet.loadDocument("batl", menuData);
      RootScreen menu = this.battleMenu;
      boolean fullScreen = false;
      menu.fullScreen = fullScreen;
    } else {
      menuData = this.battleMenu.getHandler();
      if ("true".equals(watching)) {
        menuData.setBoolean("vbsh", true);
        menuData.setValue("name", "退出");
        menuData.setValue("onact", "vbac");
      } else {
        menuData.setBoolean("vbsh", false);
      }

      if (MainMIDlet.isDebug()) {
        fillSkills(menuData);
      }
    }

    ((World) this.battleMenu.findByText("wbatl")).setScene(BattleScreen.current);
    PlayerScreen.current.getSprite().refreshAll();
    this.battleMenu.showDisplay();
  }

  /**
   * Rebuilds the "skills" cells: the old cell is removed first so repeated battles do not stack
   * entries. Then one cell is bound per entry of shortcutSlots, in array order.
   */
  private static void fillSkills(DataProvider menuData) {
    menuData.removeCell("skills");

    for (int index = 0; index < SkillCommandHandler.shortcutSlots.length; ++index) {
      DataProvider cell = new DataProvider();
      String entry;
      // Every cell gets its slot number as "id". The icon falls back to "ui_bn1.cpng" when the key
      // is unset, the lookup fails, the entry is empty, or the item in a prop slot is empty.
      if ((entry = (String) SkillCommandHandler.shortcutMap.get(new Integer(SkillCommandHandler.shortcutSlots[index]))) != null && !"".equals(entry)) {
        DataModule shortcut;
        if ((shortcut = getShortcutItem(SkillCommandHandler.shortcutSlots[index])) != null) {
          if (!shortcut.empty) {
            // A "skil" module supplies its own icon, and a prop slot supplies its item's icon. For
            // an icon named "abc" the cell shows "abc.cpng".
            GameItem target = shortcut.isTypeOf("skil") ? (GameItem) shortcut : (GameItem) ((ItemSlot) shortcut).getItem();
            cell.setInt("id", SkillCommandHandler.shortcutSlots[index]);
            if (target.empty) {
              cell.setValue("pico", "ui_bn1.cpng");
            } else {
              cell.setValue("pico", target.getString2("icon") + ".cpng");
            }
          } else {
            cell.setInt("id", SkillCommandHandler.shortcutSlots[index]);
            cell.setValue("pico", "ui_bn1.cpng");
          }
        } else {
          cell.setInt("id", SkillCommandHandler.shortcutSlots[index]);
          cell.setValue("pico", "ui_bn1.cpng");
        }
      } else {
        cell.setInt("id", SkillCommandHandler.shortcutSlots[index]);
        cell.setValue("pico", "ui_bn1.cpng");
      }

      menuData.bindCell("skills", cell);
    }
  }
}
