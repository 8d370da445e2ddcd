/*
 * Turns UI action names from the skill screens into screen changes and outgoing commands, and
 * applies incoming commands to the skill data held by PlayerScreen.current. handle first treats
 * "goskil" as a request to open one of the screens, then reads the root document's text ("skli",
 * "talt", "live", "flst" or "risk") and interprets the action for that screen. accepts switches on
 * the command's versionCode, fills the skill pages, stone slots, live-skill and formula lists, and
 * builds option menus; case 1541 builds the "talt" document and keeps it in screen for the tab
 * actions. The making flow shares makeData: the flst "menu" action picks it, "innm" sets its
 * counters and calls reloadMake, which schedules this object as task 513; execute(513) advances a
 * loading counter, and onRemoved(513) advances the made count and sends the next request.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Hashtable;

/**
 * One object, created in the static block and published as instance, serves all three interfaces.
 * Its fields carry the state that links one action or command to the next, so actions for a screen
 * only work once the steps that fill those fields have run.
 */
public final class SkillCommandHandler implements PacketHandler, FrameListener, Task {

    /**
     * Every outgoing command starts here: createCommand takes two bytes, the writes append the
     * fields in order, and dispatch sends them. The value is read once, when the class
     * initialises, so a later change to MainMIDlet.gameMenu is not seen.
     */
    private static CommandSource packetFactory = MainMIDlet.gameMenu;
    public static SkillCommandHandler instance;
    /**
     * Set to 10 by the constructor and by reloadMake, then raised by 3 on each execute(513); it
     * first passes 100 after 31 calls (10 + 93 = 103), which is when the loading display goes
     * back.
     */
    private int loadCounter;
    /**
     * The "talt" document built in accepts case 1541; the onpg and nextp actions search it for the
     * "tskill" grids, so it is null until a 1541 command has arrived.
     */
    private RootScreen screen;
    /**
     * The skill chosen on the talt screen by shift, mosa, lean or tran; cnmo reads its empty flag
     * to pick between insert and substitute, and leand and trand send it and then clear it.
     */
    private DataModule pendingSkill;
    /**
     * Stone slot taken from the focused panel by cnmo; insr, enter, subs and mess all act on it,
     * so they rely on cnmo having run first.
     */
    private ItemSlot selectedStone;
    /**
     * The formula focused when the flst menu was opened; it also carries the making counters
     * "mkmn" and "mkcu", the "mess" text and the "load" text shown while making.
     */
    private DataProvider makeData;
    /**
     * Formula type chosen from the 1548 menu through the fmlst action; sendPage writes it with
     * every page request.
     */
    private String sortKey;
    /**
     * "mrpx" when a list is first opened, then the name of the last sort action (kzpx, djpx, djdx
     * or pzpx); sent by sendPage.
     */
    private String filterMode;
    /**
     * Offset of the first entry of the requested page, computed by pageStart from the page number
     * and the per-page size.
     */
    private short pageOffset;
    /**
     * Starts true. The flst menu offers djpx while it is true and djdx while it is false, so the
     * menu always shows the opposite of the current order.
     */
    private boolean sortDescending;
    /**
     * Index of the shown talt tab; nextp wraps it to 0 at the number of skill pages, and case 1541
     * keeps it when there is more than one page.
     */
    private int tabIndex;
    /**
     * Maps a slot number (Integer) to "s_" followed by an item id. The static block sets it to
     * null, yet setShortcut and saveShortcuts call its methods, so a table has to be put here
     * before either runs.
     */
    public static Hashtable shortcutMap;
    /**
     * The four shortcut slots, matching the set1, set3, set7 and set9 actions; saveShortcuts
     * writes them in this order.
     */
    public static final int[] shortcutSlots;
    /**
     * Three HTML texts with coloured span markup, chosen by updatePreview through the item id.
     */
    private String[] tipTexts;

    static {
        // Static initialisers run in source order, so packetFactory is already set when this
        // constructor runs.
        instance = new SkillCommandHandler();
        shortcutMap = null;
        shortcutSlots = new int[] {
            1, 3, 7, 9
        };
    }

    public final void onAdded() {
    }

    /**
     * Returns false for each action it recognises on the current screen and true for any other.
     * The same action name can mean different things on different screens ("mes", "menu" and "msg"
     * all occur more than once), so the check of the root text decides which branch applies.
     */
    public final boolean handle(Object arg0, Object args[]) {
        // "goskil" is handled whatever screen is showing; args[0] names the screen to open and is
        // cast to String.
        if ("goskil".equals(arg0)) {
            PlayerScreen.current.getSprite().stopMoving();
            String s = (String)args[0];
            if ("talt".equals(s)) {
                PlayerScreen.current.getSprite().stopMoving();
                // No screen opens here: the board's active object is cleared and command (6,5) is
                // sent; the talt document is built later by accepts, when a 1541 command arrives.
                MapScreen.getBoard().setActive(null);
                packetFactory.createCommand((byte)6, (byte)5).dispatch();
                return false;
            }
            if ("skli".equals(s)) {
                RootScreen auctionListView = MainMIDlet.loadDocument("skli", PlayerScreen.current);
                auctionListView.showDisplay();
                // The options page is attached only when the document has none yet, so reopening
                // the screen keeps the page it already has.
                if (auctionListView.getPage() == null) {
                    auctionListView.setPage(MainMIDlet.loadResult("optn", MainMIDlet.buildOptions("skli"), false));
                }
                TutorialGuide.INSTANCE.handle(arg0, args);
                return false;
            }
            if ("live".equals(s)) {
                RootScreen auctionListView1 = MainMIDlet.loadDocument("live", PlayerScreen.current);
                auctionListView1.showDisplay();
                // The live screen gets its options page the same way, from optn.bxml built with
                // the "live" options.
                if (auctionListView1.getPage() == null)
                    auctionListView1.setPage((PageView)Game.openPage("optn.bxml", MainMIDlet.buildOptions("live")));
                return false;
            } else {
                return false;
            }
        }
        // The root document's text names the screen now showing, and the branches below are chosen
        // by it.
        String s1 = Game.getRoot().getText();
        if ("skli".equals(s1)) {
            if ("sknam".equals(arg0)) {
                // With no focused entry the three fields are cleared to empty strings; otherwise
                // they take the item's name, subtitle and "amt" string. The three parts are
                // refreshed in both cases so the display matches.
                Component auctionView = Game.getRoot().getManager().getFocused();
                if (auctionView == null) {
                    PlayerScreen.current.skillMessage = "";
                    PlayerScreen.current.skillAnimName = "";
                    PlayerScreen.current.skillName = "";
                } else {
                    GameItem item2 = (GameItem)auctionView.getHandler();
                    String s2 = item2.getString2("amt");
                    PlayerScreen.current.skillName = item2.getName();
                    PlayerScreen.current.skillMessage = item2.getSubtitle();
                    PlayerScreen.current.skillAnimName = s2;
                }
                PlayerScreen.current.refreshPart("skna");
                PlayerScreen.current.refreshPart("skmes");
                PlayerScreen.current.refreshPart("samt");
                return false;
            }
            if ("mes".equals(arg0)) {
                Component auctionView1 = Game.getRoot().getManager().getFocused();
                GameItem item2_1;
                // The handler is read only when something is focused, and the dialog shows only
                // for a non-empty item; an empty slot does nothing.
                if (auctionView1 != null && (item2_1 = (GameItem)auctionView1.getHandler()) != null && !item2_1.empty) {
                    MainMIDlet.buildFirmDialog(item2_1.getLabel());
                }
                return false;
            }
            if ("use".equals(arg0)) {
                Component auctionView2 = Game.getRoot().getManager().getFocused();
                GameItem item2_2;
                // Sends command (6,1) with the focused item's id; empty slots send nothing.
                if (auctionView2 != null && (item2_2 = (GameItem)auctionView2.getHandler()) != null && !item2_2.empty)
                    packetFactory.createCommand((byte)6, (byte)1).writeInt(item2_2.getId()).dispatch();
                return false;
            }
            if ("set1".equals(arg0)) {
                // The result of setShortcut is ignored: the tutorial guide receives the action
                // even when the shortcut was refused.
                setShortcut(1);
                TutorialGuide.INSTANCE.handle(arg0, args);
                return false;
            }
            if ("set3".equals(arg0)) {
                setShortcut(3);
                TutorialGuide.INSTANCE.handle(arg0, args);
                return false;
            }
            if ("set7".equals(arg0)) {
                setShortcut(7);
                TutorialGuide.INSTANCE.handle(arg0, args);
                return false;
            }
            if ("set9".equals(arg0)) {
                setShortcut(9);
                TutorialGuide.INSTANCE.handle(arg0, args);
                return false;
            }
            if ("menu".equals(arg0)) {
                // The options page is created and bound to the root only when none exists, then
                // reused. Each option's "value" flag is set from its "action": "mes" is always
                // enabled, "use" only when the focused item's type is "zl", and all others are
                // disabled. For example, a focused "zl" item enables mes and use and nothing else.
                PageView pageView = Game.getRoot().getCurrentPage();
                if (pageView == null) {
                    pageView = (PageView)Game.openPage("optn.bxml", MainMIDlet.buildOptions("skli"));
                    Game.getRoot().setPage(pageView);
                }
                DataProvider datamap = pageView.getHandler();
                RecordList options = datamap.getCell("opts");
                for (Node node = options.getFirst(); node != null; node = node.getNext()) {
                    DataProvider datamap2 = (DataProvider)node;
                    String s10 = datamap2.getValue("action").toString();
                    if ("mes".equals(s10))
                        datamap2.setBoolean("value", true);
                    else
                    if ("use".equals(s10)) {
                        Component auctionView4 = Game.getRoot().getManager().getFocused();
                        GameItem item2_5 = auctionView4 == null ? null : (GameItem)auctionView4.getHandler();
                        if (item2_5 != null && "zl".equals(item2_5.getString2("type")))
                            datamap2.setBoolean("value", true);
                        else
                            datamap2.setBoolean("value", false);
                    } else {
                        datamap2.setBoolean("value", false);
                    }
                }

                // The page is added to the root only after every flag has been set, so it shows
                // the flags for the current focus.
                Game.getRoot().addItem(pageView);
                return false;
            } else {
                return true;
            }
        }
        if ("talt".equals(s1)) {
            if ("onpg0".equals(arg0)) {
                // Each onpg action selects its tab, points the "tskill" grid with that number at
                // PlayerScreen.current and switches the player screen's mode; screen must already
                // hold the talt document.
                tabIndex = 0;
                World focusBox = (World)screen.findByText((new StringBuffer()).append("tskill").append(tabIndex).toString());
                focusBox.setScene((ActionHandler2)PlayerScreen.current);
                PlayerScreen.current.setMode(tabIndex);
                return false;
            }
            if ("onpg1".equals(arg0)) {
                tabIndex = 1;
                World focusBox1 = (World)screen.findByText((new StringBuffer()).append("tskill").append(tabIndex).toString());
                focusBox1.setScene((ActionHandler2)PlayerScreen.current);
                PlayerScreen.current.setMode(tabIndex);
                return false;
            }
            if ("onpg2".equals(arg0)) {
                tabIndex = 2;
                World focusBox2 = (World)screen.findByText((new StringBuffer()).append("tskill").append(tabIndex).toString());
                focusBox2.setScene((ActionHandler2)PlayerScreen.current);
                PlayerScreen.current.setMode(tabIndex);
                return false;
            }
            if ("nextp".equals(arg0)) {
                // Wraps past the last skill page: with three pages and tabIndex 2 the increment
                // gives 3, which is not below 3, so it returns to 0.
                tabIndex++;
                if (tabIndex >= PlayerScreen.current.skillGrid.length)
                    tabIndex = 0;
                World focusBox3 = (World)screen.findByText((new StringBuffer()).append("tskill").append(tabIndex).toString());
                focusBox3.setScene((ActionHandler2)PlayerScreen.current);
                // The tab box is looked up by the tab number alone ("" plus the index, e.g. "1")
                // and focused in the "tf" view; the manager update then applies the new focus.
                DocumentView documentview1 = (DocumentView)Game.getRoot().findByText("tf");
                Box box = (Box)Game.getRoot().findByText((new StringBuffer()).append("").append(tabIndex).toString());
                documentview1.setFocusedBox(box);
                screen.getManager().update();
                PlayerScreen.current.setMode(tabIndex);
                return false;
            }
            if ("tsme".equals(arg0)) {
                PlayerScreen.current.openSkillOptions();
                return false;
            }
            if ("open".equals(arg0)) {
                // Sends command (2,9) with the player screen's stoneIndex narrowed to a byte.
                packetFactory.createCommand((byte)2, (byte)9).writeByte((byte)PlayerScreen.current.stoneIndex).dispatch();
                return false;
            }
            if ("insr".equals(arg0)) {
                // insr and enter send the same insert; enter is the action bound to the second
                // button of the dialog built by subs.
                sendInsert(selectedStone);
                return false;
            }
            if ("shift".equals(arg0)) {
                // The "ptskill" component, when present, is removed before the popup opens; the
                // selected skill is kept so cnmo can use it.
                Component auctionView5 = Game.getRoot().findByText("ptskill");
                if (auctionView5 != null)
                    auctionView5.removeFromParent();
                pendingSkill = PlayerScreen.current.getSelectedItem();
                ChatHandler.openPopupWithArg("cnmo(kpag)", 6);
                return false;
            }
            if ("enter".equals(arg0)) {
                sendInsert(selectedStone);
                return false;
            }
            if ("subs".equals(arg0)) {
                GameItem skill = (GameItem)PlayerScreen.current.getSelectedItem();
                // The dialog text takes the stone's item text and the skill's name as its two
                // arguments; its two buttons run close and enter.
                String as2[] = new String[2];
                as2[0] = selectedStone.getItemText();
                as2[1] = skill.getName();
                String s15 = Game.formatText("SKILL_STONE_REP", as2);
                MainMIDlet.buildDialog(s15, new String[] {
                    "\u8FD4\u56DE", "\u786E\u5B9A"
                }, new String[] {
                    "close", "enter"
                });
                return false;
            }
            if ("mess".equals(arg0)) {
                MainMIDlet.buildFirmDialog(selectedStone.getItem().getLabel());
                return false;
            }
            if ("cnmo".equals(arg0)) {
                // Takes the focused panel entry as a stone slot and does nothing for an empty one.
                // The menu always starts with "mess", then offers "insr" when the pending skill is
                // empty and "subs" otherwise; pendingSkill must have been set by shift or mosa,
                // since its empty flag is read without a null check.
                selectedStone = (ItemSlot)Game.getPanel().getFocused().getHandler();
                if (selectedStone.empty)
                    return false;
                DataProvider datamap1 = new DataProvider();
                PropertyModel menudef = PropertyModel.load("skpag");
                datamap1.bindCell("opts", MainMIDlet.buildItem(menudef, "mess"));
                if (pendingSkill.empty)
                    datamap1.bindCell("opts", MainMIDlet.buildItem(menudef, "insr"));
                else
                    datamap1.bindCell("opts", MainMIDlet.buildItem(menudef, "subs"));
                datamap1.setValue("pid", "ps");
                MainMIDlet.loadResult("optn", datamap1, true);
                return false;
            }
            if ("mosa".equals(arg0)) {
                // Same as shift, but without removing the "ptskill" component.
                pendingSkill = PlayerScreen.current.getSelectedItem();
                ChatHandler.openPopupWithArg("cnmo(kpag)", 6);
                return false;
            }
            if ("smes".equals(arg0)) {
                MainMIDlet.buildFirmDialog(Game.getString("SKILL_ADD_RULE"));
                return false;
            }
            if ("lean".equals(arg0)) {
                pendingSkill = PlayerScreen.current.getSelectedItem();
                boolean flag;
                // A skill that PlayerScreen reports as not reachable gets the rule dialog and no
                // confirmation; a reachable one gets a confirmation whose second button runs
                // leand.
                if (!PlayerScreen.current.isReachable(pendingSkill)) {
                    MainMIDlet.buildFirmDialog(Game.getString("SKILL_ADD_RULE"));
                    flag = false;
                } else
                {
                    flag = true;
                }
                if (flag) {
                    String s13 = Game.formatText("SKILL_MES_LEAN", new String[]{
                        pendingSkill.getName()
                    });
                    MainMIDlet.buildDialog(s13, new String[] {
                        "\u8FD4\u56DE", "\u786E\u5B9A"
                    }, new String[] {
                        "close", "leand"
                    });
                }
                return false;
            }
            if ("leand".equals(arg0)) {
                // Sends the learn request and clears the pending skill so a later confirmation
                // cannot send it twice; trand also passes "!risk" to GameMenuHandler.
                sendLearn(pendingSkill);
                pendingSkill = null;
                return false;
            }
            if ("trand".equals(arg0)) {
                sendLearn(pendingSkill);
                pendingSkill = null;
                GameMenuHandler.instance.handle("!risk", new String[0]);
                return false;
            }
            if ("tran".equals(arg0)) {
                pendingSkill = PlayerScreen.current.getSelectedItem();
                String as1[] = new String[1];
                // The confirmation text names the channel type that ChannelType.equipType finds
                // for the skill's "type"; its second button runs trand.
                ChannelType equipType = (ChannelType)ChannelType.equipType;
                String s13 = pendingSkill.getString2("type");
                as1[0] = equipType.getAttr(s13, "name");
                String s14 = Game.formatText("SKILL_MES_TRN", as1);
                MainMIDlet.buildDialog(s14, new String[] {
                    "\u8FD4\u56DE", "\u786E\u5B9A"
                }, new String[] {
                    "close", "trand"
                });
                return false;
            }
            if ("mes".equals(arg0)) {
                // Skills of type "skil" show their label. Any other entry shows "desc" and then
                // "desc1", each followed by <br/> and skipped when empty; with desc "A" and desc1
                // empty the text is "A<br/>", and with both empty the dialog opens with empty
                // text.
                DataModule skill2 = PlayerScreen.current.getSelectedItem();
                if (skill2 != null && !skill2.empty) {
                    StringBuffer stringbuffer2 = new StringBuffer();
                    boolean flag1 = skill2.isTypeOf("skil");
                    if (flag1) {
                        stringbuffer2.append(skill2.getLabel());
                    } else {
                        String s9 = skill2.getString2("desc");
                        boolean flag2 = "".equals(s9);
                        if (!flag2)
                            stringbuffer2.append(s9).append("<br/>");
                        String s10 = skill2.getString2("desc1");
                        flag2 = "".equals(s10);
                        if (!flag2)
                            stringbuffer2.append(s10).append("<br/>");
                    }
                    MainMIDlet.buildFirmDialog(stringbuffer2.toString());
                }
                return false;
            } else {
                return true;
            }
        }
        if ("live".equals(s1)) {
            if ("selt".equals(arg0)) {
                // args[0] is the live slot number, parsed as an int and used as an index into
                // liveSlotStates.
                int life = Integer.parseInt(args[0].toString());
                String s16;
                byte state = PlayerScreen.current.liveSlotStates[life];
                // State 1 shows the name of the live skill in that slot, or does nothing when none
                // is found; state 0 shows one fixed text and every other state shows the other.
                if (state == 1) {
                    DataModule attributeset4 = PlayerScreen.current.findLiveSkill(life);
                    if (attributeset4 == null)
                        return false;
                    s16 = attributeset4.getName();
                } else {
                    state = PlayerScreen.current.liveSlotStates[life];
                    if (state == 0)
                        s16 = Game.getString("SKILL_LIVE_STONE_MES");
                    else
                        s16 = Game.getString("SKILL_LIVE_STONE_OPEN");
                }
                PlayerScreen.current.setValue("sknt", s16);
                return false;
            } else if ("oact".equals(arg0)) {
                // The slot number becomes the player screen's stoneIndex, so getSelectedStone and
                // getStoneState below read the chosen slot.
                PlayerScreen.current.stoneIndex = Integer.parseInt(args[0].toString());
                GameItem attributeset6 = PlayerScreen.current.getSelectedStone();
                if (attributeset6 != null && !attributeset6.empty) {
                    int state1 = PlayerScreen.current.getStoneState();
                    // A filled slot in state 1 opens the options page with only msg, mlst and fget
                    // enabled; a filled slot in any other state does nothing.
                    if (state1 == 1) {
                        PageView pageView1 = Game.getRoot().getCurrentPage();
                        if (pageView1 == null) {
                            pageView1 = (PageView)Game.openPage("optn.bxml", MainMIDlet.buildOptions("live"));
                            Game.getRoot().setPage(pageView1);
                        }
                        DataProvider datamap3 = pageView1.getHandler();
                        RecordList options1 = datamap3.getCell("opts");
                        for (Node node1 = options1.getFirst(); node1 != null; node1 = node1.getNext()) {
                            DataProvider datamap4 = (DataProvider)node1;
                            String s17 = datamap4.getValue("action").toString();
                            if ("msg".equals(s17) || "mlst".equals(s17) || "fget".equals(s17)) {
                                datamap4.setBoolean("value", true);
                                continue;
                            }
                            datamap4.setBoolean("value", false);
                        }

                        Game.getRoot().addItem(pageView1);
                        return false;
                    }
                    return false;
                }
                // For an empty slot only state -1 sends command (2,11); other states do nothing.
                int state2 = PlayerScreen.current.getStoneState();
                if (state2 == -1) {
                    packetFactory.createCommand((byte)2, (byte)11).dispatch();
                    return false;
                } else {
                    return false;
                }
            } else if ("msg".equals(arg0)) {
                GameItem item2_6 = PlayerScreen.current.getSelectedStone();
                if (item2_6 != null && !item2_6.empty)
                    MainMIDlet.buildFirmDialog(item2_6.getLabel());
                return false;
            } else if ("mlst".equals(arg0)) {
                // mlst sends (6,12) and fget sends (2,12), each with the selected stone's id, and
                // only when that stone exists and is not empty.
                GameItem obj = PlayerScreen.current.getSelectedStone();
                if (obj == null || obj.empty)
                    return false;
                packetFactory.createCommand((byte)6, (byte)12).writeInt(obj.getId()).dispatch();
                return false;
            } else if ("fget".equals(arg0)) {
                GameItem obj = PlayerScreen.current.getSelectedStone();
                if (obj == null || obj.empty)
                    return false;
                packetFactory.createCommand((byte)2, (byte)12).writeInt(obj.getId()).dispatch();
                return false;
            } else if ("fmlst".equals(arg0)) {
                GameItem skill3 = PlayerScreen.current.getSelectedStone();
                if (skill3 == null || skill3.empty)
                    return false;
                // Opening a formula list resets the offset to 0 and the order to "mrpx", takes the
                // formula type from args[0], and seeds the flst data with 16 per page on page 1 of
                // 1. The first page request is sent before the document shows.
                pageOffset = 0;
                sortKey = args[0].toString();
                filterMode = "mrpx";
                DataProvider attributeset7 = new DataModule();
                attributeset7.setInt("mins", 16);
                attributeset7.setInt("pf", 1);
                attributeset7.setValue("pfpn", "1/1");
                sendPage(skill3);
                RootScreen auctionListView1 = MainMIDlet.loadDocument("flst", attributeset7);
                auctionListView1.showDisplay();
                return false;
            } else {
                return true;
            }
        }
        if ("flst".equals(s1)) {
            // These values are read before any action is matched, so the root data must hold
            // "mins" for every flst action; "pf" and "pn" may be absent and are checked by the
            // actions that use them.
            GameItem obj2 = PlayerScreen.current.getSelectedStone();
            DataProvider attributeset8 = Game.getRoot().getHandler();
            Object obj3 = attributeset8.getValue("pf");
            Object obj4 = attributeset8.getValue("pn");
            byte byte0 = Byte.parseByte(attributeset8.getValue("mins").toString());
            if ("stop".equals(arg0)) {
                // Leaving the list resets the counters to 0 made of 1, so a later onRemoved(513)
                // sends nothing more, and this object's scheduled task is cancelled.
                Game.getInstance().back();
                makeData.setInt("mkmn", 0);
                makeData.setInt("mkcu", 1);
                TaskScheduler.main.cancel(this);
                return false;
            }
            if ("menu".equals(arg0)) {
                Component focusedFormula = Game.getRoot().getManager().getFocused();
                if (focusedFormula == null)
                    return false;
                // The focused formula becomes makeData before the null checks, so a focused entry
                // with no handler leaves makeData null.
                makeData = (DataModule)focusedFormula.getHandler();
                byte byte1;
                byte byte2;
                DataProvider datamap5;
                PropertyModel menudef1;
                if (obj3 == null || obj4 == null || makeData == null) {
                    return false;
                }
                byte1 = Byte.parseByte(obj3.toString());
                byte2 = Byte.parseByte(obj4.toString());
                datamap5 = new DataProvider();
                menudef1 = PropertyModel.load("live");
                datamap5.bindCell("opts", MainMIDlet.buildItem(menudef1, "msg"));
                int count;
                // Options depend on the page data: make needs a positive "num", prev needs pf
                // above 1, next needs pf above 0 and below pn, and turn needs more than 3 pages.
                // With pf 2 of 5 all three paging options show; on 5 of 5, prev and turn show but
                // not next.
                if ((count = Integer.parseInt(makeData.getValue("num").toString())) > 0)
                    datamap5.bindCell("opts", MainMIDlet.buildItem(menudef1, "make"));
                if (byte1 > 1)
                    datamap5.bindCell("opts", MainMIDlet.buildItem(menudef1, "prev"));
                if (byte1 > 0 && byte1 < byte2)
                    datamap5.bindCell("opts", MainMIDlet.buildItem(menudef1, "next"));
                if (byte2 > 3)
                    datamap5.bindCell("opts", MainMIDlet.buildItem(menudef1, "turn"));
                datamap5.bindCell("opts", MainMIDlet.buildItem(menudef1, "kzpx"));
                if (sortDescending)
                    datamap5.bindCell("opts", MainMIDlet.buildItem(menudef1, "djpx"));
                else
                    datamap5.bindCell("opts", MainMIDlet.buildItem(menudef1, "djdx"));
                datamap5.bindCell("opts", MainMIDlet.buildItem(menudef1, "pzpx"));
                MainMIDlet.loadResult("optn", datamap5, true);
                return false;
            }
            if ("msg".equals(arg0)) {
                if (makeData == null)
                    return false;
                Command2 packet = packetFactory.createCommand((byte)6, (byte)8);
                // Sends command (6,8) with the formula's "id" parsed from its text.
                int i4 = Integer.parseInt(makeData.getValue("id").toString());
                packet.writeInt(i4).dispatch();
                return false;
            }
            if ("make".equals(arg0)) {
                if (makeData == null)
                    return false;
                // The formula's "llev" is compared with the selected stone's "adept". With llev 5
                // and adept 3 the message is formatted with "5" and no input opens; otherwise a
                // number input opens with the formula's "num" as its argument.
                int i1 = makeData.getInt("llev");
                int i2 = PlayerScreen.current.getSelectedStone().getInt("adept");
                if (i2 < i1) {
                    String as3[] = new String[1];
                    String s8 = Integer.toString(i1);
                    as3[0] = s8;
                    String s5 = Game.formatText("SKILL_LIVE_MAKE", as3);
                    MainMIDlet.buildFirmDialog(s5);
                    return false;
                }
                int i3 = Integer.parseInt(makeData.getValue("num").toString());
                MainMIDlet.buildInput("innm", i3);
                return false;
            }
            if ("innm".equals(arg0)) {
                if (makeData == null)
                    return false;
                // The typed count must not exceed the formula's "num". When it fits, the counters
                // become 1 of that count, the message shows "1/" plus the count, the input closes
                // through "!back", and reloadMake starts the loading display.
                TextInput textInput = (TextInput)Game.getTopLayer().findByText("inp");
                String s10 = textInput.getName();
                int i4 = Integer.parseInt(s10);
                String s11 = makeData.getValue("num").toString();
                int i5 = Integer.parseInt(s11);
                boolean flag3;
                if (i4 > i5) {
                    MainMIDlet.buildFirmDialog(Game.getString("MAKE_NUMBER"));
                    flag3 = false;
                } else
                {
                    flag3 = true;
                }
                if (!flag3)
                    return false;
                makeData.setValue("mkmn", s10);
                makeData.setInt("mkcu", 1);
                String s12 = (new StringBuffer()).append("1/").append(s10).toString();
                String s13 = buildMakeDescription(s12);
                makeData.setValue("mess", s13);
                Game.run(new Binding("!back"));
                reloadMake();
                return false;
            }
            if ("kzpx".equals(arg0) || "djpx".equals(arg0) || "djdx".equals(arg0) || "pzpx".equals(arg0)) {
                // djpx sets ascending and djdx descending; kzpx and pzpx keep the current order.
                // The chosen action becomes filterMode and the page is requested again at the
                // current offset, but only when a stone is selected and a formula type has been
                // chosen.
                if ("djpx".equals(arg0))
                    sortDescending = false;
                if ("djdx".equals(arg0))
                    sortDescending = true;
                if (obj2 != null && sortKey != null) {
                    filterMode = (String)arg0;
                    sendPage(obj2);
                    return false;
                }
                return false;
            }
            if ("prev".equals(arg0)) {
                if (obj3 == null || makeData == null)
                    return false;
                // Page numbers are 1-based: from page 3 with 16 per page, prev asks for page 2,
                // which pageStart turns into offset 16.
                int j1 = Integer.parseInt(obj3.toString()) - 1;
                pageOffset = pageStart(j1, byte0);
                attributeset8.setInt("pf", j1);
                sendPage(obj2);
                return false;
            }
            if ("next".equals(arg0)) {
                if (obj3 == null || makeData == null)
                    return false;
                // From page 1 with 16 per page, next asks for page 2, again at offset 16.
                int j2 = Integer.parseInt(obj3.toString());
                int k2 = j2 + 1;
                j2 = k2;
                pageOffset = pageStart(j2, byte0);
                attributeset8.setInt("pf", j2);
                sendPage(obj2);
                return false;
            }
            if ("turn".equals(arg0)) {
                MainMIDlet.buildInput("auct", 1);
                return false;
            }
            if ("inau".equals(arg0)) {
                // The page number typed into the "inp" field is taken as given, stored as "pf",
                // and requested.
                TextInput textInput1 = (TextInput)Game.getTopLayer().findByText("inp");
                String s4 = textInput1.getName();
                int k3;
                k3 = Integer.parseInt(s4);
                pageOffset = pageStart(k3, byte0);
                attributeset8.setInt("pf", k3);
                sendPage(obj2);
                return false;
            } else {
                return true;
            }
        }
        if ("risk".equals(s1)) {
            if ("slve".equals(arg0)) {
                // args[0] carries the id placed in the "(slve,id)" action built by accepts case
                // 1547; it is sent as an int with command (2,13).
                packetFactory.createCommand((byte)2, (byte)13).writeInt(Integer.parseInt(args[0].toString())).dispatch();
                return false;
            }
            if ("colt".equals(arg0)) {
                MapScreen.instance.onCollect();
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private boolean setShortcut(int shortcutId) {
        // Refuses when nothing is focused, when the focused item is empty, or when its type is
        // "bdjn". Otherwise it stores "s_" plus the item id under the slot, replacing any earlier
        // entry there, sends all four slots and confirms with the slot number and item name. Slot
        // 7 with item id 42 stores "s_42" under 7. Returns true only when stored.
        Component hudCell = Game.getRoot().getManager().getFocused();

        if (hudCell == null) {
            MainMIDlet.buildFirmDialog(Game.getString("SHORTKEY_SET_1"));
            return false;
        }

        GameItem item = (GameItem)hudCell.getHandler();
        if (item.empty) {
            MainMIDlet.buildFirmDialog(Game.getString("SHORTKEY_SET_1"));
            return false;
        }

        String itemType = item.getString2("type");
        if ("bdjn".equals(itemType)) {
            MainMIDlet.buildFirmDialog(Game.getString("SHORTKEY_SET_2"));
            return false;
        }

        shortcutMap.put(new Integer(shortcutId), (new StringBuffer()).append("s_").append(item.getId()).toString());
        saveShortcuts();

        String key = "" + shortcutId;
        MainMIDlet.buildFirmDialog(Game.formatText("SHORTKEY_SET_3", new String[] {
                key, item.getName()
        }));

        return true;
    }

    public static void saveShortcuts() {
        // Writes the slot count (4), then each slot number with its stored text, or an empty
        // string when a slot has no entry, and ends with a false boolean. With only 7 mapped to
        // "s_42" the body is 4, 1, "", 3, "", 7, "s_42", 9, "", false.
        Command2 packet = packetFactory.createCommand((byte)2, (byte)19);
        int i = shortcutSlots.length;
        packet.writeInt(i);
        for (int j = 0; j < shortcutSlots.length; j++) {
            int key = shortcutSlots[j];
            packet.writeInt(key);
            Object obj = shortcutMap.get(new Integer(key));
            if (obj != null && !"".equals(obj))
                packet.writeString((String)obj);
            else
                packet.writeString("");
        }

        packet.writeBoolean(false).dispatch();
    }

    public final void onRemoved(int arg) {
        // Only 513 is handled, the id reloadMake uses. With "mkmn" 0 nothing happens. With mkcu 1
        // and mkmn 3, mkcu becomes 2, the message shows "2/3", the loading display restarts and
        // (6,9) is sent with the formula id; when mkcu already equals mkmn, only (6,9) is sent.
        // makeData must be set.
        switch (arg) {
        case 513:
            int mkCurrent = Integer.parseInt(makeData.getValue("mkcu").toString());
            int mkMax = Integer.parseInt(makeData.getValue("mkmn").toString());
            if (mkMax != 0) {
                if (mkCurrent < mkMax) {
                    mkCurrent++;
                    makeData.setInt("mkcu", mkCurrent);
                    String rate = (new StringBuffer()).append(mkCurrent).append("/").append(mkMax).toString();
                    String mess = buildMakeDescription(rate);
                    makeData.setValue("mess", mess);
                    reloadMake();
                }
                Command2 cmd = packetFactory.createCommand((byte)6, (byte)9);
                cmd.writeInt(Integer.parseInt(makeData.getValue("id").toString())).dispatch();
            }
            break;
        }
    }

    public final boolean execute(int id) {
        // For 513 the counter grows by 3 and the "load" component's data shows "." followed by the
        // counter. Above 100 the display goes back and true is returned; every other call returns
        // false.
        switch (id) {
        case 513:
            Component box = Game.getTopLayer().findByText("load");
            loadCounter += 3;
            if (box != null)
                box.getHandler().setValue("load",
                        (new StringBuffer()).append(".").append(loadCounter)
                                .toString());
            if (loadCounter > 100) {
                Game.getInstance().back();
                return true;
            }
            break;
        }
        return false;
    }

    public final boolean handles(Command2 packet) {
        // Always false.
        return false;
    }

    public final boolean accepts(final Command2 cmd) {
        // Returns true for each case that handles the command, false for unknown codes and false
        // from case 1543 when its page size is not positive or the root has no data.
        switch (cmd.versionCode()) {
        case 501: {
            // Each nested command gets the incoming stream as its data and is fed back into
            // accepts, so its versionCode picks the case and each one reads on from where the
            // previous one stopped.
            int num = cmd.readInt();
            for (int i = 0; i < num; i++) {
                Command2 packet = packetFactory.createCommand((byte)2, (byte)-9);
                packet.data = cmd.data;
                accepts(packet);
            }

            break;
        }

        case 524:
            PlayerScreen.current.removeLiveSkill();
            break;

        case 502: {
            int pos = cmd.readInt();
            // The skill at the position takes the new record's data, but its old title is put back
            // after the copy.
            GameItem sr = (GameItem)DataModule.createModule(cmd.data.input, "skil", null);
            GameItem item2 = (GameItem)PlayerScreen.current.getSkills().get(pos);
            String name = item2.title;
            item2.copyFrom(sr);
            item2.title = name;
            break;
        }

        case 503: {
            int pos3 = cmd.readInt();
            PlayerScreen.current.removeSkill(pos3);
            // A pending battle skill is cleared when the removed position equals the new list
            // size, that is when the last entry was removed: with 5 skills, removing position 4
            // leaves size 4.
            if (BattleHandler.pendingSkill != null && pos3 == PlayerScreen.current.getSkills().size())
                BattleHandler.pendingSkill = null;
            break;
        }

        case 504: {
            GameItem sr2 = (GameItem)DataModule.createModule(cmd.data.input, "skil", null);
            // After adding the skill, a pending battle skill with the same name takes its fields.
            PlayerScreen.current.addSkill(sr2);
            if (BattleHandler.pendingSkill != null && sr2.getName().equals(BattleHandler.pendingSkill.getName()))
                BattleHandler.pendingSkill.copyFrom(sr2);
            break;
        }

        case 521: {
            byte id = cmd.readByte();
            // The id byte indexes stoneStates and resets that slot to 0.
            PlayerScreen.current.stoneStates[id] = 0;
            break;
        }

        case 1543: {
            DataProvider data = Game.getRoot().getHandler();
            // The formula list is cleared before the header is read, so a reply with no positive
            // page size leaves the list empty.
            data.removeCell("make");
            short total = cmd.readShort();
            short perPage;
            if ((perPage = cmd.readShort()) > 0 && data != null) {
                int page = Integer.parseInt(data.getValue("pf").toString());
                // page count rounded up
                int pageCount = total % perPage == 0 ? total / perPage : total / perPage + 1;
                data.setInt("pf", page);
                data.setInt("pn", pageCount);
                data.setValue("pfpn", (new StringBuffer()).append(page).append("/").append(pageCount).toString());
                data.setInt("mins", perPage);
                short formulaCount = cmd.readShort();
                // Each formula record is followed by a short stored as its "num", which the flst
                // menu uses to offer make and the innm check uses as the maximum count.
                for (int i = 0; i < formulaCount; i++) {
                    DataProvider formula = (GameItem)DataModule.createModule(cmd.data.input, "fmla", null);
                    formula.setInt("num", cmd.readShort());
                    formula.setBoolean("tais", true);
                    data.bindCell("make", formula);
                }
                break;
            }
            return false;
        }

        case 1544:
            // A text message shown through MenuController's accept dialog while it has a current
            // task, otherwise as a plain dialog; 1538 below does the same with a skill's label.
            if (MenuController.INSTANCE.currentTask != null)
                MenuController.showAcceptDialog(cmd.readString());
            else
                MainMIDlet.buildFirmDialog(cmd.readString());
            break;

        case 1540: {
            GameItem selectedSkill1 = (GameItem)DataModule.createModule(cmd.data.input, "skil", null);
            // The skill record fills the stone page slot at stoneIndex.
            PlayerScreen.current.skillGrid[2][PlayerScreen.current.stoneIndex].copyFrom(selectedSkill1);
            // The slot now holds a stone, so its menu offers mes and shift (as after a 1541).
            PlayerScreen.current.stoneStates[PlayerScreen.current.stoneIndex] = 1;
            break;
        }

        case 1545: {
            byte b = cmd.readByte();
            // Only a flag of 1 is followed by the name, adept and admax values for the selected
            // stone.
            if (b == 1) {
                DataModule skill = PlayerScreen.current.getSelectedStone();
                String tableName = cmd.readString();
                skill.setString("lname", tableName);
                int adept = cmd.readInt();
                skill.setInt2("adept", adept);
                int admax = cmd.readInt();
                skill.setInt2("admax", admax);
            }
            break;
        }

        case 1546: {
            // Goes back first, then always reads the position and skill, so the stream is consumed
            // even when there is no party state to update.
            Game.run(new Binding("!back"));
            short pos2 = cmd.readShort();
            GameItem item = (GameItem)DataModule.createModule(cmd.data.input, "skil", null);
            // The skill goes into the party state's slot only when that state exists and is not
            // empty; an unbound state is added to the party, and the last battle skill is cleared.
            if (PlayerScreen.current.party != null && !PlayerScreen.current.party.getState().empty) {
                PlayerScreen.current.party.getState().setSlotItem(pos2, item);
                if (!PlayerScreen.current.party.getState().isBound())
                    PlayerScreen.current.addToParty(PlayerScreen.current.party.getState());
                if (BattleHandler.lastSkill != null)
                    BattleHandler.lastSkill = null;
            }
            break;
        }

        case 1541: {
            // The page count comes first; each page is a title, a short entry count and that many
            // "tale" records, each copied into a fresh DataModule.
            byte pageLength = cmd.readByte();
            // with more than one page an extra page holds the stone skills
            PlayerScreen.current.titles = new String[pageLength <= 1 ? pageLength : pageLength + 1];
            PlayerScreen.current.skillGrid = new DataModule[pageLength <= 1 ? pageLength : pageLength + 1][];

            for (int pageIndex = 0; pageIndex < pageLength; pageIndex++) {
                PlayerScreen.current.titles[pageIndex] = cmd.readString();
                short grid = cmd.readShort();
                PlayerScreen.current.skillGrid[pageIndex] = new DataModule[grid];
                for (int i = 0; i < grid; i++) {
                    DataModule skill = DataModule.createModule(cmd.data.input, "tale", null);
                    PlayerScreen.current.skillGrid[pageIndex][i] = new DataModule();
                    PlayerScreen.current.skillGrid[pageIndex][i].copyFrom(skill);
                }
            }

            byte stoneCount = cmd.readByte();
            // With more than one page, index 2 receives the stone page: four slots, each taking a
            // state byte and, for state 1, a skill record. Slots beyond stoneCount keep state 0
            // and a null entry, and the stone byte is read even when there is a single page.
            if (pageLength > 1) {
                // The current tab is kept when there are several pages; a single page forces tab
                // 0.
                tabIndex = tabIndex != 0 ? tabIndex : 0;
                PlayerScreen.current.titles[2] = "\u77F3\u677f\u6280\u80fd";
                PlayerScreen.current.stoneStates = new byte[4];
                PlayerScreen.current.skillGrid[2] = new DataModule[4];

                for (int i = 0; i < stoneCount; i++) {
                    PlayerScreen.current.stoneStates[i] = cmd.readByte();
                    PlayerScreen.current.skillGrid[2][i] = new GameItem();
                    byte state = PlayerScreen.current.stoneStates[i];

                    if (state == 1) {
                        GameItem stone = (GameItem)DataModule.createModule(cmd.data.input, "skil", null);
                        PlayerScreen.current.skillGrid[2][i].copyFrom(stone);
                    }
                }
            } else {
                tabIndex = 0;
            }

            DataProvider pageData = new DataProvider();
            // Each title is stored as "name" plus its index, e.g. "name0". A single page hides the
            // tab bar and binds the soft key to tsme; otherwise the soft key runs nextp and the
            // left one softleft.
            for (int i = 0; i < PlayerScreen.current.titles.length; i++)
                pageData.setValue((new StringBuffer()).append("name").append(i).toString(), PlayerScreen.current.titles[i]);

            if (1 == PlayerScreen.current.titles.length) {
                pageData.setValue("visi", "false");
                pageData.setValue("soft", "tsme");
                pageData.setValue("sz1", "true");
            } else {
                pageData.setValue("visi", "true");
                pageData.setValue("soft", "nextp");
                pageData.setValue("left", "softleft");
                pageData.setValue("sz1", "false");
            }

            pageData.setValue("skng", "");
            // The document is kept in screen for later tab actions; the first grid gets
            // PlayerScreen.current as its scene, and the cursor is reset to -1,-1 with the grid
            // marked dirty so it redraws.
            screen = MainMIDlet.loadDocument("talt", pageData);
            World w = (World)screen.findByText("tskill0");
            w.setScene((ActionHandler2)PlayerScreen.current);
            PlayerScreen.current.gridDirty = true;
            PlayerScreen.current.cursor[0] = -1;
            PlayerScreen.current.cursor[1] = -1;
            PlayerScreen.current.setMode(tabIndex);
            screen.showDisplay();
            // Box "0" is focused in the "tf" view, i.e. the first tab.
            Box firstItem = (Box)Game.getRoot().findByText("0");
            DocumentView documentView = (DocumentView)screen.findByText("tf");
            documentView.setFocusedBox(firstItem);
            // the grid became shown only now: focus it, so the keys reach PlayerScreen
            screen.getManager().update();

            break;
        }

        case 1539: {
            String str1 = Game.getRoot().getText();
            // The preview is refreshed only while the talt screen shows, but the "rskil" part is
            // refreshed in every case.
            if ("talt".equals(str1)) {
                updatePreview(PlayerScreen.current.getSelectedItem());
            }

            PlayerScreen.current.refreshPart("rskil");
            break;
        }

        case 1534: {
            DataProvider map = Game.getRoot().getHandler();
            // Without root data the command is left unread. Otherwise each id and level pair
            // updates the "num" of the first formula in the "make" list with that id, and ids with
            // no match are skipped.
            if (map == null)
                break;
            RecordList chain = map.getCell("make");
            short chainSize = cmd.readShort();
            for (int i = 0; i < chainSize; i++) {
                int skillId = cmd.readInt();
                short skillLevel = cmd.readShort();
                Event event = chain.iterate((Evaluator)null);
                while (event.hasNext()) {
                    DataProvider dataMap = (DataModule)event.next();
                    int itemId2 = Integer.parseInt(dataMap.getValue("id").toString());
                    if (skillId == itemId2) {
                        dataMap.setInt("num", skillLevel);
                        break;
                    }
                }
            }

            break;
        }

        case 1535: {
            DataModule tale = DataModule.createModule(cmd.data.input, "tale", null);
            // The record replaces the grid entry with the same id; an id not in the grid is
            // ignored.
            DataModule skil = PlayerScreen.current.findGridItem(tale.getId());
            if (skil != null)
                skil.copyFrom(tale);
            break;
        }

        case 1538: {
            GameItem sr1 = (GameItem)DataModule.createModule(cmd.data.input, "skil", null);
            if (MenuController.INSTANCE.currentTask != null)
                MenuController.showAcceptDialog(sr1.getLabel());
            else
                MainMIDlet.buildFirmDialog(sr1.getLabel());
            break;
        }

        case 1547: {
            short num2 = cmd.readShort();
            DataProvider options = new DataProvider();
            for (int i = 0; i < num2; i++) {
                DataProvider dataMap = new DataProvider();
                int id = cmd.readInt();
                String skillName = cmd.readString();
                dataMap.setInt("id", id);
                dataMap.setValue("name", skillName);
                // Each option runs "(slve,id)", e.g. "(slve,12)" for id 12, which the risk screen
                // turns into command (2,13).
                dataMap.setValue("action", (new StringBuffer()).append("(slve,").append(id).append(")").toString());
                options.bindCell("opts", dataMap);
            }

            MainMIDlet.loadResult("optn", options, true);
            break;
        }

        case 1548: {
            short num3 = cmd.readShort();
            // A count of zero or less opens no menu; otherwise each option runs "(fmlst,type)"
            // with the type id read from the stream.
            if (num3 <= 0)
                break;
            DataProvider options = new DataProvider();
            for (int i = 0; i < num3; i++) {
                String id = cmd.readString();
                String name = cmd.readString();
                DataProvider option = new DataProvider();
                option.setValue("name", name);
                option.setValue("type", id);
                option.setValue("action", (new StringBuffer()).append("(fmlst,").append(id).append(")").toString());
                options.bindCell("opts", option);
            }

            MainMIDlet.loadResult("optn", options, true);
            break;
        }

        case 1549: {
            int skillId1 = cmd.readInt();
            byte byte1 = cmd.readByte();
            // A flag of 1 means a name, adept and admax follow for the live skill found by that
            // index.
            if (byte1 == 1) {
                DataModule skill2 = PlayerScreen.current.findLiveSkillByIdx(skillId1);
                String name = cmd.readString();
                skill2.setString("lname", name);

                int adept = cmd.readInt();
                skill2.setInt2("adept", adept);

                int admax = cmd.readInt();
                skill2.setInt2("admax", admax);
            }

            // The gather view gets one loot entry per key and byte value, is enabled only when the
            // first byte is 1, and is refreshed in every case.
            byte spu = cmd.readByte();
            byte attributeCount = cmd.readByte();
            for (int i = 0; i < attributeCount; i++) {
                String key = cmd.readString();
                byte value = cmd.readByte();
                GameMenuHandler.currentGather.addLoot(key, value);
            }

            if (spu == 1)
                GameMenuHandler.currentGather.enable();
            else
                GameMenuHandler.currentGather.disable();

            GameMenuHandler.currentGather.refresh();
            break;
        }

        default:
            return false;
        }

        return true;
    }

    // offset of the first entry on a 1-based page
    private static short pageStart(int pageIndex, int minsPerPage) {
        // Pages at or below 1 give offset 0; page 3 with 16 per page gives 2 × 16 = 32, narrowed
        // to a short.
        int start = pageIndex - 1 > 0 ? pageIndex - 1 : 0;
        if (start == 0)
            return 0;
        return (short)(start * minsPerPage);
    }

    private String buildMakeDescription(String str) {
        // Builds two lines, each ended by <br/>: a fixed label with makeData's "name", then a
        // fixed label with the progress text, such as "2/3"; makeData must be set.
        StringBuffer sb = new StringBuffer();
        sb.append("\u5236\u4f5c\u7269\u54c1:").append(makeData.getValue("name")).append("<br/>");
        sb.append("\u5236\u4f5c\u6570\u91cf:").append(str).append("<br/>");
        return sb.toString();
    }

    public static void setSkillNote(String note) {
        // Writes the note into the root data's "skng" field, which case 1541 starts as empty.
        DataProvider data = Game.getInstance()
                .getRoot().getHandler();
        data.setValue("skng", note);
    }

    public final void updatePreview(DataModule arg0) {
        // Sets the "z1" tip on the root data: only an item whose "wheta" is "xttf" and whose id is
        // 10095, 10096 or 10097 gets the matching tipTexts entry; any other item, and a null item,
        // gets an empty string.
        DataProvider node = Game.getRoot()
                .getHandler();
        if (arg0 == null) {
            node.setValue("z1", "");
            return;
        }

        String require = arg0.getString2("wheta");
        if ("xttf".equals(require)) {
            if (arg0.getId() == 10095)
                node.setValue("z1", tipTexts[0]);
            else if (arg0.getId() == 10096)
                node.setValue("z1", tipTexts[1]);
            else if (arg0.getId() == 10097)
                node.setValue("z1", tipTexts[2]);
            else
                node.setValue("z1", "");
        } else {
            node.setValue("z1", "");
        }
    }

    private void sendPage(GameItem skill) {
        // Sends command (6,7) with the stone id, sortKey, filterMode and pageOffset, so those
        // fields must be set before each page request.
        packetFactory.createCommand((byte)6, (byte)7).writeInt(skill.getId()).writeString(sortKey).writeString(filterMode).writeShort(pageOffset).dispatch();
    }

    public static void setSkillText(String message) {
        // Writes the text into the player screen's "sknt" field, the same one the selt action
        // fills.
        PlayerScreen.current.setValue("sknt", message);
    }

    private static void sendLearn(DataModule arg0) {
        // Sends command (6,3) with the skill id and a short 1; the skill must not be null.
        Command2 packet = packetFactory.createCommand((byte)6, (byte)3);
        packet.writeInt(arg0.getId()).writeShort((short)1).dispatch();
    }

    private static void sendInsert(ItemSlot arg0) {
        // Sends command (6,4): a 0 byte, the slot's "index" widened to an int, the slot's item id,
        // and the player screen's stoneIndex as a byte.
        Command2 packet = packetFactory.createCommand((byte)6, (byte)4);
        byte byte0 = 0;
        packet.writeByte(byte0);
        int i = arg0.getShort("index");
        packet.writeInt(i);
        i = arg0.getItemId();
        packet.writeInt(i);
        byte0 = (byte)PlayerScreen.current.stoneIndex;
        packet.writeByte(byte0).dispatch();
    }

    public static void sendSkillSlot(int arg0, int arg1) {
        // Sends command (6,13) with the two given ints in order.
        Command2 packet = packetFactory.createCommand((byte)6, (byte)13);
        packet.writeInt(arg0).writeInt(arg1).dispatch();
    }

    private void reloadMake() {
        // Restarts the counter at 10, so the "load" text starts as ".10", shows the "mlod" result
        // bound to makeData and schedules this object with id 513 and a 1000 ms argument.
        TaskScheduler scheduler;
        loadCounter = 10;
        makeData.setValue("load", (new StringBuffer()).append(".").append(loadCounter).toString());
        MainMIDlet.loadResult("mlod", makeData, true);
        scheduler = TaskScheduler.main;
        scheduler.schedule(this, 513, 1000L);
    }

    public SkillCommandHandler() {
        loadCounter = 10;
        makeData = null;
        sortKey = null;
        filterMode = null;
        pageOffset = 0;
        // Descending first, so the first flst menu offers djpx.
        sortDescending = true;
        tabIndex = 0;
        tipTexts = (new String[] {
                "\u6B66\u58EB\u804C\u4E1A\u5206\u4E3A\u4E24\u5927\u7C7B\u522B\u2192<span style=\"color:#FFCC00\">\u72C2\u66B4\u7CFB</span>\u548C<span style=\"color:#FFCC00\">\u9632\u5FA1\u7CFB</span>,\u5177\u4F53\u4ECB\u7ECD\u8BF7\u70B9\u4E2D\u952E\u67E5\u770B\u8BE6\u7EC6\u4FE1\u606F",
                "\u6E38\u4FA0\u804C\u4E1A\u5206\u4E3A\u4E24\u5927\u7C7B\u522B\u2192<span style=\"color:#FFCC00\">\u5C04\u51FB\u7CFB</span>\u548C<span style=\"color:#FFCC00\">\u523A\u6740\u7CFB</span>,\u5177\u4F53\u4ECB\u7ECD\u8BF7\u70B9\u4E2D\u952E\u67E5\u770B\u8BE6\u7EC6\u4FE1\u606F",
                "\u796D\u7940\u804C\u4E1A\u5206\u4E3A\u4E24\u5927\u7C7B\u522B\u2192<span style=\"color:#FFCC00\">\u9B54\u6CD5\u7CFB</span>\u548C<span style=\"color:#FFCC00\">\u6CBB\u6108\u7CFB</span>,\u5177\u4F53\u4ECB\u7ECD\u8BF7\u70B9\u4E2D\u952E\u67E5\u770B\u8BE6\u7EC6\u4FE1\u606F"
        });
    }
}
