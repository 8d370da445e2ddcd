/*
 * Routes the game's menu commands and a set of incoming server records for the main in-game
 * screen. handle takes a command name and its arguments. It first checks a few names that work
 * anywhere, then the text of the top layer, then the text of the root document. It builds option
 * menus and documents through MainMIDlet and sends requests through packetFactory. accepts reads
 * records from a Command2 by versionCode: it loads the map scene, syncs players, monsters, NPCs
 * and gather points on MapScreen.instance, and fills lists into the root document's DataProvider.
 * The two sides share the paging fields and the chosen target, so a list document has to be root
 * when its records arrive.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * One shared instance holds the paging and target state that handle writes and accepts reads. Most
 * request helpers are static and write straight through packetFactory. Each helper builds a
 * command from two byte codes, writes typed fields in a fixed order, and dispatches it.
 */
public final class GameMenuHandler implements PacketHandler, FrameListener {

    /**
     * Read once when the class initialises, so it takes whatever MainMIDlet.gameMenu holds at that
     * moment. Every outgoing request in this class is built from this object with createCommand,
     * then the writeX calls, then dispatch. The order of the writeX calls is the order of the
     * fields sent, so reordering them changes the bytes on the wire.
     */
    private static CommandSource packetFactory = MainMIDlet.gameMenu;
    /**
     * Created eagerly, so the static execute, case 767 of accepts and the pfly branch can reach
     * the paging state and riskOptions through it.
     */
    public static final GameMenuHandler instance = new GameMenuHandler();
    /**
     * Cache for the "risk" document, built lazily by getRiskScreen from riskData. clearRiskScreen
     * sets it back to null so the next getRiskScreen call builds a new one.
     */
    private static RootScreen rootScreen;
    /**
     * Replaced with a fresh DataProvider every time case 772 builds the world map, then used as
     * the data of the msenc document.
     */
    public DataProvider mapInfo;
    /**
     * Backs the risk document. saveSetting writes flags such as fees, fans, dive, sbid and qksy
     * into it, so the document sees them whenever it reads this provider.
     */
    private static DataProvider riskData;
    public static Actor currentTarget;
    public static GatherMenu currentGather;
    /**
     * One-based number of the list page on screen. handle moves it for prev, next, jump and cycle;
     * the list records in accepts pull it back when it passes the page count.
     */
    private int currentPage;
    /**
     * Total number of pages of the current list. The list records compute it as the ceiling of
     * total entries divided by pageSize. The openers for achie, rdgl and tpet reset it to 1; the
     * other openers keep the previous list's value until a record arrives.
     */
    private int pageCount;
    /**
     * Entries per page. It is set only from the list records in accepts, so it stays 0 until the
     * first one arrives; while it is 0, every start index computed as (currentPage - 1) * pageSize
     * is 0.
     */
    private int pageSize;
    /**
     * Id of the player picked from a ranking row, a contacts row or the nearby-player menu (rmrl).
     * The shared commands talk, friend, bklst, join, invite, bout, pk, sewar, invfac and look all
     * act on it.
     */
    private int targetId;
    /**
     * Name recorded by temu, rmrl and talk; mrma opens a mail addressed to it.
     */
    private String targetName;
    /**
     * Public, so code outside this class can set it. While it is non-empty, the friend-list menu
     * offers only setm instead of rmsg, talk and desty.
     */
    public String selectedName = "";
    /**
     * Item picked in the fstp quick-use panel. Record 1281 lowers its count in that panel and
     * clears it when the count reaches zero.
     */
    private GameItem selectedItem;
    /**
     * Team member id recorded by temu. The follow-up commands zrdz, ttak, tadd, tmes, tkick and
     * tfaci send it.
     */
    private int teamTargetId;
    /**
     * -1 until the first map load (case 767) reads use_dmap from the mobile.bprp model. After
     * that, a value of 1 turns on board sound.
     */
    public static int mapMode = -1;
    /**
     * Entries of the risk quick menu. buildRiskOptions fills it once; record 496 adds server
     * entries next to the first one; gpuh and gfrm unbind the entry that was used, so each server
     * entry fires once.
     */
    public DataProvider riskOptions = null;
    /**
     * Maps an activity id (Integer) to a String[]. Slot 0 holds the message text, followed by
     * alternating type and value strings. It is filled by record 4126 and read by info, so an
     * activity already in the map is shown without asking the server again.
     */
    private Hashtable activityMessages = new Hashtable();
    /**
     * Animated overlay created the first time a 496 record has entries. senm detaches it from its
     * owner and refreshes it.
     */
    private AnimatedWidget riskWidget;
    /**
     * Each menu table row holds a tag, an icon image name and an action string. The actions use
     * the name(args) form, as in the rmrl(...) action built in onfire, whose comma-separated parts
     * handle reads as args.
     */
    private static Object[][] mainMenuTable;
    private static Object[][] mapMenuTable;
    private static Object[][] petMenuTable;
    private static Object[][] masterMenuTable;
    private static Object[][] rankMenuTable;
    private static Object[][] teamMenuTable;
    private static Object[][] factionMenuTable;
    private static Object[][] friendMenuTable;
    private static Object[][] chatMenuTable;
    private static Object[][] skillMenuTable;
    private static Object[][] roleMenuTable;
    private static Object[][] scoreMenuTable;
    private static Object[][] rechargeMenuTable;
    private static Object[][] mallMenuTable;
    private static Object[][] settingsMenuTable;

    static {
        // Created before any other static state so that saveSetting works even before the risk
        // document exists.
        riskData = new DataProvider();
        mainMenuTable = new Object[][]{
            {"", "手机绑定.png", "gopbd"},
            {"", "解卡死.png", "gohome"},
            {"", "设置.png", "goset(sset)"},
            {"", "快捷键.png", "goks(keys)"},
            {"", "联系GM.png", "gogm(gmml)"},
            {"", "换线.png", "goolin"},
            {"", "登陆信息.png", "gooltm"},
            {"", "退出游戏.png", "rexit"}
        };
        mapMenuTable = new Object[][]{
            {"", "人界地图.png", "gommap(1,rejie)"},
            {"", "魔界地图.png", "gommap(1,mojie)"}
        };
        petMenuTable = new Object[][]{
            {"", "宠物图鉴.png", "book(pet)"},
            {"", "游戏指南.png", "fuye"},
            {"", "游戏活动.png", "goac(acli)"},
            {"", "活动奖励.png", "godo(doin)"}
        };
        masterMenuTable = new Object[][]{
            {"", "徒弟列表.png", "goprent"},
            {"", "离开师门.png", "goleave"}
        };
        rankMenuTable = new Object[][]{
            {"", "等级排行.png", "gorank(grolt)"},
            {"", "财富排行.png", "gorank(monlt)"},
            {"", "pk排行.png", "gorank(pklt)"},
            {"", "帮派排行.png", "gorank(fatlt)"},
            {"", "资历排行.png", "gorank(lonlt)"}
        };
        teamMenuTable = new Object[][]{
            {"", "离开队伍.png", "leave"},
            {"", "队伍列表.png", "goteam(teaml)"}
        };
        factionMenuTable = new Object[][]{
            {"", "帮派列表.png", "gofact(falt)"},
            {"", "进入驻地.png", "gofact(tosta)"},
            {"", "离开帮派.png", "gofact(leve)"},
            {"", "解散帮派.png", "gofact(desty)"}
        };
        friendMenuTable = new Object[][]{
            {"", "好友.png", "gofred(fdls)"},
            {"", "添加好友.png", "fradd"},
            {"", "黑名单.png", "gofred(bkls)"},
            {"", "加黑名单.png", "bradd"}
        };
        chatMenuTable = new Object[][]{
            {"", "聊天.png", "gochat(chat)"},
            {"", "聊天记录.png", "gochat(clog)"},
            {"", "交友.png", "mnext(fries)"},
            {"", "帮派.png", "mnext(facs)"},
            {"", "队伍.png", "mnext(teams)"},
            {"", "排行榜.png", "mnext(tops)"},
            {"", "师徒.png", "mnext(teas)"}
        };
        skillMenuTable = new Object[][]{
            {"", "技能树.png", "goskil(talt)"},
            {"skli", "快捷键设置.png", "goskil(skli)"}
        };
        roleMenuTable = new Object[][]{
            {"", "个人信息.png", "gorole(rlif)"},
            {"reql", "装备.png", "gorequ(reql)"},
            {"rpag", "包裹.png", "goitem(rpag)"},
            {"skill", "技能.png", "mnext(sks)"},
            {"", "任务.png", "gotask(tlst)"},
            {"", "生活技能.png", "goskil(live)"},
            {"", "成就.png", "goach(achie)"},
            {"", "称号.png", "godei(rdgl)"},
            {"", "声望.png", "gorepu(repu)"}
        };
        scoreMenuTable = new Object[][]{
            {"", "积分查询.png", "inte"},
            {"", "充值记录.png", "felog"}
        };
        rechargeMenuTable = new Object[][]{
            {"", "神州行充值.png", "fee(czqd,szxcz)"},
            {"", "盛大充值.png", "fee(czqd,sdkcz)"},
            {"", "骏网充值.png", "fee(czqd,jwkcz)"},
            {"", "征途充值.png", "fee(czqd,ztkcz)"},
            {"", "话费充值.png", "fuye"},
            {"", "银行充值.png", "bank"},
            {"", "充值积分.png", "mnext(scores)"}
        };
        mallMenuTable = new Object[][]{
            {"", "进入商城.png", "gomall"},
            {"", "消费信息.png", "gocm"}
        };
        // Every row of this table has a non-empty tag. Several of its actions are mnext(...) or
        // goplay(...), which handle returns true for at once without acting.
        settingsMenuTable = new Object[][]{
            {"treg", "注册.png", "goreg"},
            {"shop", "商城.png", "mnext(shops)"},
            {"rehg", "充值.png", "mnext(reshs)"},
            {"play", "个人.png", "goplay(rols)"},
            {"pet", "宠物.png", "gopets(plst)"},
            {"gam", "社交.png", "mnext(socis)"},
            {"abou", "宝典.png", "mnext(colls)"},
            {"mmap", "地图.png", "mnext(maps)"},
            {"mfly", "飞行.png", "gomfly"},
            {"sysm", "系统.png", "mnext(syss)"}
        };
    }

    /**
     * Builds the list only while riskOptions is null, so the pomo/poma choice reflects the port
     * value at the first build. Later map loads keep the list, including entries that 496
     * inserted. senm later swaps pomo for poma once port becomes 1. Entries are bound in this
     * order: fstp, chat, pomo or poma, effe, upgr, snrn, shrm.
     */
    private void buildRiskOptions() {
        if (riskOptions == null) {
            // Each entry is built from the "risk" property model by its key, so labels and actions
            // come from that model.
            PropertyModel def = PropertyModel.load("risk");
            riskOptions = new DataProvider();
            riskOptions.bindCell("opts", MainMIDlet.buildItem(def, "fstp"));
            riskOptions.bindCell("opts", MainMIDlet.buildItem(def, "chat"));
            // A port byte of 0 gives the pomo entry and any other value gives poma. senm repeats
            // this check when the menu is reopened.
            if (PlayerScreen.current.getState().getByte("port") == 0) {
                riskOptions.bindCell("opts", MainMIDlet.buildItem(def, "pomo"));
            } else {
                riskOptions.bindCell("opts", MainMIDlet.buildItem(def, "poma"));
            }
            riskOptions.bindCell("opts", MainMIDlet.buildItem(def, "effe"));
            riskOptions.bindCell("opts", MainMIDlet.buildItem(def, "upgr"));
            riskOptions.bindCell("opts", MainMIDlet.buildItem(def, "snrn"));
            riskOptions.bindCell("opts", MainMIDlet.buildItem(def, "shrm"));
        }
    }

    /**
     * Returns false as soon as any entry's "tag" equals the given tag, and true otherwise. An
     * empty or null tag never matches, so it returns true: for "", the entry value would have to
     * be both non-empty and equal to "". riskOptions must already have been built, because the
     * first step reads its opts cell.
     */
    private boolean isOptionAbsent(String tag) {
        RecordList chain = riskOptions.getCell("opts");
        for (Node node = chain.getFirst(); node != null; node = node.getNext()) {
            DataProvider data = (DataProvider) node;
            String value = data.getString("tag");
            if (value != null && !"".equals(value) && value.equals(tag)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty, so the paging fields, targets and cached activity messages keep their values across
     * resets.
     */
    public void reset() {
    }

    /**
     * Nothing to prepare when MainMIDlet registers this handler.
     */
    public void onAdded() {
    }

    /**
     * Opens what an NPC or pet option names. "rhjs" shows the contacts list starting at the given
     * offset; any other name opens the bag picker (psho) filtered by mode, and picking an item
     * fires that name as the action (for example puse with mode 5 offers food to a pet).
     */
    public static void execute(String action, int mode) {
        if ("rhjs".equals(action)) {
            instance.openContactList(mode);
        } else {
            ChatHandler.openPopupWithArg(action, mode);
        }
    }

    /**
     * Loads the contacts document on page 1, shows it and asks for the entries from startIndex;
     * the 4118 reply fills the list.
     */
    private void openContactList(int startIndex) {
        // The document is shown before the request goes out, so the contacts document is already
        // root when case 4118 writes _flst into the root's handler.
        loadContactDocument().showDisplay();
        sendListPage("rhjs", startIndex);
    }

    /**
     * Checks the command in a fixed order: names that work anywhere, then the fstp panel if it is
     * the top layer, then branches chosen by the root document's text. Most branches that act
     * return false, but !risk, fstm, onfire, fee, goset, temu for another member and several
     * others return true, and so does every unmatched name. Branches for one document that do not
     * return fall through to the later checks, so command names shared by several documents are
     * resolved by the order of these blocks.
     */
    public boolean handle(Object cmd, Object[] args) {
        if ("!risk".equals(cmd)) {
            getRiskScreen().showDisplay();
            return true;
        } else if (!"mnext".equals(cmd) && !"goplay".equals(cmd)) {
            // Stops the player sprite and detaches the board's follow target before TutorialGuide
            // sees the command, so the guide starts from a still player.
            if ("fstm".equals(cmd)) {
                PlayerScreen.current.getSprite().stopMoving();
                MapScreen.getBoard().follow(null);
                TutorialGuide.INSTANCE.handle(cmd, args);
                return true;
            } else if ("onfire".equals(cmd)) {
                PlayerScreen.current.getSprite().stopMoving();
                DataProvider root = new DataProvider();
                boolean found = false;
                Enumeration enm = MapScreen.instance.players.elements();
                while (enm.hasMoreElements()) {
                    PlayerScreen player = (PlayerScreen) enm.nextElement();
                    // Nearness is checked per axis, with a difference under 4 tiles on both. For a
                    // current player at tile (10,10), a player at (13,7) is listed and one at
                    // (14,10) is not.
                    if (Math.abs(player.getSprite().tileX - PlayerScreen.current.getSprite().tileX) < 4 && Math.abs(player.getSprite().tileY - PlayerScreen.current.getSprite().tileY) < 4) {
                        DataProvider option = new DataProvider();
                        option.setValue("name", player.getName());
                        // The action packs getLevel, the name and the grade as
                        // rmrl(level,name,grade); the rmrl branch reads them back as args[0..2].
                        // getLevel serves as the player id here and in the team code, where it is
                        // compared with teamTargetId.
                        option.setValue("action", new StringBuffer().append("rmrl(").append(player.getLevel()).append(",").append(player.getName()).append(",").append(player.getValue("grade")).append(")").toString());
                        root.bindCell("opts", option);
                        found = true;
                    }
                }
                if (found) {
                    PlayerScreen.current.getSprite().stopMoving();
                    MainMIDlet.loadResult("optn", root, true);
                } else {
                    MainMIDlet.buildFirmDialog(Game.getString("NO_PLAYER"));
                }
                return true;
            } else if ("fuye".equals(cmd)) {
                Game.showMessage(Game.getString("FUN_YET_OPEN"));
                return true;
            } else if ("gpuh".equals(cmd)) {
                DataProvider tmp = Game.getPanel().getFocused().getHandler();
                DataProvider puda = (DataProvider) tmp.getValue("puda");
                riskOptions.unbindCell("opts", tmp);
                MainMIDlet.loadResult("firm", puda, true);
                return true;
            } else if ("gfrm".equals(cmd)) {
                Object[] realArgs = new Object[args.length - 1];
                System.arraycopy(args, 1, realArgs, 0, realArgs.length);
                DataProvider tmp = Game.getPanel().getFocused().getHandler();
                riskOptions.unbindCell("opts", tmp);
                Game.getInstance().handle(args[0], realArgs);
                return true;
            } else {
                // tagName stays "" when there is no top layer, so the fstp test below fails and
                // the root-document branches run.
                String tagName = "";
                if (Game.getTopLayer() != null) {
                    tagName = Game.getTopLayer().getText();
                }
                // While the fstp quick-use panel is on top, only menu is acted on; every other
                // command returns true untouched.
                if ("fstp".equals(tagName)) {
                    if ("menu".equals(cmd)) {
                        Component dv = Game.getTopLayer().getManager().getFocused();
                        if (dv == null) {
                            return false;
                        }
                        // The row is the focused child of the panel's focused view. Its handler is
                        // cast to GameItem and kept in selectedItem, so record 1281 can lower the
                        // same item's count.
                        selectedItem = (GameItem) dv.getManager().getFocused().getHandler();
                        if (selectedItem != null && !selectedItem.isEmpty()) {
                            // Items with cnusp 0 are used on the player's own id with target type
                            // 0. All other items need a pet and are sent with target type 1 and
                            // the pet's id.
                            if (selectedItem.isAttributeZero("cnusp")) {
                                packetFactory.createCommand((byte) 5, (byte) 1).writeByte((byte) 0).writeShort(Short.parseShort("-1")).writeInt(selectedItem.getId()).writeByte((byte) 0).writeInt(PlayerScreen.current.getLevel()).dispatch();
                            } else {
                                // Items that need a pet are not sent when there is no active pet;
                                // a PET_USE_PROP dialog is shown and false is returned.
                                DataModule pet = PlayerScreen.current.findActivePet();
                                if (pet == null) {
                                    MainMIDlet.buildFirmDialog(Game.getString("PET_USE_PROP"));
                                    return false;
                                }
                                packetFactory.createCommand((byte) 5, (byte) 1).writeByte((byte) 0).writeShort(Short.parseShort("-1")).writeInt(selectedItem.getId()).writeByte((byte) 1).writeInt(pet.getId()).dispatch();
                            }
                            // Returns false whether or not a request was sent, and also for an
                            // empty or missing item.
                            return false;
                        } else {
                            return false;
                        }
                    } else {
                        return true;
                    }
                } else {
                    // From here on, branches are chosen by the root document's text. Commands
                    // placed after the clst and card blocks are never reached while one of those
                    // documents is root, because both blocks return true for any command they do
                    // not handle.
                    String docName = Game.getRoot().getText();
                    // args[1] is the recharge type code, for example szxcz from fee(czqd,szxcz);
                    // args[0] is not read. The title comes from ChannelType.toLabel for that code.
                    if ("fee".equals(cmd)) {
                        String czlx = args[1].toString();
                        DataProvider data = new DataProvider();
                        data.setValue("czlx", czlx);
                        data.setValue("title", ChannelType.instance.toLabel(czlx));
                        // The card-list document is shown before the request is sent, so case 5121
                        // fills clst on the new root.
                        RootScreen doc = MainMIDlet.loadDocument("clst", data);
                        doc.showDisplay();
                        requestCardList(czlx);
                        return true;
                    } else if ("bank".equals(cmd)) {
                        MainMIDlet.buildFirmDialog(Game.getString("RECHARGE_SANK"));
                        return true;
                    } else if ("clst".equals(docName)) {
                        if ("menu".equals(cmd)) {
                            DataProvider card = Game.getRoot().getManager().getFocused().getHandler();
                            DataProvider info = Game.getRoot().getHandler();
                            if (info != null && card != null) {
                                DataProvider data = new DataProvider();
                                data.setValue("txt", Game.formatText("RECHARGE_CARD", new String[]{card.getString("fvue"), card.getString("gold")}));
                                // id and czmz are stored as strings because the card document's
                                // send branch reads them back with Short.parseShort.
                                data.setValue("id", card.getValue("id").toString());
                                data.setValue("czmz", card.getString("fvue"));
                                data.setValue("czlx", info.getValue("czlx"));
                                RootScreen doc = MainMIDlet.loadDocument("card", data);
                                doc.showDisplay();
                                return false;
                            }
                            return false;
                        } else {
                            return true;
                        }
                    } else if ("card".equals(docName)) {
                        // args[0] is the card number and args[1] the password, taken from the card
                        // document's input fields. The request goes out only when both are
                        // non-empty.
                        if ("send".equals(cmd)) {
                            DataProvider info = Game.getRoot().getHandler();
                            if (info == null) {
                                return false;
                            }
                            // isCardInputValid shows its own dialog on failure, so an invalid
                            // input needs no further handling here.
                            boolean valid = isCardInputValid(args[0], args[1]);
                            if (valid) {
                                // The stored id and face value are parsed as short, so a value
                                // above 32767 throws NumberFormatException before anything is
                                // sent.
                                short id = Short.parseShort(info.getValue("id").toString());
                                String czlx = info.getValue("czlx").toString();
                                short method = Short.parseShort(info.getValue("czmz").toString());
                                String stillName = args[0].toString();
                                String password = args[1].toString();
                                sendRecharge(czlx, id, method, stillName, password);
                            }
                            return false;
                        } else {
                            return true;
                        }
                    } else if ("inte".equals(cmd)) {
                        // Only the request is sent here; case 5123 builds the score dialog from
                        // the int it reads.
                        requestRechargeScore();
                        return true;
                    } else if ("felog".equals(cmd)) {
                        // The rlog document is opened first so that case 5124, which replaces rlog
                        // on the root's handler, writes into it.
                        MainMIDlet.loadDocument("rlog", new DataProvider()).showDisplay();
                        requestRechargeLog();
                        return true;
                    } else if ("godo".equals(cmd)) {
                        DataProvider data = new DataProvider();
                        data.setInt("mnum", 16);
                        // Case 3601 sends this same request again, so an award claim reloads the
                        // list.
                        packetFactory.createCommand((byte) 14, (byte) 16).setHandler(this).dispatch();
                        MainMIDlet.loadDocument("doin", data).showDisplay();
                        return true;
                    } else if ("goach".equals(cmd)) {
                        DataProvider data = new DataProvider();
                        currentPage = 1;
                        pageCount = 1;
                        data.setInt("mnum", 16);
                        data.setInt("cpage", currentPage);
                        data.setInt("apage", pageCount);
                        MainMIDlet.loadDocument("achie", data).showDisplay();
                        sendListPage("achie", 0);
                        return true;
                    } else if ("godei".equals(cmd)) {
                        DataProvider data = new DataProvider();
                        currentPage = 1;
                        pageCount = 1;
                        data.setInt("mnum", 16);
                        data.setInt("cpage", currentPage);
                        data.setInt("apage", pageCount);
                        MainMIDlet.loadDocument("rdgl", data).showDisplay();
                        sendListPage("rdgl", 0);
                        return true;
                    } else if ("goks".equals(cmd)) {
                        DataProvider root = new DataProvider();
                        for (int i = 0; i < SkillCommandHandler.shortcutSlots.length; ++i) {
                            DataProvider option = new DataProvider();
                            DataModule attr = null;
                            // The slot's name in shortcutMap only decides whether to look further.
                            // When the name is missing or empty, or the shortcut item is missing
                            // or empty, the row gets the fixed label 无.
                            String pnme = (String) SkillCommandHandler.shortcutMap.get(new Integer(SkillCommandHandler.shortcutSlots[i]));
                            if (pnme != null && !"".equals(pnme)) {
                                attr = BattleHandler.getShortcutItem(SkillCommandHandler.shortcutSlots[i]);
                                if (attr != null && !attr.isEmpty()) {
                                    // A GameItem shows its own name. An ItemSlot shows its inner
                                    // item's name, or 无 when that item is empty. Any other
                                    // DataModule type leaves psna unset.
                                    if (attr instanceof GameItem) {
                                        option.setValue("psna", attr.getName());
                                    } else if (attr instanceof ItemSlot) {
                                        GameItem item2 = (GameItem) ((ItemSlot) attr).getItem();
                                        if (item2.isEmpty()) {
                                            option.setValue("psna", "无");
                                        } else {
                                            option.setValue("psna", item2.getName());
                                        }
                                    }
                                } else {
                                    option.setValue("psna", "无");
                                }
                            } else {
                                option.setValue("psna", "无");
                            }
                            // knam is the slot number turned into a string, for example 3 becomes
                            // "3".
                            option.setValue("knam", new StringBuffer().append("").append(SkillCommandHandler.shortcutSlots[i]).toString());
                            root.bindCell("skrs", option);
                        }
                        MainMIDlet.loadDocument("keys", root).showDisplay();
                        return true;
                    } else if ("goset".equals(cmd)) {
                        DataProvider root = new DataProvider();
                        root.setValue("opna", onOffText(MapScreen.showPanel));
                        root.setValue("opma", onOffText(MapScreen.showMinimap));
                        // stageIndex and levelIndex go through displayModeText: 0, 1 and 2 have
                        // their own labels, and any other value gets the fourth label.
                        root.setValue("opra", displayModeText(MapScreen.stageIndex));
                        root.setValue("opaa", displayModeText(MapScreen.levelIndex));
                        root.setValue("opba", onOffText(Actor.overlayEnabled));
                        root.setValue("_tere", onOffText(MapScreen.showFrame));
                        root.setValue("_lere", onOffText(MapScreen.showGrid));
                        root.setValue("_fare", onOffText(MapScreen.showLabels));
                        root.setValue("_cop", onOffText(ChatPanel.channelsEnabled));
                        root.setValue("_cnop", onOffText(ChatPanel.showCountry));
                        root.setValue("_cfop", onOffText(ChatPanel.showFaction));
                        root.setValue("_cwop", onOffText(ChatPanel.showWorld));
                        root.setValue("_cmop", onOffText(ChatPanel.showMap));
                        root.setValue("_csys", onOffText(ChatPanel.showSystem));
                        MainMIDlet.loadDocument("sset", root).showDisplay();
                        return true;
                    } else if ("gorank".equals(cmd)) {
                        String id = args[0].toString();
                        if ("grolt".equals(id)) {
                            openListPanel("等级排行", "角色名称", "职业", "等级", id);
                            return false;
                        } else if ("monlt".equals(id)) {
                            openListPanel("财富排行", "角色名称", "职业", "资产", id);
                            return false;
                        } else if ("pklt".equals(id)) {
                            openListPanel("PK排行", "角色名称", "职业", "积分", id);
                            return false;
                        } else if ("fatlt".equals(id)) {
                            // The faction ranking has an empty type column, and the llst menu
                            // leaves out the player-only options when its tag is fatlt.
                            openListPanel("帮派排行", "帮派名称", "", "总帮贡", id);
                            return false;
                        } else if ("lonlt".equals(id)) {
                            openListPanel("资历排行", "角色名称", "职业", "游戏时间(时)", id);
                            return false;
                        } else {
                            return true;
                        }
                    } else if ("goteam".equals(cmd)) {
                        if (PlayerScreen.current.roster != null && PlayerScreen.current.roster.actors.size() > 1) {
                            String actTeam = args[0].toString();
                            if ("teaml".equals(actTeam)) {
                                DataProvider data = new DataProvider();
                                for (int i = 0; i < PlayerScreen.current.roster.actors.size(); ++i) {
                                    DataProvider option = new DataProvider();
                                    PlayerScreen player = (PlayerScreen) PlayerScreen.current.roster.actors.elementAt(i);
                                    option.setInt("id", player.getLevel());
                                    // The leader's name gets a fixed prefix so the list marks the
                                    // team leader.
                                    option.setValue("name", new StringBuffer().append(player.isLeader() ? "(队长)" : "").append(player.getName()).toString());
                                    // tply holds the member's PlayerScreen object itself, not a
                                    // copy of its fields.
                                    option.setValue("tply", (Object) player);
                                    option.setValue("action", new StringBuffer().append("temu(").append(player.getLevel()).append(",").append(player.getName()).append(")").toString());
                                    data.bindCell("topt", option);
                                }
                                MainMIDlet.loadResult("teaml", data, true);
                            }
                            return false;
                        } else {
                            Game.showMessage(Game.getString("TEAM_NO_BODY"));
                            return true;
                        }
                    } else if ("goac".equals(cmd)) {
                        String name = args[0].toString();
                        if ("acli".equals(name)) {
                            packetFactory.createCommand((byte) 16, (byte) 29).dispatch();
                            return false;
                        } else {
                            return true;
                        }
                    } else if ("temu".equals(cmd)) {
                        teamTargetId = Integer.parseInt((String) args[0]);
                        targetName = args[1].toString();
                        DataProvider root = new DataProvider();
                        PropertyModel def = PropertyModel.load("teaml");
                        // The member id is compared with the current player's getLevel, the same
                        // value used as the id when the action was built.
                        if (teamTargetId == PlayerScreen.current.getLevel()) {
                            root.bindCell("opts", MainMIDlet.buildItem(def, "tleav"));
                            root.setValue("pid", "teaml");
                            MainMIDlet.loadResult("optn", root, true);
                            return false;
                        } else {
                            root.bindCell("opts", MainMIDlet.buildItem(def, "ttak"));
                            root.bindCell("opts", MainMIDlet.buildItem(def, "tadd"));
                            root.bindCell("opts", MainMIDlet.buildItem(def, "tmes"));
                            // Only a team leader is offered zrdz and tkick, both of which act on
                            // teamTargetId.
                            if (PlayerScreen.current.isLeader()) {
                                root.bindCell("opts", MainMIDlet.buildItem(def, "zrdz"));
                                root.bindCell("opts", MainMIDlet.buildItem(def, "tkick"));
                            }
                            // Mail is offered only when the player's port byte is above 0, the
                            // same test used in rhjs and rmrl.
                            if (PlayerScreen.current.getState().getByte("port") > 0) {
                                root.bindCell("opts", MainMIDlet.buildItem(def, "mrma"));
                            }
                            root.bindCell("opts", MainMIDlet.buildItem(def, "tfaci"));
                            root.setValue("pid", "teaml");
                            MainMIDlet.loadResult("optn", root, true);
                            return true;
                        }
                    } else if ("zrdz".equals(cmd)) {
                        MainMIDlet.refreshScreen();
                        packetFactory.createCommand((byte) 16, (byte) 26).writeInt(teamTargetId).dispatch();
                        return true;
                    } else if ("ttak".equals(cmd)) {
                        String name = "";
                        for (int i = 0; i < PlayerScreen.current.roster.actors.size(); ++i) {
                            Actor player = (PlayerScreen) PlayerScreen.current.roster.actors.elementAt(i);
                            if (teamTargetId == player.getLevel()) {
                                name = player.getName();
                                break;
                            }
                        }
                        ChatHandler.openPrivateChat(name);
                        return true;
                    } else if ("tadd".equals(cmd)) {
                        sendFriendAdd(teamTargetId);
                        return true;
                    } else if ("tmes".equals(cmd)) {
                        requestPlayerInfo(teamTargetId);
                        return true;
                    } else if ("tkick".equals(cmd)) {
                        MainMIDlet.refreshScreen();
                        sendTeamLeave(teamTargetId);
                        return true;
                    } else if ("tleav".equals(cmd)) {
                        MainMIDlet.refreshScreen();
                        sendTeamLeave(PlayerScreen.current.getLevel());
                        return true;
                    } else if ("tfaci".equals(cmd)) {
                        sendFactionInvite(teamTargetId);
                        return true;
                    } else if ("acli".equals(docName)) {
                        if ("info".equals(cmd)) {
                            DataProvider tmp3 = Game.getRoot().getManager().getFocused().getHandler();
                            int actId = tmp3.getInt("actid");
                            // The cache is keyed by an Integer built from the row's actid, the
                            // same key case 4126 stores under.
                            String infos[] = (String[]) activityMessages.get(new Integer(actId));
                            if (infos != null) {
                                DataProvider tmp = new DataProvider();
                                tmp.setValue("mes", infos[0]);
                                tmp.setInt("actid", actId);
                                MainMIDlet.loadDocument("acms", tmp).showDisplay();
                            } else {
                                packetFactory.createCommand((byte) 16, (byte) 30).writeInt(actId).dispatch();
                            }
                            return false;
                        } else {
                            return true;
                        }
                    } else if ("acms".equals(docName)) {
                        if ("comp".equals(cmd)) {
                            int id1 = Game.getRoot().getHandler().getInt("actid");
                            int index = Integer.parseInt(args[0].toString());
                            packetFactory.createCommand((byte) 16, (byte) 31).writeInt(id1).writeInt(index).dispatch();
                            return false;
                        } else if ("menu".equals(cmd)) {
                            int msgId = Game.getRoot().getHandler().getInt("actid");
                            String infos[] = (String[]) activityMessages.get(new Integer(msgId));
                            // For an array of length 5, the count is 2: option names infos[1] and
                            // infos[3], with actions comp(infos[2]) and comp(infos[4]).
                            int count = (infos.length - 1) / 2;
                            if (count == 0) {
                                return false;
                            } else {
                                DataProvider data = new DataProvider();
                                for (int i = 0; i < (infos.length - 1) / 2; ++i) {
                                    String sw = infos[(i << 1) + 1];
                                    String action = infos[(i << 1) + 2];
                                    DataProvider option = new DataProvider();
                                    option.setValue("name", sw);
                                    option.setValue("action", new StringBuffer().append("comp(").append(action).append(")").toString());
                                    data.bindCell("opts", option);
                                }
                                MainMIDlet.loadResult("optn", data, true);
                                return false;
                            }
                        } else {
                            return true;
                        }
                    } else if ("doin".equals(docName)) {
                        if ("awget".equals(cmd)) {
                            DataProvider itm = Game.getRoot().getManager().getFocused().getHandler();
                            // type holds the state byte that case 3600 stored as a string, so
                            // Byte.parseByte gets it back.
                            byte type = Byte.parseByte(itm.getString("type"));
                            switch (type) {
                                case 1: {
                                    DataProvider data = new DataProvider();
                                    data.setInt("awid", itm.getInt("id"));
                                    data.setValue("titl1", "输入您的验证码");
                                    data.setValue("num", "100");
                                    data.setValue("acti", "awget(#tf.text)");
                                    data.setValue("title", "输入验证码");
                                    MainMIDlet.loadDocument("cfac", data).showDisplay();
                                    break;
                                }
                                default: {
                                    packetFactory.createCommand((byte) 14, (byte) 17).writeInt(itm.getInt("id")).writeString("").dispatch();
                                    break;
                                }
                            }
                            return false;
                        } else if ("msg".equals(cmd)) {
                            DataProvider itm = Game.getRoot().getManager().getFocused().getHandler();
                            MainMIDlet.buildFirmDialog(itm.getString("desc"));
                            return false;
                        } else if ("menu".equals(cmd)) {
                            DataProvider data = new DataProvider();
                            data.bindCell("opts", MainMIDlet.buildNamedItem("领取奖励", "awget"));
                            data.bindCell("opts", MainMIDlet.buildNamedItem("活动详情", "msg"));
                            MainMIDlet.loadResult("optn", data, true);
                            return false;
                        } else {
                            return true;
                        }
                    } else if ("sset".equals(docName)) {
                        RootScreen scr = Game.getRoot();
                        DataProvider itm = scr.getHandler();
                        if ("ophm".equals(cmd)) {
                            MapScreen.showPanel = !MapScreen.showPanel;
                            itm.setValue("opna", onOffText(MapScreen.showPanel));
                            // userProps keeps the flag as text from TileMapView.formatBoolean, and
                            // saveProperties is called after every single change.
                            MainMIDlet.userProps.put("uophpmp", TileMapView.formatBoolean(MapScreen.showPanel));
                            MainMIDlet.saveProperties();
                            return false;
                        } else if ("opmm".equals(cmd)) {
                            MapScreen.showMinimap = !MapScreen.showMinimap;
                            itm.setValue("opma", onOffText(MapScreen.showMinimap));
                            MainMIDlet.userProps.put("uopmap", TileMapView.formatBoolean(MapScreen.showMinimap));
                            MainMIDlet.saveProperties();
                            return false;
                        } else if ("oprn".equals(cmd)) {
                            // cycleLayerMode advances stageIndex on MapScreen. The new index is
                            // then both displayed and stored as a decimal string under uopname.
                            MapScreen.instance.cycleLayerMode();
                            itm.setValue("opra", displayModeText(MapScreen.stageIndex));
                            MainMIDlet.userProps.put("uopname", Integer.toString(MapScreen.stageIndex));
                            MainMIDlet.saveProperties();
                            return false;
                        } else if ("opan".equals(cmd)) {
                            MapScreen.instance.cycleDisplayMode();
                            itm.setValue("opaa", displayModeText(MapScreen.levelIndex));
                            MainMIDlet.userProps.put("uopanmt", Integer.toString(MapScreen.levelIndex));
                            MainMIDlet.saveProperties();
                            return false;
                        } else if ("opbe".equals(cmd)) {
                            Actor.overlayEnabled = !Actor.overlayEnabled;
                            itm.setValue("opba", onOffText(Actor.overlayEnabled));
                            MainMIDlet.userProps.put("uopbs", TileMapView.formatBoolean(Actor.overlayEnabled));
                            MainMIDlet.saveProperties();
                            return false;
                        } else if ("tere".equals(cmd)) {
                            // Frame, grid and label flags are not saved locally. Each of the three
                            // toggles sends all three flags in the fixed order frame, grid,
                            // labels.
                            MapScreen.showFrame = !MapScreen.showFrame;
                            itm.setValue("_tere", onOffText(MapScreen.showFrame));
                            // Each flag goes out as byte 1 when on and 0 when off. For example,
                            // frame on, grid off and labels on sends 1, 0, 1.
                            packetFactory.createCommand((byte) 2, (byte) 21).writeByte(MapScreen.showFrame ? (byte) 1 : (byte) 0).writeByte(MapScreen.showGrid ? (byte) 1 : (byte) 0).writeByte(MapScreen.showLabels ? (byte) 1 : (byte) 0).dispatch();
                            return false;
                        } else if ("lere".equals(cmd)) {
                            MapScreen.showGrid = !MapScreen.showGrid;
                            itm.setValue("_lere", onOffText(MapScreen.showGrid));
                            packetFactory.createCommand((byte) 2, (byte) 21).writeByte(MapScreen.showFrame ? (byte) 1 : (byte) 0).writeByte(MapScreen.showGrid ? (byte) 1 : (byte) 0).writeByte(MapScreen.showLabels ? (byte) 1 : (byte) 0).dispatch();
                            return false;
                        } else if ("fare".equals(cmd)) {
                            MapScreen.showLabels = !MapScreen.showLabels;
                            itm.setValue("_fare", onOffText(MapScreen.showLabels));
                            packetFactory.createCommand((byte) 2, (byte) 21).writeByte(MapScreen.showFrame ? (byte) 1 : (byte) 0).writeByte(MapScreen.showGrid ? (byte) 1 : (byte) 0).writeByte(MapScreen.showLabels ? (byte) 1 : (byte) 0).dispatch();
                            return false;
                        } else if ("cop".equals(cmd)) {
                            ChatPanel.channelsEnabled = !ChatPanel.channelsEnabled;
                            itm.setValue("_cop", onOffText(ChatPanel.channelsEnabled));
                            MainMIDlet.userProps.put("uopam", TileMapView.formatBoolean(ChatPanel.channelsEnabled));
                            MainMIDlet.saveProperties();
                            return false;
                        } else if ("cnop".equals(cmd)) {
                            ChatPanel.showCountry = !ChatPanel.showCountry;
                            itm.setValue("_cnop", onOffText(ChatPanel.showCountry));
                            MainMIDlet.userProps.put("uopfm", TileMapView.formatBoolean(ChatPanel.showCountry));
                            MainMIDlet.saveProperties();
                            return false;
                        } else if ("cfop".equals(cmd)) {
                            ChatPanel.showFaction = !ChatPanel.showFaction;
                            itm.setValue("_cfop", onOffText(ChatPanel.showFaction));
                            MainMIDlet.userProps.put("uopfm", TileMapView.formatBoolean(ChatPanel.showFaction));
                            MainMIDlet.saveProperties();
                            return false;
                        } else if ("cwop".equals(cmd)) {
                            ChatPanel.showWorld = !ChatPanel.showWorld;
                            itm.setValue("_cwop", onOffText(ChatPanel.showWorld));
                            MainMIDlet.userProps.put("uopwlm", TileMapView.formatBoolean(ChatPanel.showWorld));
                            MainMIDlet.saveProperties();
                            return false;
                        } else if ("cmop".equals(cmd)) {
                            ChatPanel.showMap = !ChatPanel.showMap;
                            itm.setValue("_cmop", onOffText(ChatPanel.showMap));
                            MainMIDlet.userProps.put("uopmam", TileMapView.formatBoolean(ChatPanel.showMap));
                            MainMIDlet.saveProperties();
                            return false;
                        } else if ("csys".equals(cmd)) {
                            ChatPanel.showSystem = !ChatPanel.showSystem;
                            itm.setValue("_csys", onOffText(ChatPanel.showSystem));
                            MainMIDlet.userProps.put("uosys", TileMapView.formatBoolean(ChatPanel.showSystem));
                            MainMIDlet.saveProperties();
                            return false;
                        } else if ("oset".equals(cmd)) {
                            int type = Integer.parseInt(args[0].toString());
                            ++type;
                            if (type >= 3) {
                                type = 0;
                            }
                            focusBox(String.valueOf(type));
                            return false;
                        } else {
                            return true;
                        }
                    } else if ("keys".equals(docName)) {
                        // Moves focus between boxes "0" and "1". Any value other than "0" sends
                        // focus to "0".
                        if ("tkeys".equals(cmd)) {
                            String setting = args[0].toString();
                            if ("0".equals(setting)) {
                                focusBox("1");
                            } else {
                                focusBox("0");
                            }
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        // The test matches when docName is a suffix of "achie", including "achie"
                        // itself. Commands not handled in this block fall through to the later
                        // blocks, such as the shared paging block.
                        if ("achie".endsWith(docName)) {
                            if ("msg".equals(cmd)) {
                                DataProvider cur = Game.getRoot().getManager().getFocused().getHandler();
                                MainMIDlet.buildFirmDialog(cur.getValue("desc").toString());
                                return false;
                            } else if ("viea".equals(cmd)) {
                                DataProvider data = Game.getRoot().getManager().getFocused().getHandler();
                                packetFactory.createCommand((byte) 17, (byte) 7).writeInt(data.getInt("id")).dispatch();
                                return false;
                            } else if ("gach".equals(cmd)) {
                                DataProvider data = Game.getRoot().getManager().getFocused().getHandler();
                                packetFactory.createCommand((byte) 17, (byte) 2).writeInt(data.getInt("id")).dispatch();
                                return false;
                            } else if ("menu".equals(cmd)) {
                                // ppage appears only after page 1, npage only before the last
                                // page, and jump only when there are more than 3 pages. On page 2
                                // of 5 the menu holds ppage, npage, jump, msg and gach.
                                DataProvider data = new DataProvider();
                                PropertyModel def = PropertyModel.load("achie");
                                if (currentPage > 1) {
                                    data.bindCell("opts", MainMIDlet.buildItem(def, "ppage"));
                                }
                                if (currentPage < pageCount) {
                                    data.bindCell("opts", MainMIDlet.buildItem(def, "npage"));
                                }
                                if (pageCount > 3) {
                                    data.bindCell("opts", MainMIDlet.buildItem(def, "jump"));
                                }
                                data.bindCell("opts", MainMIDlet.buildItem(def, "msg"));
                                data.bindCell("opts", MainMIDlet.buildItem(def, "gach"));
                                MainMIDlet.loadResult("optn", data, true);
                                return false;
                            }
                        }
                        // The title list uses the same paging rules as achie, but its options come
                        // from the rtit model and include use and cancel.
                        if ("rdgl".equals(docName)) {
                            if ("msg".equals(cmd)) {
                                DataProvider cur = Game.getRoot().getManager().getFocused().getHandler();
                                MainMIDlet.buildFirmDialog(cur.getValue("desc").toString());
                                return false;
                            } else if ("usep".equals(cmd)) {
                                DataProvider option = Game.getRoot().getManager().getFocused().getHandler();
                                packetFactory.createCommand((byte) 17, (byte) 5).writeInt(option.getInt("id")).dispatch();
                                return false;
                            } else if ("canl".equals(cmd)) {
                                DataProvider option = Game.getRoot().getManager().getFocused().getHandler();
                                packetFactory.createCommand((byte) 17, (byte) 6).writeInt(option.getInt("id")).dispatch();
                                return false;
                            } else if ("menu".equals(cmd)) {
                                DataProvider data = new DataProvider();
                                PropertyModel def = PropertyModel.load("rtit");
                                if (currentPage > 1) {
                                    data.bindCell("opts", MainMIDlet.buildItem(def, "ppage"));
                                }
                                if (currentPage < pageCount) {
                                    data.bindCell("opts", MainMIDlet.buildItem(def, "npage"));
                                }
                                if (pageCount > 3) {
                                    data.bindCell("opts", MainMIDlet.buildItem(def, "jump"));
                                }
                                data.bindCell("opts", MainMIDlet.buildItem(def, "msg"));
                                data.bindCell("opts", MainMIDlet.buildItem(def, "usep"));
                                data.bindCell("opts", MainMIDlet.buildItem(def, "canl"));
                                MainMIDlet.loadResult("optn", data, true);
                                return false;
                            }
                        }
                        // In the ranking list, menu also records the focused row's id in targetId,
                        // so the talk, friend and bklst options that follow act on that row.
                        if ("llst".equals(docName)) {
                            if ("menu".equals(cmd)) {
                                DataProvider data = new DataProvider();
                                Component view = Game.getRoot().getManager().getFocused();
                                if (view == null) {
                                    return false;
                                }
                                // Nothing is recorded and no menu opens when no row has focus.
                                targetId = view.getHandler().getInt("id");
                                if (currentPage > 1) {
                                    data.bindCell("opts", MainMIDlet.buildNamedItem("上一页", "prev"));
                                }
                                if (currentPage < pageCount) {
                                    data.bindCell("opts", MainMIDlet.buildNamedItem("下一页", "next"));
                                }
                                if (pageCount > 3) {
                                    data.bindCell("opts", MainMIDlet.buildNamedItem("跳转", "turn"));
                                }
                                DataProvider tmp = Game.getRoot().getHandler();
                                // The faction ranking (tag fatlt) lists factions, not players, so
                                // the private chat, friend and blacklist options are left out.
                                if (!"fatlt".equals(tmp.getValue("tag").toString())) {
                                    data.bindCell("opts", MainMIDlet.buildNamedItem("私聊", "talk"));
                                    data.bindCell("opts", MainMIDlet.buildNamedItem("加为好友", "friend"));
                                    data.bindCell("opts", MainMIDlet.buildNamedItem("加为黑名单", "bklst"));
                                }
                                data.setValue("pid", "prank");
                                MainMIDlet.loadResult("optn", data, true);
                                return false;
                            } else if ("prev".equals(cmd)) {
                                DataProvider data = Game.getRoot().getHandler();
                                String tag = data.getValue("tag").toString();
                                // prevPageStart lowers currentPage before computing the start. On
                                // page 3 with a page size of 10 it moves to page 2 and returns 10.
                                int startIndex = prevPageStart();
                                sendPagedQuery(tag, startIndex);
                                return false;
                            } else if ("next".equals(cmd)) {
                                DataProvider data = Game.getRoot().getHandler();
                                String tag = data.getValue("tag").toString();
                                int startIndex = nextPageStart();
                                sendPagedQuery(tag, startIndex);
                                return false;
                            } else if ("turn".equals(cmd)) {
                                MainMIDlet.buildInput("inpu", 3);
                                return false;
                            } else if ("incn".equals(cmd)) {
                                TextInput input = (TextInput) Game.getTopLayer().findByText("inp");
                                String turn = input.getName();
                                int to;
                                // An empty entry shows MAIL_PAGE_NUMBER and keeps the current
                                // page.
                                if ("".equals(turn)) {
                                    MainMIDlet.buildFirmDialog(Game.getString("MAIL_PAGE_NUMBER"));
                                    return false;
                                } else if ((to = Integer.parseInt(turn)) > pageCount) {
                                    MainMIDlet.buildFirmDialog(Game.getString("MAIL_PAGE_NUMBER1"));
                                    return false;
                                } else {
                                    currentPage = Integer.parseInt(turn);
                                    DataProvider data = Game.getRoot().getHandler();
                                    String tag = data.getValue("tag").toString();
                                    int startIndex = (currentPage - 1) * pageSize;
                                    sendPagedQuery(tag, startIndex);
                                    return false;
                                }
                            } else if ("olev".equals(cmd)) {
                                ++currentPage;
                                if (currentPage > pageCount) {
                                    currentPage = 1;
                                }
                                int startIndex = (currentPage - 1) * pageSize;
                                DataProvider data = Game.getRoot().getHandler();
                                String tag = data.getValue("tag").toString();
                                sendPagedQuery(tag, startIndex);
                                return false;
                            }
                        }
                        // In the friend list, delbk takes its id from args[0], which comes from
                        // the delbk(id) action that desty puts on the confirm button.
                        if ("fdls".equals(docName)) {
                            if ("delbk".equals(cmd)) {
                                int teamId = Integer.parseInt((String) args[0]);
                                packetFactory.createCommand((byte) 16, (byte) 9).writeInt(teamId).dispatch();
                                return false;
                            } else if ("rmsg".equals(cmd)) {
                                DataProvider cur = Game.getRoot().getManager().getFocused().getHandler();
                                int teamId = cur.getInt("id");
                                requestPlayerInfo(teamId);
                                return false;
                            } else if ("setm".equals(cmd)) {
                                DataProvider data = Game.getRoot().getManager().getFocused().getHandler();
                                // Game.run executes the !back binding before the name is copied
                                // across.
                                Game.run(new Binding("!back"));
                                TextInput addr = (TextInput) Game.getDesktop().peekHistory().findByText("addr");
                                addr.setName(data.getString("name"));
                                return false;
                            } else if ("desty".equals(cmd)) {
                                DataProvider data = Game.getRoot().getManager().getFocused().getHandler();
                                String buddyName = data.getString("name");
                                int teamId = data.getInt("id");
                                MainMIDlet.buildDialog(Game.formatText("FRIEND_LIST_DELE", new String[]{buddyName}), new String[]{"返回", "确定"}, new String[]{"close", new StringBuffer().append("delbk(").append(teamId).append(")").toString()});
                                return false;
                            } else if ("fdmenu".equals(cmd)) {
                                Component view = Game.getRoot().getManager().getFocused();
                                if (view == null) {
                                    return false;
                                }
                                DataProvider menu = new DataProvider();
                                PropertyModel def = PropertyModel.load("fdls");
                                menu.setValue("pid", "pfdls");
                                if (currentPage > 1) {
                                    menu.bindCell("opts", MainMIDlet.buildItem(def, "ppage"));
                                }
                                if (currentPage < pageCount) {
                                    menu.bindCell("opts", MainMIDlet.buildItem(def, "npage"));
                                }
                                DataProvider data2 = view.getHandler();
                                // Friends whose state equals the noonline text get no rmsg or
                                // talk. Case 4104 stores that text for rows with an empty state
                                // string.
                                if ("".equals(selectedName)) {
                                    if (!data2.getString("state").equals(MainMIDlet.gameProps.getString("noonline"))) {
                                        menu.bindCell("opts", MainMIDlet.buildItem(def, "rmsg"));
                                        menu.bindCell("opts", MainMIDlet.buildItem(def, "talk"));
                                    }
                                    menu.bindCell("opts", MainMIDlet.buildItem(def, "desty"));
                                } else {
                                    menu.bindCell("opts", MainMIDlet.buildItem(def, "setm"));
                                }
                                if (pageCount > 3) {
                                    menu.bindCell("opts", MainMIDlet.buildItem(def, "jump"));
                                }
                                MainMIDlet.loadResult("optn", menu, true);
                                return false;
                            }
                        }
                        // The blacklist works like the friend list but deletes with
                        // createCommand(16, 11) instead of (16, 9), and it never offers talk.
                        if ("bkls".equals(docName)) {
                            if ("delbk".equals(cmd)) {
                                int teamId = Integer.parseInt((String) args[0]);
                                // Case 4107 reloads the blacklist's current page afterwards.
                                packetFactory.createCommand((byte) 16, (byte) 11).writeInt(teamId).dispatch();
                                return false;
                            } else if ("desty".equals(cmd)) {
                                DataProvider cur = Game.getRoot().getManager().getFocused().getHandler();
                                String buddyName = cur.getString("name");
                                int teamId = cur.getInt("id");
                                MainMIDlet.buildDialog(Game.formatText("BLACK_LIST_DELE", new String[]{buddyName}), new String[]{"返回", "确定"}, new String[]{"close", new StringBuffer().append("delbk(").append(teamId).append(")").toString()});
                                return false;
                            } else if ("rmsg".equals(cmd)) {
                                DataProvider cur = Game.getRoot().getManager().getFocused().getHandler();
                                int teamId = cur.getInt("id");
                                requestPlayerInfo(teamId);
                                return false;
                            } else if ("blmenu".equals(cmd)) {
                                Component view = Game.getRoot().getManager().getFocused();
                                if (view == null) {
                                    return false;
                                }
                                DataProvider tmp3 = new DataProvider();
                                PropertyModel def = PropertyModel.load("fdls");
                                tmp3.setValue("pid", "pbkls");
                                if (currentPage > 1) {
                                    tmp3.bindCell("opts", MainMIDlet.buildItem(def, "ppage"));
                                }
                                if (currentPage < pageCount) {
                                    tmp3.bindCell("opts", MainMIDlet.buildItem(def, "npage"));
                                }
                                DataProvider cur = view.getHandler();
                                if (!cur.getString("state").equals(MainMIDlet.gameProps.getString("noonline"))) {
                                    tmp3.bindCell("opts", MainMIDlet.buildItem(def, "rmsg"));
                                }
                                tmp3.bindCell("opts", MainMIDlet.buildItem(def, "desty"));
                                if (pageCount > 3) {
                                    tmp3.bindCell("opts", MainMIDlet.buildItem(def, "jump"));
                                }
                                MainMIDlet.loadResult("optn", tmp3, true);
                                return false;
                            }
                        }
                        // For contact rows, hjsm records the row's id in targetId before building
                        // the menu, so the shared friend option acts on that row.
                        if ("rhjs".equals(docName)) {
                            if ("rmsg".equals(cmd)) {
                                DataProvider cur = Game.getRoot().getManager().getFocused().getHandler();
                                int teamId = cur.getInt("id");
                                requestPlayerInfo(teamId);
                                return false;
                            } else if ("hjsm".equals(cmd)) {
                                Component view = Game.getRoot().getManager().getFocused();
                                if (view == null) {
                                    return false;
                                }
                                DataProvider data2 = view.getHandler();
                                targetId = data2.getInt("id");
                                DataProvider tmp3 = new DataProvider();
                                if (currentPage > 1) {
                                    tmp3.bindCell("opts", MainMIDlet.buildNamedItem("上一页", "ppage"));
                                }
                                if (currentPage < pageCount) {
                                    tmp3.bindCell("opts", MainMIDlet.buildNamedItem("下一页", "npage"));
                                }
                                if (pageCount > 3) {
                                    tmp3.bindCell("opts", MainMIDlet.buildNamedItem("跳转", "jump"));
                                }
                                tmp3.bindCell("opts", MainMIDlet.buildNamedItem("详细信息", "rmsg"));
                                tmp3.bindCell("opts", MainMIDlet.buildNamedItem("私聊", "talk"));
                                tmp3.bindCell("opts", MainMIDlet.buildNamedItem("加为好友", "friend"));
                                // Mail appears only when the port byte is above 0.
                                if (PlayerScreen.current.getState().getByte("port") > 0) {
                                    tmp3.bindCell("opts", MainMIDlet.buildNamedItem("发邮件", "mail"));
                                }
                                MainMIDlet.loadResult("optn", tmp3, true);
                                return false;
                            }
                        }
                        // Paging shared by six list documents, reached only when the document's
                        // own block above did not return. The document name picks the request in
                        // sendListPage.
                        if ("bkls".equals(docName) || "fdls".equals(docName) || "tpet".equals(docName) || "achie".equals(docName) || "rdgl".equals(docName) || "rhjs".equals(docName)) {
                            if ("ppage".equals(cmd)) {
                                sendListPage(docName, prevPageStart());
                                return false;
                            } else if ("npage".equals(cmd)) {
                                sendListPage(docName, nextPageStart());
                                return false;
                            } else if ("incn".equals(cmd)) {
                                TextInput input = (TextInput) Game.getTopLayer().findByText("inp");
                                String turn = input.getName();
                                int to;
                                if ("".equals(turn)) {
                                    MainMIDlet.buildFirmDialog(Game.getString("MAIL_PAGE_NUMBER"));
                                    return false;
                                } else if ((to = Integer.parseInt(turn)) > pageCount) {
                                    MainMIDlet.buildFirmDialog(Game.getString("MAIL_PAGE_NUMBER1"));
                                    return false;
                                } else {
                                    currentPage = Integer.parseInt(turn);
                                    int startIndex = (currentPage - 1) * pageSize;
                                    sendListPage(docName, startIndex);
                                    return false;
                                }
                            } else if ("jump".equals(cmd)) {
                                MainMIDlet.buildInput("inpu", 3);
                                return false;
                            }
                        }
                        // From the friend, contacts and ranking lists, the name comes from the
                        // focused row. Anywhere else it is looked up from targetId among the map's
                        // players.
                        if ("talk".equals(cmd)) {
                            // In the lists named here, targetName is set from the focused row's
                            // name.
                            if (!"fdls".equals(docName) && !"rhjs".equals(docName) && !"llst".equals(docName)) {
                                ChatHandler.openPrivateChat(MapScreen.instance.getPlayer(targetId).getName());
                            } else {
                                targetName = Game.getRoot().getManager().getFocused().getHandler().getString("name");
                                ChatHandler.openPrivateChat(targetName);
                            }
                            return false;
                        } else if ("mail".equals(cmd)) {
                            DataProvider addr = Game.getRoot().getManager().getFocused().getHandler();
                            MailController.INSTANCE.handle("gomail", new String[]{"msed", addr.getString("name")});
                            return false;
                        } else if ("friend".equals(cmd)) {
                            sendFriendAdd(targetId);
                            return false;
                        } else if ("bklst".equals(cmd)) {
                            sendBlackAdd(targetId);
                            return false;
                        } else if ("join".equals(cmd)) {
                            sendTeamApply(targetId);
                            return false;
                        } else if ("invite".equals(cmd)) {
                            sendTeamInvite(targetId);
                            return false;
                        } else if ("master".equals(cmd)) {
                            sendMasterRequest(targetId);
                            return false;
                        } else if ("prent".equals(cmd)) {
                            sendPrenticeRequest(targetId);
                            return false;
                        } else if ("bout".equals(cmd)) {
                            sendBoutRequest(targetId);
                            return false;
                        } else if ("pk".equals(cmd)) {
                            sendPkRequest(targetId);
                            return false;
                        } else if ("sewar".equals(cmd)) {
                            sendSewarRequest(targetId);
                            return false;
                        } else if ("leave".equals(cmd)) {
                            if (PlayerScreen.current.roster != null && PlayerScreen.current.roster.actors.size() > 1) {
                                sendTeamLeave(PlayerScreen.current.getLevel());
                            } else {
                                Game.showMessage(Game.getString("TEAM_NO_BODY"));
                            }
                            return false;
                        } else if ("invfac".equals(cmd)) {
                            sendFactionInvite(targetId);
                            return false;
                        } else {
                            // mrma mails targetName, as set by the last temu, rmrl or list talk.
                            if ("mrma".equals(cmd)) {
                                MailController.INSTANCE.handle("gomail", new String[]{"msed", targetName});
                                return false;
                            } else if ("rmrl".equals(cmd)) {
                                targetId = Integer.parseInt(args[0].toString());
                                targetName = args[1].toString();
                                int targetGrade = Integer.parseInt(args[2].toString());
                                DataProvider root2 = new DataProvider();
                                root2.setValue("pid", "pmrsk");
                                PropertyModel def = PropertyModel.load("mrsk");
                                root2.bindCell("opts", MainMIDlet.buildItem(def, "talk"));
                                root2.bindCell("opts", MainMIDlet.buildItem(def, "friend"));
                                root2.bindCell("opts", MainMIDlet.buildItem(def, "bklst"));
                                root2.bindCell("opts", MainMIDlet.buildItem(def, "look"));
                                // join is offered only when the player has no roster or is alone
                                // in it. invite needs the player to be a leader, and leave needs
                                // at least two members.
                                if (PlayerScreen.current.roster == null || PlayerScreen.current.roster.actors.size() == 1) {
                                    root2.bindCell("opts", MainMIDlet.buildItem(def, "join"));
                                }
                                if (PlayerScreen.current.isLeader()) {
                                    root2.bindCell("opts", MainMIDlet.buildItem(def, "invite"));
                                }
                                if (PlayerScreen.current.roster != null && PlayerScreen.current.roster.actors.size() > 1) {
                                    root2.bindCell("opts", MainMIDlet.buildItem(def, "leave"));
                                }
                                // invfac needs a faof value that is neither empty nor memb.
                                if (!"".equals(PlayerScreen.current.getString("faof")) && !"memb".equals(PlayerScreen.current.getString("faof"))) {
                                    root2.bindCell("opts", MainMIDlet.buildItem(def, "invfac"));
                                }
                                if (PlayerScreen.current.getState().getByte("port") > 0) {
                                    root2.bindCell("opts", MainMIDlet.buildItem(def, "mrma"));
                                }
                                // master is offered when the player is below grade 40 and the
                                // target is at 40 or above; prent is offered the other way round.
                                // For a player at 35 and a target at 52, only master appears; when
                                // both are at 40 or above, neither appears.
                                int ownGrade = PlayerScreen.current.getInt("grade");
                                if (ownGrade < 40 && targetGrade >= 40) {
                                    root2.bindCell("opts", MainMIDlet.buildItem(def, "master"));
                                }
                                if (ownGrade >= 40 && targetGrade < 40) {
                                    root2.bindCell("opts", MainMIDlet.buildItem(def, "prent"));
                                }
                                root2.bindCell("opts", MainMIDlet.buildItem(def, "bout"));
                                root2.bindCell("opts", MainMIDlet.buildItem(def, "pk"));
                                root2.bindCell("opts", MainMIDlet.buildItem(def, "sewar"));
                                MainMIDlet.loadResult("optn", root2, true);
                                return false;
                            } else if ("look".equals(cmd)) {
                                requestPlayerInfo(targetId);
                                return false;
                            } else if ("master".equals(cmd)) {
                                sendMasterRequestFromList(targetId);
                                return false;
                            } else if ("prent".equals(cmd)) {
                                sendPrenticeRequestFromList(targetId);
                                return false;
                            } else {
                                // fradd and bradd open the same cfac input document. It differs
                                // only in its texts and in its acti, fadd(#tf.text) or
                                // badd(#tf.text), which receives the typed name.
                                if ("fradd".equals(cmd)) {
                                    DataProvider data = new DataProvider();
                                    data.setValue("titl1", "输入需添加好友的名字");
                                    data.setValue("num", "5");
                                    data.setValue("acti", "fadd(#tf.text)");
                                    data.setValue("title", "添加好友");
                                    MainMIDlet.loadDocument("cfac", data).showDisplay();
                                    return false;
                                } else if ("bradd".equals(cmd)) {
                                    DataProvider data = new DataProvider();
                                    data.setValue("titl1", "输入需添加黑名单的名字");
                                    data.setValue("num", "5");
                                    data.setValue("acti", "badd(#tf.text)");
                                    data.setValue("title", "添加黑名单");
                                    MainMIDlet.loadDocument("cfac", data).showDisplay();
                                    return false;
                                } else if ("gofred".equals(cmd)) {
                                    String name = args[0].toString();
                                    DataProvider data;
                                    if ("fdls".equals(name)) {
                                        currentPage = 1;
                                        data = new DataProvider();
                                        data.bindCell("_flst", new DataProvider());
                                        data.setInt("mnum", 16);
                                        data.setInt("cpage", currentPage);
                                        data.setInt("apage", pageCount);
                                        MainMIDlet.loadDocument("fdls", data).showDisplay();
                                        sendListPage("fdls", 0);
                                    } else if ("bkls".equals(name)) {
                                        currentPage = 1;
                                        data = new DataProvider();
                                        data.bindCell("_flst", new DataProvider());
                                        data.setInt("mnum", 16);
                                        data.setInt("cpage", currentPage);
                                        data.setInt("apage", pageCount);
                                        MainMIDlet.loadDocument("bkls", data).showDisplay();
                                        sendListPage("bkls", 0);
                                    }
                                }
                                // Commands of the risk screen itself. They are reached only when
                                // the root document's text is risk.
                                if ("risk".equals(docName)) {
                                    if ("upgr".equals(cmd)) {
                                        packetFactory.createCommand((byte) 3, (byte) 9).dispatch();
                                        return false;
                                    } else if ("book".equals(cmd)) {
                                        // Only the pet book is handled. It opens tpet with 15 rows
                                        // and paging reset to 1 of 1, then requests the book from
                                        // the start. Any other book name returns false.
                                        if ("pet".equals(args[0])) {
                                            currentPage = 1;
                                            pageCount = 1;
                                            DataProvider data = new DataProvider();
                                            data.bindCell("tlst", new DataProvider());
                                            data.setInt("cpage", currentPage);
                                            data.setInt("apage", pageCount);
                                            data.setInt("mnum", 15);
                                            MainMIDlet.loadDocument("tpet", data).showDisplay();
                                            requestPetBook(0);
                                            return false;
                                        } else {
                                            return false;
                                        }
                                    } else if ("goleave".equals(cmd)) {
                                        if ("无".equals(PlayerScreen.current.getString("mast"))) {
                                            MainMIDlet.buildFirmDialog(Game.getString("MASTER_NO"));
                                        } else {
                                            MainMIDlet.buildDialog(Game.formatText("DISLODGE_MASTER", new String[]{PlayerScreen.current.getString("mast")}), new String[]{"确定", "返回"}, new String[]{"tmast", "close"});
                                        }
                                        return false;
                                    } else if ("goprent".equals(cmd)) {
                                        int grade = PlayerScreen.current.getInt("grade");
                                        if (grade >= 40) {
                                            openPrenticeList();
                                        } else {
                                            MainMIDlet.buildFirmDialog(Game.getString("MASTER_LEVEL"));
                                        }
                                        return false;
                                    } else if ("tmast".equals(cmd)) {
                                        sendLeaveMaster();
                                        return false;
                                    } else if ("gommap".equals(cmd)) {
                                        byte index = Byte.parseByte((String) args[0]);
                                        if (index == 1) {
                                            String trail = (String) args[1];
                                            // Case 772 later chooses the scene model from a string
                                            // in the record: rejie gives mmap.scns, mojie gives
                                            // mmap2.scns, and anything else gives mmap.scns.
                                            packetFactory.createCommand((byte) 3, (byte) 4).setRevision((byte) 2).writeByte(index).writeString(trail).dispatch();
                                        } else {
                                            packetFactory.createCommand((byte) 3, (byte) 4).setRevision((byte) 2).writeByte((byte) 0).dispatch();
                                        }
                                        return false;
                                    } else if ("gomfly".equals(cmd)) {
                                        MainMIDlet.loadDocument("mfly", new DataProvider()).showDisplay();
                                        requestFlyList();
                                        return false;
                                    } else if ("pomo".equals(cmd)) {
                                        packetFactory.createCommand((byte) 2, (byte) 20).dispatch();
                                        return false;
                                    } else if ("poma".equals(cmd)) {
                                        DataProvider option2 = new DataProvider();
                                        option2.bindCell("opts", MainMIDlet.buildNamedItem("发邮件", "!Csema"));
                                        option2.bindCell("opts", MainMIDlet.buildNamedItem("收邮件", "!Cmali"));
                                        MainMIDlet.loadResult("optn", option2, true);
                                        return false;
                                    } else if ("sema".equals(cmd)) {
                                        MailController.INSTANCE.handle("gomail", new String[]{"msed", ""});
                                        return false;
                                    } else if ("mali".equals(cmd)) {
                                        MailController.INSTANCE.handle("gomail", new String[]{"mlst"});
                                        return false;
                                    } else if ("senm".equals(cmd)) {
                                        PlayerScreen.current.getSprite().stopMoving();
                                        MapScreen.getBoard().follow(null);
                                        Component view = Game.getTopLayer().findByText("riss");
                                        // setModalOwner(null) unbinds the widget from riss before
                                        // refresh, so the flash that 496 started stops when the
                                        // menu is opened.
                                        if (view != null && riskWidget != null) {
                                            riskWidget.setModalOwner((Component) null);
                                            riskWidget.refresh();
                                        }
                                        // Swaps the pomo entry for poma when the port byte is now
                                        // 1, so the menu matches the current state rather than the
                                        // state at the first build.
                                        RecordList chain = riskOptions.getCell("opts");
                                        for (Node par = chain.getFirst(); par != null; par = par.getNext()) {
                                            DataProvider opt = (DataProvider) par;
                                            String id1 = opt.getString("id");
                                            if ("pomo".equals(id1) && PlayerScreen.current.getState().getByte("port") == 1) {
                                                riskOptions.unbindCell("opts", opt);
                                                PropertyModel def = PropertyModel.load("risk");
                                                riskOptions.bindCell("opts", MainMIDlet.buildItem(def, "poma"));
                                            }
                                        }
                                        MainMIDlet.loadResult("optn", riskOptions, true);
                                        return false;
                                    } else if ("fstp".equals(cmd)) {
                                        ItemPack pack = PlayerScreen.current.getState().getMainSlot();
                                        DataProvider data = new DataProvider();
                                        // mnum is the number of slots in the pack, not the number
                                        // of rows that end up listed.
                                        data.setInt("mnum", pack.getItems().size());
                                        for (int i = 0; i < pack.getItems().size(); ++i) {
                                            ItemSlot slot = (ItemSlot) pack.getItems().get(i);
                                            // Lists only the usable props (cnuse not 0). Stacks
                                            // of the same item id from several slots are merged
                                            // into one row.
                                            if (slot != null && !slot.isEmpty() && ((GameItem) slot.getItem()).isTypeOf("prop") && !((GameItem) slot.getItem()).isAttributeZero("cnuse")) {
                                                short num = slot.getShort("num");
                                                GameItem attr = (GameItem) slot.getItem();
                                                // Rows are the GameItem objects themselves. num and
                                                // pnme are written onto each slot's item, so the
                                                // same item object carries the merged count.
                                                RecordList list = data.getCell("items");
                                                boolean add = true;
                                                if (list != null && list.size() > 0) {
                                                    for (Node par = list.getFirst(); par != null; par = par.getNext()) {
                                                        GameItem itm = (GameItem) par;
                                                        // A later slot with the same item id adds to the
                                                        // first row. For example, 3 of item 7 plus 2 of item
                                                        // 7 gives one row with num 5, labelled with the
                                                        // item's name and "  X5".
                                                        if (itm.getId() == attr.getId()) {
                                                            int cur2 = Integer.parseInt(itm.getValue("num").toString());
                                                            itm.setInt("num", cur2 + num);
                                                            String itemName = itm.getName();
                                                            itm.setValue("pnme", new StringBuffer().append(itemName).append("  X").append(cur2 + num).toString());
                                                            add = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                                // A new row keeps the slot label alone for a single
                                                // item and appends "  X" and the count for more than
                                                // one.
                                                if (add) {
                                                    String pnme = slot.getLabel();
                                                    if (num > 1) {
                                                        pnme = new StringBuffer().append(pnme).append("  X").append(num).toString();
                                                    }
                                                    attr.setInt("num", num);
                                                    attr.setValue("pnme", pnme);
                                                    data.bindCell("items", attr);
                                                }
                                            }
                                        }
                                        MainMIDlet.loadResult("fstp", data, true);
                                        return false;
                                    } else if ("chat".equals(cmd)) {
                                        ChatHandler.openChatLog();
                                        ChatHandler.selectTab(String.valueOf(ChatPanel.indexOfChannel("prvte")));
                                        return false;
                                    } else if ("effe".equals(cmd)) {
                                        MainMIDlet.loadDocument("feff", new DataProvider()).showDisplay();
                                        packetFactory.createCommand((byte) 2, (byte) 15).dispatch();
                                        return false;
                                    } else if ("snrn".equals(cmd)) {
                                        MapScreen.instance.cycleLayerMode();
                                        MainMIDlet.userProps.put("uopname", Integer.toString(MapScreen.stageIndex));
                                        MainMIDlet.saveProperties();
                                        return false;
                                    } else if ("shrm".equals(cmd)) {
                                        MapScreen.showPanel = !MapScreen.showPanel;
                                        MapScreen.showMinimap = !MapScreen.showMinimap;
                                        MainMIDlet.userProps.put("uophpmp", TileMapView.formatBoolean(MapScreen.showPanel));
                                        MainMIDlet.userProps.put("uopmap", TileMapView.formatBoolean(MapScreen.showMinimap));
                                        MainMIDlet.saveProperties();
                                        return false;
                                    } else {
                                        return true;
                                    }
                                } else if ("msenc".equals(docName)) {
                                    // The map-info, map-task and map-fly requests all send the id
                                    // of the map selected on MapScreen.mapInstance, and do nothing
                                    // when there is no world map.
                                    if ("mmsg".equals(cmd)) {
                                        if (MapScreen.mapInstance == null) {
                                            return false;
                                        } else {
                                            packetFactory.createCommand((byte) 3, (byte) 5).writeInt(MapScreen.mapInstance.getSelectedMapId()).dispatch();
                                            return false;
                                        }
                                    } else if ("mtsk".equals(cmd)) {
                                        if (MapScreen.mapInstance == null) {
                                            return false;
                                        } else {
                                            packetFactory.createCommand((byte) 8, (byte) 5).writeInt(MapScreen.mapInstance.getSelectedMapId()).dispatch();
                                            return false;
                                        }
                                    } else if ("mfly".equals(cmd)) {
                                        MainMIDlet.refreshScreen();
                                        if (MapScreen.mapInstance == null) {
                                            return false;
                                        } else {
                                            packetFactory.createCommand((byte) 3, (byte) 6).writeInt(MapScreen.mapInstance.getSelectedMapId()).dispatch();
                                            return false;
                                        }
                                    } else if ("mback".equals(cmd)) {
                                        // Releases the world map's images and then re-enters !risk
                                        // through handle, which shows the risk screen again.
                                        MapScreen.mapInstance.releaseImages();
                                        handle("!risk", new String[0]);
                                        return false;
                                    } else {
                                        return true;
                                    }
                                } else if ("mfly".equals(docName)) {
                                    // Fly records with a negative id are empty slots and offer
                                    // save and open. Filled records offer fly, delete and open.
                                    // Every record also gets the rules entry. With no focused
                                    // record, a NO_FLY_RECORD dialog is shown.
                                    if ("flym".equals(cmd)) {
                                        Component view = Game.getRoot().getManager().getFocused();
                                        if (view == null) {
                                            MainMIDlet.buildFirmDialog(Game.getString("NO_FLY_RECORD"));
                                            return false;
                                        }
                                        DataProvider data = view.getHandler();
                                        DataProvider data2 = new DataProvider();
                                        // id is the value case 4609 read for the row; idx is the
                                        // row's position in the list.
                                        if (data.getInt("id") < 0) {
                                            data2.bindCell("opts", MainMIDlet.buildNamedItem("记录坐标", "fsav"));
                                            data2.bindCell("opts", MainMIDlet.buildNamedItem("开启位置", "fopn"));
                                        } else {
                                            data2.bindCell("opts", MainMIDlet.buildNamedItem("飞行", "pfly"));
                                            data2.bindCell("opts", MainMIDlet.buildNamedItem("删除记录", "fdel"));
                                            data2.bindCell("opts", MainMIDlet.buildNamedItem("开启位置", "fopn"));
                                        }
                                        data2.bindCell("opts", MainMIDlet.buildNamedItem("飞行规则 ", "plyr"));
                                        MainMIDlet.loadResult("optn", data2, true);
                                        return false;
                                    } else if ("plyr".equals(cmd)) {
                                        MainMIDlet.buildFirmDialog(Game.getString("FLY_RULE"));
                                        return false;
                                    } else if ("fsav".equals(cmd)) {
                                        DataProvider tmp = Game.getRoot().getManager().getFocused().getHandler();
                                        byte index = Byte.parseByte(tmp.getValue("idx").toString());
                                        sendFlyRecord(index, (byte) 0);
                                        return false;
                                    } else if ("fdel".equals(cmd)) {
                                        DataProvider tmp = Game.getRoot().getManager().getFocused().getHandler();
                                        byte index = Byte.parseByte(tmp.getValue("idx").toString());
                                        sendFlyRecord(index, (byte) 1);
                                        return false;
                                    } else if ("fopn".equals(cmd)) {
                                        sendOpenFlySlot();
                                        return false;
                                    } else if ("pfly".equals(cmd)) {
                                        DataProvider tmp = Game.getRoot().getManager().getFocused().getHandler();
                                        int id1 = Integer.parseInt(tmp.getValue("id").toString());
                                        // mapx and mapy are set by case 4609 only when both
                                        // coordinates are above 0.
                                        short x = Short.parseShort(tmp.getValue("mapx").toString());
                                        short y = Short.parseShort(tmp.getValue("mapy").toString());
                                        sendFly(id1, x, y);
                                        instance.handle("!risk", new String[0]);
                                        return false;
                                    } else {
                                        return true;
                                    }
                                } else if ("feff".equals(docName)) {
                                    // The effect menu offers msg and dele and needs a focused
                                    // effect row.
                                    if ("menu".equals(cmd)) {
                                        DataProvider data2 = Game.getRoot().getManager().getFocused().getHandler();
                                        if (data2 == null) {
                                            return false;
                                        } else {
                                            PropertyModel def = PropertyModel.load("risk");
                                            DataProvider option = new DataProvider();
                                            option.bindCell("opts", MainMIDlet.buildItem(def, "msg"));
                                            option.bindCell("opts", MainMIDlet.buildItem(def, "dele"));
                                            MainMIDlet.loadResult("optn", option, true);
                                            return false;
                                        }
                                    } else if ("msg".equals(cmd)) {
                                        DataProvider data2 = Game.getRoot().getManager().getFocused().getHandler();
                                        if (data2 == null) {
                                            return false;
                                        } else {
                                            MainMIDlet.buildFirmDialog(describeEffect(data2));
                                            return false;
                                        }
                                    } else if ("dele".equals(cmd)) {
                                        DataProvider data2 = Game.getRoot().getManager().getFocused().getHandler();
                                        if (data2 == null) {
                                            return false;
                                        } else {
                                            // Removing an effect sends its id as an int and its
                                            // type as a string, both read back from the row that
                                            // case 500 built.
                                            packetFactory.createCommand((byte) 2, (byte) 16).writeInt(Integer.parseInt(data2.getValue("id").toString())).writeString(data2.getValue("type").toString()).dispatch();
                                            return false;
                                        }
                                    } else if ("turn".equals(cmd)) {
                                        // An argument ending in "1" moves focus to tb2, and any
                                        // other argument moves it to tb1, so the two boxes
                                        // alternate.
                                        String name2 = args[0].toString();
                                        String boxID = name2.endsWith("1") ? "tb2" : "tb1";
                                        ((DocumentView) Game.getRoot().getManager().getFocused()).setFocusedBox((Box) Game.getTopLayer().findByText(boxID));
                                        return false;
                                    } else {
                                        return true;
                                    }
                                } else if ("tpet".equals(docName)) {
                                    // The pet-book row sits two focus levels down. Its menu uses
                                    // entries from the fdls model.
                                    if ("menu".equals(cmd)) {
                                        DataProvider root2 = Game.getRoot().getManager().getFocused().getManager().getFocused().getHandler();
                                        DataProvider menu = new DataProvider();
                                        PropertyModel def = PropertyModel.load("fdls");
                                        byte index = Byte.parseByte(root2.getValue("type").toString());
                                        // rmsg is offered only for type 1 rows, the only rows to
                                        // which case 4865 gives an id and a name.
                                        if (index == 1) {
                                            menu.bindCell("opts", MainMIDlet.buildItem(def, "rmsg"));
                                        }
                                        if (currentPage > 1) {
                                            menu.bindCell("opts", MainMIDlet.buildItem(def, "ppage"));
                                        }
                                        if (currentPage < pageCount) {
                                            menu.bindCell("opts", MainMIDlet.buildItem(def, "npage"));
                                        }
                                        if (pageCount > 3) {
                                            menu.bindCell("opts", MainMIDlet.buildItem(def, "jump"));
                                        }
                                        MainMIDlet.loadResult("optn", menu, true);
                                        return false;
                                    } else if ("rmsg".equals(cmd)) {
                                        DataProvider data2 = Game.getRoot().getManager().getFocused().getHandler();
                                        if (data2 == null) {
                                            return false;
                                        } else {
                                            int id1 = Integer.parseInt(data2.getValue("id").toString());
                                            requestPetInfo(id1);
                                            return false;
                                        }
                                    } else {
                                        return true;
                                    }
                                } else if ("prot".equals(docName)) {
                                    if ("menu".equals(cmd)) {
                                        DataProvider option3 = new DataProvider();
                                        option3.bindCell("opts", MainMIDlet.buildNamedItem("详细信息", "msg"));
                                        option3.bindCell("opts", MainMIDlet.buildNamedItem("私聊", "talk"));
                                        option3.bindCell("opts", MainMIDlet.buildNamedItem("发邮件", "mail"));
                                        option3.bindCell("opts", MainMIDlet.buildNamedItem("加为好友", "friend"));
                                        option3.bindCell("opts", MainMIDlet.buildNamedItem("逐出师门", "disl"));
                                        MainMIDlet.loadResult("optn", option3, true);
                                        return false;
                                    } else if ("msg".equals(cmd)) {
                                        DataProvider data2 = Game.getRoot().getManager().getFocused().getHandler();
                                        int id1 = data2.getInt("id");
                                        requestPlayerInfo(id1);
                                        return false;
                                    } else if ("disl".equals(cmd)) {
                                        DataProvider data2 = Game.getRoot().getManager().getFocused().getHandler();
                                        MainMIDlet.buildDialog(Game.formatText("DISLODGE_PRENTICE", new String[]{data2.getValue("name").toString()}), new String[]{"确定", "返回"}, new String[]{"tdisl", "close"});
                                        return false;
                                    } else if ("tdisl".equals(cmd)) {
                                        DataProvider data = Game.getRoot().getManager().getFocused().getHandler();
                                        int id1 = data.getInt("id");
                                        sendDismissPrentice(id1);
                                        return false;
                                    } else {
                                        return true;
                                    }
                                } else {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Joins the effect's name, description, effall and value, each followed by <br/> for the
     * dialog's markup. A missing value is appended as the text "null", as StringBuffer does with a
     * null Object.
     */
    private static String describeEffect(DataProvider data) {
        StringBuffer buf = new StringBuffer();
        buf.append("效果名称:").append(data.getValue("name")).append("<br/>");
        buf.append("效果作用:").append(data.getValue("effdes")).append("<br/>");
        buf.append(data.getValue("effall")).append("<br/>");
        buf.append(data.getValue("value")).append("<br/>");
        return buf.toString();
    }

    /**
     * Always false.
     */
    public boolean handles(Command2 sk) {
        return false;
    }

    /**
     * Values land in riskData, which the risk document is built from, so they can be saved before
     * or after that document exists.
     */
    public static void saveSetting(String key, String val) {
        riskData.setValue(key, val);
    }

    /**
     * Stores fees as "false" when GameMain's stage is above 0, and as "true" when it is 0 or
     * negative.
     */
    public void updateFeeFlag() {
        if (GameMain.INSTANCE.stage > 0) {
            saveSetting("fees", "false");
            return;
        }
        saveSetting("fees", "true");
    }

    /**
     * Reads each record's fields in the exact order the server writes them. Skipping or reordering
     * a read shifts every later field. Listed codes return true, unknown codes return false, and
     * case 767 returns false when its break runs.
     */
    public boolean accepts(Command2 sk) {
        switch (sk.versionCode()) {
            // Adds server-supplied entries to the risk quick menu and, when there is at least one,
            // makes the quick menu icon flash. riskOptions must already exist, as it does after
            // the first map load, because new entries are placed next to its first entry.
            case 496: {
                short count = sk.readShort();
                // The flash is set up once per record with entries. The widget is created once,
                // and the overlay is shown 10 pixels right of and 12 above the riss component,
                // replacing any overlay already showing.
                if (count > 0) {
                    saveSetting("qksy", "flash2");
                    if (riskWidget == null) {
                        riskWidget = new AnimatedWidget();
                        Animation ani = (Animation) ModelCache.INSTANCE.getModel("aniu.anmt");
                        riskWidget.setTarget(ani);
                        riskWidget.setAttribute("layout-data", "sld(none,-1,-1)");
                    }
                    Component dv = getRiskScreen().findByText("riss");
                    if (dv != null) {
                        riskWidget.setModalOwner(dv);
                        if (Game.getInstance().hasOverlay()) {
                            Game.getInstance().closeOverlay();
                        }
                        Game.getInstance().showOverlay(riskWidget, dv.getX() + 10, dv.getY() - 12);
                    }
                }
                // Each entry starts with a command, a tag n and a label nn. The remaining fields
                // depend on the command.
                for (int j = 0; j < count; ++j) {
                    String cmd = sk.readString();
                    String n = sk.readString();
                    String nn = sk.readString();
                    // gfrm entries carry one more string, which becomes the argument in the action
                    // gfrm(arg); handle's gfrm branch later runs it as a command.
                    if ("gfrm".equals(cmd)) {
                        String preCmd = new StringBuffer().append(cmd).append("(").append(sk.readString()).append(")").toString();
                        // Entries whose tag is already in the menu are read in full but not added,
                        // so the stream stays aligned.
                        if (isOptionAbsent(n)) {
                            DataProvider op = (DataProvider) riskOptions.getCell("opts").getFirst();
                            DataProvider item = MainMIDlet.buildTagItem(nn, n, preCmd);
                            riskOptions.bindCellWithOptions("opts", item, op, false);
                        }
                    } else {
                        // Other entries carry a dialog: title, message, a count of buttons (each a
                        // name and an action), then a length-prefixed data block.
                        boolean absent = isOptionAbsent(n);
                        DataProvider data = new DataProvider();
                        data.setValue("title", sk.readString());
                        data.setValue("mess", sk.readString());
                        short size = sk.readShort();
                        Vector ct = new Vector();
                        for (int k = 0; k < size; ++k) {
                            DataProvider bt = new DataProvider();
                            bt.setValue("name", sk.readString());
                            String act = sk.readString();
                            // Buttons whose action starts with sendpt are collected so that the
                            // data block can be registered for them.
                            if (act.startsWith("sendpt")) {
                                ct.addElement(act);
                            }
                            bt.setValue("action", act);
                            data.bindCell("buttoms", bt);
                        }
                        int dataLength = sk.readInt();
                        try {
                            // The block is read only when its length is positive and that many
                            // bytes are available; otherwise it is left in the stream.
                            if (dataLength > 0 && dataLength <= sk.getInputStream().available()) {
                                byte[] byteData = new byte[dataLength];
                                sk.getInputStream().read(byteData);
                                // Only new entries register the data block in pendingButtons,
                                // under each sendpt action string. Duplicates register nothing.
                                int szl = absent ? ct.size() : 0;
                                for (int index = 0; index < szl; ++index) {
                                    GameMain.INSTANCE.pendingButtons.put(ct.elementAt(index).toString(), byteData);
                                }
                                data.setValue("data", byteData);
                            }
                        } catch (IOException e) {
                            DebugConsole.logError("系统提示", e);
                        }
                        // A new entry fires gpuh, and the gpuh branch opens the dialog stored
                        // under puda.
                        if (absent) {
                            DataProvider item = MainMIDlet.buildTagItem(nn, n, "gpuh").setValue("puda", (Object) data);
                            DataProvider op = (DataProvider) riskOptions.getCell("opts").getFirst();
                            riskOptions.bindCellWithOptions("opts", item, op, false);
                        }
                    }
                }
                return true;
            }
            // Acts only while the root document's text is feff. Otherwise the record is left
            // unread and true is returned.
            case 500: {
                Component dv = Game.getRoot();
                if (dv == null) {
                    return true;
                }
                // Both effect lists are replaced: first reff, then peff. Each row has id, name,
                // value, effall, effdes and type. When both counts are 0, EFFECT_NOT_LIST is
                // shown.
                if ("feff".equals(dv.getText())) {
                    short count = sk.readShort();
                    DataProvider data = Game.getRoot().getHandler();
                    data.removeCell("reff");
                    data.removeCell("peff");
                    for (int p = 0; p < count; ++p) {
                        DataProvider data2 = new DataProvider();
                        data2.setInt("id", sk.readInt());
                        data2.setValue("name", sk.readString());
                        data2.setValue("value", sk.readString());
                        data2.setValue("effall", sk.readString());
                        data2.setValue("effdes", sk.readString());
                        data2.setValue("type", sk.readString());
                        data.bindCell("reff", data2);
                    }
                    short count2 = sk.readShort();
                    for (int j2 = 0; j2 < count2; ++j2) {
                        DataProvider data3 = new DataProvider();
                        data3.setInt("id", sk.readInt());
                        data3.setValue("name", sk.readString());
                        data3.setValue("value", sk.readString());
                        data3.setValue("effall", sk.readString());
                        data3.setValue("effdes", sk.readString());
                        data3.setValue("type", sk.readString());
                        data.bindCell("peff", data3);
                    }
                    if (count <= 0 && count2 <= 0) {
                        Game.showMessage(Game.getString("EFFECT_NOT_LIST"));
                    }
                }
                return true;
            }
            case 751: {
                int x2 = sk.readInt();
                int y2 = sk.readInt();
                PlayerScreen.current.getSprite().setPosition(x2, y2, 0);
                return true;
            }
            // Rebuilds the team layout from ids only. Each team sends an unread int, its member
            // ids, a list of coordinate pairs and an active byte, where 0 means active.
            case 752: {
                byte teamCount = sk.readByte();
                try {
                    Hashtable tm = new Hashtable();
                    Vector ps = new Vector();
                    for (int i2 = 0; i2 < teamCount; ++i2) {
                        ActorList ul = new ActorList();
                        // The int read here is discarded; member actors are placeholders whose new
                        // PetUnit state holds only the id.
                        sk.readInt();
                        byte tSize = sk.readByte();
                        for (int v2 = 0; v2 < tSize; ++v2) {
                            int trId = sk.readInt();
                            ps.addElement(new Integer(trId));
                            Actor nAct = new PlayerScreen();
                            nAct.setState(new PetUnit());
                            nAct.getState().setInt2("id", trId);
                            ul.addActor(nAct);
                        }
                        // pos gives the number of (x, y) short pairs that placeTeam uses to
                        // position the team.
                        byte pos = sk.readByte();
                        int[][] arr = new int[pos][2];
                        for (int oc = 0; oc < pos; ++oc) {
                            arr[oc][0] = sk.readShort();
                            arr[oc][1] = sk.readShort();
                        }
                        byte lm = sk.readByte();
                        boolean active = lm == 0;
                        MapScreen.instance.placeTeam(ul, arr);
                        ul.setActive(active);
                        // Teams are keyed by their first member's level, and ps lists every member
                        // id, so syncPlayers gets both.
                        tm.put(new Integer(ul.getFirstLevel()), ul);
                    }
                    MapScreen.instance.syncPlayers(tm, ps);
                    MapScreen.instance.applyLayerMode();
                    MapScreen.instance.applyDisplayMode();
                } catch (Exception e) {
                    DebugConsole.logError("同步玩家坐标New", e);
                }
                return true;
            }
            // Adds fully described players with their positions. Units whose id equals the current
            // player's getLevel are skipped, so the local player is not duplicated.
            case 754: {
                byte groupCount = sk.readByte();
                try {
                    for (int i2 = 0; i2 < groupCount; ++i2) {
                        byte tSize2 = sk.readByte();
                        for (int r = 0; r < tSize2; ++r) {
                            PetUnit rut1 = new PetUnit(sk.getInputStream(), DataModule.loadDefinition("srle"));
                            short x3 = sk.readShort();
                            short y3 = sk.readShort();
                            Actor t2 = new PlayerScreen(rut1);
                            // The unit's own id is compared with getLevel, the value the map uses
                            // as the player's key.
                            if (rut1.getId() != PlayerScreen.current.getLevel()) {
                                t2.getSprite().setPosition(x3, y3, 0);
                                MapScreen.instance.players.put(new Integer(t2.getLevel()), t2);
                            }
                        }
                    }
                    MapScreen.instance.applyDisplayMode();
                    MapScreen.instance.applyLayerMode();
                } catch (Exception e) {
                    DebugConsole.logError("添加玩家", e);
                }
                return true;
            }
            // Shows the loading screen between two refreshScreen calls, then a lomg dialog with
            // the message from the record.
            case 755: {
                MainMIDlet.refreshScreen();
                showLoading();
                MainMIDlet.refreshScreen();
                DataProvider data = new DataProvider();
                data.setValue("mess", sk.readString());
                MainMIDlet.loadResult("lomg", data, true);
                return true;
            }
            // Removes every listed player id from the map.
            case 756: {
                short count = sk.readShort();
                for (int y4 = 0; y4 < count; ++y4) {
                    int pId = sk.readInt();
                    MapScreen.instance.removePlayer(pId);
                }
                return true;
            }
            case 757: {
                String actn = sk.readString();
                // The scene command is a script for the map, run like the NPC script push 14/-6
                // (MenuController 3578), with the player bound for _player and _att.
                ScriptRunner runner = new ScriptRunner(actn, null);
                // The runner is run with an empty name and an empty argument list.
                runner.setPlayer(PlayerScreen.current);
                runner.execute("", new Vector());
                return true;
            }
            case 758: {
                short count = sk.readShort();
                // A marker that cannot be read is logged, like the other scene records below.
                try {
                // Each marker is a name, a MapScript read from the stream, then x and y shorts.
                // The position is read after the script.
                for (int y = 0; y < count; ++y) {
                    String name = sk.readString();
                    MapScript marker = new MapScript(sk.getInputStream());
                    marker.setPosition(sk.readShort(), sk.readShort(), 0);
                    MapScreen.instance.addScript(name, marker);
                }
                } catch (Exception e) {
                    DebugConsole.logError("地图标记", e);
                }
                return true;
            }
            // Adds one gather point, but only when MapScreen holds no object with that level. Case
            // 761 adds without this check.
            case 759: {
                try {
                    DataModule mskl = new DataModule(sk.getInputStream(), DataModule.loadDefinition("mskl"));
                    GatherMenu mnu = new GatherMenu(mskl);
                    GatherMenu cMnu = MapScreen.instance.getObject(mnu.getLevel());
                    // A gather point already on the map is kept and the new one is dropped.
                    if (cMnu == null) {
                        MapScreen.instance.addObject(mnu);
                    }
                } catch (Exception e) {
                    DebugConsole.logError("构建采集刷新点:", e);
                }
                return true;
            }
            case 760: {
                MapScreen.instance.removeObject(sk.readInt());
                return true;
            }
            // Each gather point has its own try, so a failing one is logged and the loop moves on.
            // The layer mode is reapplied after every addition.
            case 761: {
                short count = sk.readShort();
                for (int i2 = 0; i2 < count; ++i2) {
                    try {
                        DataModule mskl2 = new DataModule(sk.getInputStream(), DataModule.loadDefinition("mskl"));
                        GatherMenu mnu = new GatherMenu(mskl2);
                        MapScreen.instance.addObject(mnu);
                        MapScreen.instance.applyLayerMode();
                    } catch (Exception e) {
                        DebugConsole.logError("构建采集刷新点:", e);
                    }
                }
                return true;
            }
            // Two lists follow each other: monsters built from the mmnt definition and placed as
            // MonsterActor, then spawn templates read with the mnst definition.
            case 762: {
                short m2 = sk.readShort();
                for (int i3 = 0; i3 < m2; ++i3) {
                    try {
                        PetUnit mmnt = new PetUnit(sk.getInputStream(), DataModule.loadDefinition("mmnt"));
                        MonsterActor mnu2 = new MonsterActor(mmnt, false);
                        MapScreen.instance.addPet(mnu2);
                        MapScreen.instance.applyDisplayMode();
                        MapScreen.instance.applyLayerMode();
                    } catch (Exception e) {
                        DebugConsole.logError("构建怪物刷新点：", e);
                    }
                }
                // Templates are stored with addTemplate only; they are not placed on the board
                // here.
                short count = sk.readShort();
                for (int i2 = 0; i2 < count; ++i2) {
                    try {
                        PetUnit mmnt = new PetUnit(sk.getInputStream(), DataModule.loadDefinition("mnst"));
                        MapScreen.instance.addTemplate(mmnt);
                    } catch (Exception e) {
                        DebugConsole.logError("地图怪物刷新点：", e);
                    }
                }
                return true;
            }
            // NPCs are read with the npc definition. Display and layer modes are reapplied after
            // each one.
            case 763: {
                short count = sk.readShort();
                for (int i2 = 0; i2 < count; ++i2) {
                    try {
                        PetUnit npcAtts = new PetUnit(sk.getInputStream(), DataModule.loadDefinition("npc"));
                        Actor npc = new Actor(npcAtts);
                        MapScreen.instance.addNpc(npc);
                        MapScreen.instance.applyDisplayMode();
                        MapScreen.instance.applyLayerMode();
                    } catch (Exception e) {
                        DebugConsole.logError("构建NPC：", e);
                    }
                }
                return true;
            }
            // Full player sync: each team's members are read as srle units with positions and an
            // active byte. prunePlayers then receives every actor read, keyed by level.
            case 764: {
                byte teamCount = sk.readByte();
                Hashtable tab = new Hashtable();
                try {
                    for (int v2 = 0; v2 < teamCount; ++v2) {
                        ActorList ul2 = new ActorList();
                        byte tSize3 = sk.readByte();
                        for (int v3 = 0; v3 < tSize3; ++v3) {
                            PetUnit rut2 = new PetUnit(sk.getInputStream(), DataModule.loadDefinition("srle"));
                            Actor t3 = new PlayerScreen();
                            t3.setState(rut2);
                            // tab collects actors across all teams, so prunePlayers sees the whole
                            // set at once.
                            tab.put(new Integer(t3.getLevel()), t3);
                            ul2.addActor(t3);
                        }
                        byte pos2 = sk.readByte();
                        int[][] arr2 = new int[pos2][2];
                        for (int oc2 = 0; oc2 < pos2; ++oc2) {
                            arr2[oc2][0] = sk.readShort();
                            arr2[oc2][1] = sk.readShort();
                        }
                        MapScreen.instance.placeTeam(ul2, arr2);
                        MapScreen.instance.applyDisplayMode();
                        MapScreen.instance.applyLayerMode();
                        // The active byte comes after the positions, so it is read after placeTeam
                        // has run; 0 marks the team active.
                        byte lm2 = sk.readByte();
                        ul2.setActive(lm2 == 0);
                    }
                    // Not reached if any team fails to read, because the exception jumps to the
                    // log call.
                    MapScreen.instance.prunePlayers(tab);
                } catch (Exception e) {
                    DebugConsole.logError("同步玩家坐标", e);
                }
                return true;
            }
            case 765: {
                // One monster followed by its templates. A failure here is caught and not logged.
                try {
                    PetUnit mmnt = new PetUnit(sk.getInputStream(), DataModule.loadDefinition("mmnt"));
                    MonsterActor mnu2 = new MonsterActor(mmnt, false);
                    MapScreen.instance.addPet(mnu2);
                    short m2 = sk.readShort();
                    for (int i20 = 0; i20 < m2; ++i20) {
                        PetUnit mmnt2 = new PetUnit(sk.getInputStream(), DataModule.loadDefinition("mnst"));
                        MapScreen.instance.addTemplate(mmnt2);
                    }
                } catch (Exception ex) {
                }
                return true;
            }
            case 766: {
                int id2 = sk.readInt();
                // The actor leaves the board and comes back after its respawn time (rftm).
                MapScreen.instance.sleepPet(id2);
                return true;
            }
            // Loads a new map scene: it releases the old scene and caches, sets the risk flags
            // from the player, loads the map from the stream, points the board at the player,
            // builds and shows the risk screen, and may highlight the next step of a route.
            case 767: {
                // The old maps and cached models are released, and the garbage collector is asked
                // to run, before the new map is read.
                PlayerScreen.current.getSprite().reset();
                clearMaps();
                Game.getPanel().reset();
                ModelCache.INSTANCE.clearCache();
                System.gc();
                Thread.yield();
                String fName = PlayerScreen.current.getString("fana");
                String upName = PlayerScreen.current.getString("faof");
                // fans is true whenever fana is non-empty. dive is true only when faof is boss.
                if ("".equals(fName)) {
                    saveSetting("fans", "false");
                } else {
                    saveSetting("fans", "true");
                }
                if ("boss".equals(upName)) {
                    saveSetting("dive", "true");
                } else {
                    saveSetting("dive", "false");
                }
                // A status of 1 (phone bound) stores false and every other state stores true.
                saveSetting("sbid", GameMain.INSTANCE.status == 1 ? "false" : "true");
                // Sets the fees flag from GameMain's stage.
                updateFeeFlag();
                // use_dmap is read only once. Later map loads reuse mapMode.
                if (mapMode == -1) {
                    PropertyModel prop = (PropertyModel) ModelCache.INSTANCE.getModel("mobile.bprp");
                    mapMode = prop.getInt("use_dmap");
                }
                MapScreen.getInstance();
                // ModelCache.loading stays true through loadMap and is cleared only after the
                // loading screen is released.
                ModelCache.loading = true;
                MapScreen.instance.loadMap(sk.getInputStream());
                PlayerScreen.current.getState().setInt2("cmpid", MapScreen.instance.getCurrentMap().getId());
                ((World) getRiskScreen().findByText("wrisk")).setScene(MapScreen.instance);
                if (MapScreen.instance != null) {
                    // The board's viewport covers the full canvas size.
                    MapScreen.getBoard().setViewport(0, 0, ((Canvas) Game.getInstance()).getWidth(), ((Canvas) Game.getInstance()).getHeight());
                    // Board sound is on only when mapMode is 1.
                    MapScreen.getBoard().setSoundEnabled(mapMode == 1);
                    MapScreen.getBoard().setActive(PlayerScreen.current.getSprite());
                    // The player position follows the scene data in the packet, so it has to be
                    // read after MapScreen.loadMap.
                    int x3 = sk.readInt();
                    int y3 = sk.readInt();
                    PlayerScreen.current.getSprite().setPosition(x3, y3, 0);
                    // The board takes in the player sprite at its new position (setTracked) and
                    // keeps the view centred on it (follow).
                    MapScreen.getBoard().setTracked(PlayerScreen.current.getSprite());
                    MapScreen.getBoard().follow(PlayerScreen.current.getSprite());
                    MapScreen.instance.startTimer();
                    if (MainMIDlet.isTestMode()) {
                        MapScreen.getBoard().setListener((Animation) ModelCache.INSTANCE.getModel("point.anmt"));
                    }
                }
                LoadingScreen.instance.release();
                ModelCache.loading = false;
                // Builds the quick menu only on the first map load; later loads keep it.
                instance.buildRiskOptions();
                getRiskScreen().showDisplay();
                // MapScreen.dataset holds a pending route. The first map entry is unbound before
                // the comparison, so it is used up whether or not it names the current map.
                if (MapScreen.dataset != null) {
                    DataProvider map = MapScreen.dataset.getNested("map");
                    if (map == null) {
                        // break leaves the switch, so the method ends with return false and
                        // TutorialGuide.refreshStates is not called.
                        break;
                    }
                    MapScreen.dataset.unbindCell("map", map);
                    String toMap = map.getString("name");
                    // On arriving at the route's next map, the highlight moves to the following
                    // map's name. When the current map was the last, the route's x, y tile is
                    // highlighted and the dataset is cleared. For a route [A, B] arriving at A, A
                    // is removed and B is highlighted.
                    if (toMap.equals(MapScreen.instance.getCurrentMap().getString("name"))) {
                        DataProvider nextMap = MapScreen.dataset.getNested("map");
                        MapScreen.getBoard().setHighlightImage(ModelCache.INSTANCE.getModel("ui_ball.cpng").getImage());
                        if (nextMap != null) {
                            MapScreen.getBoard().highlightByName(nextMap.getString("name"));
                        } else {
                            MapScreen.getBoard().highlightTile(MapScreen.dataset.getInt("x"), MapScreen.dataset.getInt("y"));
                            MapScreen.dataset = null;
                        }
                    }
                }
                TutorialGuide.refreshStates();
                return true;
            }
            case 768: {
                return true;
            }
            // Builds the world map scene and shows it in the msenc document.
            case 772: {
                String stext = sk.readString();
                mapInfo = new DataProvider();
                MapScreen.getMapInstance();
                // rejie picks mmap.scns, mojie picks mmap2.scns, and any other value also picks
                // mmap.scns.
                if ("rejie".equals(stext)) {
                    MapScreen.mapInstance.camera = (GameBoard) ModelCache.INSTANCE.getModel("mmap.scns");
                } else if ("mojie".equals(stext)) {
                    MapScreen.mapInstance.camera = (GameBoard) ModelCache.INSTANCE.getModel("mmap2.scns");
                } else {
                    MapScreen.mapInstance.camera = (GameBoard) ModelCache.INSTANCE.getModel("mmap.scns");
                }
                // The short is the number of maps; loadMapAt then reads one map from the stream
                // for each slot that initMapData created.
                MapScreen.mapInstance.initMapData(sk.readShort());
                // The selected map index is read before the maps but applied only after all of
                // them are loaded.
                int disW = sk.readInt();
                for (int i21 = 0; i21 < MapScreen.mapInstance.getMaps().length; ++i21) {
                    MapScreen.mapInstance.loadMapAt(sk.getInputStream(), i21);
                }
                MapScreen.mapInstance.selectMap(disW);
                // Link points come last, as int x, int y pairs, one for each slot that
                // allocateLinks created.
                MapScreen.mapInstance.allocateLinks(sk.readShort());
                for (int i21 = 0; i21 < MapScreen.mapInstance.getLinks().length; ++i21) {
                    int ox = sk.readInt();
                    int oy = sk.readInt();
                    MapScreen.mapInstance.setLinkPoint(i21, ox, oy);
                }
                // The msenc document's data is the fresh mapInfo, and its wsenc world shows
                // mapInstance.
                RootScreen scr = MainMIDlet.loadDocument("msenc", mapInfo);
                World wd3 = (World) scr.findByText("wsenc");
                wd3.setScene(MapScreen.mapInstance);
                scr.showDisplay();
                return true;
            }
            case 773: {
                String mes = sk.readString();
                MainMIDlet.buildFirmDialog(mes);
                return true;
            }
            case 778: {
                return true;
            }
            // Adds players with positions to the map, without the self-check that case 754 has. A
            // failure is logged and the rest of the record is dropped.
            case 779: {
                try {
                    byte actSize = sk.readByte();
                    for (int ac = 0; ac < actSize; ++ac) {
                        PetUnit rut3 = new PetUnit(sk.getInputStream(), DataModule.loadDefinition("srle"));
                        Actor nAct2 = new PlayerScreen(rut3);
                        short x6 = sk.readShort();
                        short y6 = sk.readShort();
                        nAct2.getSprite().setPosition(x6, y6, 0);
                        MapScreen.instance.players.put(new Integer(nAct2.getLevel()), nAct2);
                    }
                } catch (Exception ex2) {
                    DebugConsole.logError("请求玩家信息", ex2);
                }
                return true;
            }
            // Lowers the count of selectedItem in the open fstp panel by one. Nothing happens if
            // the panel is not open or no item is selected.
            case 1281: {
                String msg = "";
                try {
                    // msg names the current stage so that an exception message shows where it
                    // happened.
                    msg = "快捷";
                    Component downDv = Game.getTopLayer().findByText("fstp");
                    if (downDv == null) {
                        return true;
                    }
                    DataProvider firmData3 = downDv.getHandler();
                    if (selectedItem == null || selectedItem.isEmpty()) {
                        return true;
                    }
                    msg = "选中fstp";
                    RecordList li = firmData3.getCell("items");
                    // usedUp starts true, so an item missing from the panel's list is treated as
                    // used up.
                    boolean usedUp = true;
                    Node node = li.getFirst();
                    while (node != null) {
                        GameItem itm2 = (GameItem) node;
                        if (itm2.getId() != selectedItem.getId()) {
                            node = node.getNext();
                            continue;
                        }
                        // For a count of 3, the row becomes num 2 with a matching label. At a
                        // count of 1 the new count is 0, which marks it used up.
                        int currIt = Integer.parseInt(itm2.getValue("num").toString()) - 1;
                        itm2.setValue("pnme", new StringBuffer().append(itm2.getName()).append(" X").append(currIt).toString());
                        itm2.setInt("num", currIt);
                        usedUp = currIt <= 0;
                        break;
                    }
                    msg = "查找fstpd";
                    // A used-up item is cleared in place, the same object the fstp branch stored,
                    // and its label is emptied.
                    if (usedUp) {
                        selectedItem.clear();
                        selectedItem.setValue("pnme", "");
                    }
                } catch (Exception e2) {
                    Game.showMessage(new StringBuffer().append(msg).append(":").append(e2).toString());
                }
                return true;
            }
            // Replaces _dolis on the root document's data. Each row has id, name, description and
            // a state byte stored as a string.
            case 3600: {
                DataProvider teamDoc = Game.getRoot().getHandler();
                teamDoc.removeCell("_dolis");
                short count = sk.readShort();
                // mnum is at least 16: a count of 5 gives 16, and a count of 20 gives 20.
                teamDoc.setInt("mnum", count < 16 ? 16 : (int) count);
                for (int i3 = 0; i3 < count; ++i3) {
                    DataProvider data4 = new DataProvider();
                    int id3 = sk.readInt();
                    String name2 = sk.readString();
                    String type = sk.readString();
                    byte state = sk.readByte();
                    data4.setInt("id", id3);
                    data4.setValue("name", name2);
                    data4.setValue("desc", type);
                    data4.setValue("type", new StringBuffer().append(state).append("").toString());
                    teamDoc.bindCell("_dolis", data4);
                }
                return true;
            }
            // Sends the same request as godo, so the reward list reloads.
            case 3601: {
                packetFactory.createCommand((byte) 14, (byte) 16).setHandler(this).dispatch();
                return true;
            }
            // Replaces the friend rows of the root document. The record holds the total entry
            // count, the page size, and the number of rows on this page.
            case 4104: {
                DataProvider fddoc = Game.getRoot().getHandler();
                fddoc.removeCell("_flst");
                short count2 = sk.readShort();
                // pageSize comes from the server, and the page maths below divides by it.
                pageSize = sk.readShort();
                short total = sk.readShort();
                for (int i4 = 0; i4 < total; ++i4) {
                    DataProvider data5 = new DataProvider();
                    data5.setInt("id", sk.readInt());
                    data5.setValue("name", sk.readString());
                    data5.setInt("grade", sk.readShort());
                    String stateDes = sk.readString();
                    // An empty state is replaced by the noonline text that the friend menu checks
                    // for.
                    data5.setValue("state", stateDes.equals("") ? MainMIDlet.gameProps.getString("noonline") : stateDes);
                    fddoc.bindCell("_flst", data5);
                }
                // Ceiling division: 33 entries with a page size of 10 give 4 pages, and 30 give 3.
                pageCount = count2 % pageSize == 0 ? count2 / pageSize : count2 / pageSize + 1;
                // Steps back one page when the current page is now beyond the last, for example
                // page 4 becomes page 3 after a deletion leaves 30 entries. Otherwise the page is
                // kept. With no entries, pageCount is 0 and page 1 drops to 0.
                currentPage = pageCount < currentPage ? currentPage - 1 : (currentPage == 1 ? 1 : currentPage);
                fddoc.setInt("mnum", pageSize);
                fddoc.setInt("cpage", currentPage);
                fddoc.setInt("apage", pageCount);
                return true;
            }
            // Discards the int, then reloads the friend list at the current page's start.
            case 4105: {
                sk.readInt();
                int curr = (currentPage - 1) * pageSize;
                sendListPage("fdls", curr);
                return true;
            }
            // Same layout and page maths as case 4104, filling the blacklist rows.
            case 4106: {
                DataProvider fddoc = Game.getRoot().getHandler();
                fddoc.removeCell("_flst");
                short count2 = sk.readShort();
                pageSize = sk.readShort();
                short total = sk.readShort();
                for (int i4 = 0; i4 < total; ++i4) {
                    DataProvider data5 = new DataProvider();
                    data5.setInt("id", sk.readInt());
                    data5.setValue("name", sk.readString());
                    data5.setInt("grade", sk.readShort());
                    String stateDes = sk.readString();
                    data5.setValue("state", stateDes.equals("") ? MainMIDlet.gameProps.getString("noonline") : stateDes);
                    fddoc.bindCell("_flst", data5);
                }
                pageCount = count2 % pageSize == 0 ? count2 / pageSize : count2 / pageSize + 1;
                currentPage = pageCount < currentPage ? currentPage - 1 : (currentPage == 1 ? 1 : currentPage);
                fddoc.setInt("mnum", pageSize);
                fddoc.setInt("cpage", currentPage);
                fddoc.setInt("apage", pageCount);
                return true;
            }
            // Reloads the blacklist at the current page's start.
            case 4107: {
                sk.readInt();
                int curr = (currentPage - 1) * pageSize;
                sendListPage("bkls", curr);
                return true;
            }
            // Ranking rows: id, name, type and an int value, with the same paging maths as the
            // friend list.
            case 4108: {
                DataProvider relationData = Game.getRoot().getHandler();
                relationData.removeCell("rlst");
                short count2 = sk.readShort();
                pageSize = sk.readShort();
                short total = sk.readShort();
                for (int i5 = 0; i5 < total; ++i5) {
                    DataProvider data6 = new DataProvider();
                    data6.setInt("id", sk.readInt());
                    data6.setValue("name", sk.readString());
                    data6.setValue("type", sk.readString());
                    data6.setInt("value", sk.readInt());
                    relationData.bindCell("rlst", data6);
                }
                pageCount = count2 % pageSize == 0 ? count2 / pageSize : count2 / pageSize + 1;
                currentPage = pageCount < currentPage ? currentPage - 1 : (currentPage == 1 ? 1 : currentPage);
                relationData.setInt("mnum", pageSize);
                relationData.setInt("cpage", currentPage);
                relationData.setInt("apage", pageCount);
                return true;
            }
            // Asks for the prentice list again after a dismissal.
            case 4114: {
                requestPrenticeList();
                return true;
            }
            // Prentice rows use a byte count and no paging fields.
            case 4115: {
                DataProvider tmp = Game.getRoot().getHandler();
                tmp.removeCell("prlt");
                byte total = sk.readByte();
                for (int i6 = 0; i6 < total; ++i6) {
                    DataProvider data7 = new DataProvider();
                    data7.setInt("id", sk.readInt());
                    data7.setValue("name", sk.readString());
                    data7.setValue("type", sk.readString());
                    data7.setInt("value", sk.readInt());
                    tmp.bindCell("prlt", data7);
                }
                return true;
            }
            // Contact rows: id, name, grade and a work code. The work code is shown as the name
            // attribute that ChannelType returns for it.
            case 4118: {
                DataProvider teamDoc = Game.getRoot().getHandler();
                teamDoc.removeCell("_flst");
                short count2 = sk.readShort();
                pageSize = sk.readShort();
                short count3 = sk.readShort();
                for (int i7 = 0; i7 < count3; ++i7) {
                    DataProvider data8 = new DataProvider();
                    data8.setInt("id", sk.readInt());
                    data8.setValue("name", sk.readString());
                    data8.setInt("grade", sk.readShort());
                    String working = sk.readString();
                    // work holds the looked-up display name, not the raw code.
                    data8.setValue("work", ChannelType.instance.getAttr(working, "name"));
                    teamDoc.bindCell("_flst", data8);
                }
                pageCount = count2 % pageSize == 0 ? count2 / pageSize : count2 / pageSize + 1;
                currentPage = pageCount < currentPage ? currentPage - 1 : (currentPage == 1 ? 1 : currentPage);
                teamDoc.setInt("mnum", pageSize);
                teamDoc.setInt("cpage", currentPage);
                teamDoc.setInt("apage", pageCount);
                return true;
            }
            // Builds the activity list document with a fixed 15-row layout.
            case 4125: {
                short count2 = sk.readShort();
                DataProvider tlst = new DataProvider();
                tlst.setInt("mnum", 15);
                for (int k2 = 0; k2 < count2; ++k2) {
                    int actId = sk.readInt();
                    String tit = sk.readString();
                    String desc = sk.readString();
                    DataProvider tto = new DataProvider();
                    tto.setInt("actid", actId);
                    tto.setValue("tit", tit);
                    tto.setValue("name", desc);
                    tlst.bindCell("tlst", tto);
                }
                RootScreen root = MainMIDlet.loadDocument("acli", tlst);
                root.showDisplay();
                return true;
            }
            // Caches the activity's message and its (type, value) pairs, then shows acms.
            case 4126: {
                int actId = sk.readInt();
                String acti = sk.readString();
                short count4 = sk.readShort();
                // Each pair takes two slots, with the value turned into a string.
                String[] sw2 = new String[count4 << 1];
                for (int i22 = 0; i22 < count4; ++i22) {
                    String type2 = sk.readString();
                    int val = sk.readInt();
                    sw2[i22 << 1] = type2;
                    sw2[(i22 << 1) + 1] = new StringBuffer().append(val).append("").toString();
                }
                // The message is prepended: a count of 2 gives a pair array of length 4 and a
                // cached array of length 5.
                String infos2[] = new String[(count4 << 1) + 1];
                infos2[0] = acti;
                System.arraycopy(sw2, 0, infos2, 1, sw2.length);
                activityMessages.put(new Integer(actId), infos2);
                DataProvider ddd = new DataProvider();
                ddd.setValue("mes", acti);
                ddd.setInt("actid", actId);
                RootScreen doc2 = MainMIDlet.loadDocument("acms", ddd);
                doc2.showDisplay();
                return true;
            }
            // Achievement list. The page maths runs before the rows are read. A failure is logged
            // and leaves the rows read so far.
            case 4353: {
                try {
                    DataProvider ma = Game.getRoot().getHandler();
                    int ro = sk.readInt();
                    pageSize = sk.readShort();
                    short count = sk.readShort();
                    ma.removeCell("_achl");
                    // ro is the total achievement count; pageCount is its ceiling over pageSize.
                    pageCount = ro % pageSize == 0 ? ro / pageSize : ro / pageSize + 1;
                    currentPage = pageCount < currentPage ? currentPage - 1 : (currentPage == 1 ? 1 : currentPage);
                    ma.setInt("mnum", pageSize);
                    ma.setInt("cpage", currentPage);
                    ma.setInt("apage", pageCount);
                    for (int i8 = 0; i8 < count; ++i8) {
                        DataModule mast = new DataModule(sk.getInputStream(), DataModule.loadDefinition("ache"));
                        short ori = mast.getShort("finh");
                        byte canRe = mast.getByte("bree");
                        StringBuffer sbf = new StringBuffer();
                        // acst is the completion percentage plus a fixed suffix when bree is above
                        // 0. For finh 75 with bree 1, it is 75% followed by that suffix.
                        sbf.append(ori).append("%").append(canRe > 0 ? "(可领取)" : "");
                        mast.setValue("acst", sbf.toString());
                        ma.bindCell("_achl", mast);
                    }
                } catch (Exception e4) {
                    DebugConsole.logError("取成就列表", e4);
                }
                return true;
            }
            case 4354: {
                int curr = (currentPage - 1) * pageSize;
                sendListPage("achie", curr);
                return true;
            }
            // Title list. Rows are read before the page maths, unlike case 4353.
            case 4356: {
                try {
                    DataProvider ma = Game.getRoot().getHandler();
                    ma.removeCell("_rtls");
                    int ro = sk.readInt();
                    pageSize = sk.readShort();
                    short count = sk.readShort();
                    for (int i8 = 0; i8 < count; ++i8) {
                        DataModule mast2 = new DataModule(sk.getInputStream(), DataModule.loadDefinition("rtit"));
                        byte canRe = mast2.getByte("cnuse");
                        StringBuffer sbf = new StringBuffer();
                        // A title with cnuse above 0 gets a fixed marker appended to its name.
                        sbf.append(mast2.getString2("name")).append(canRe > 0 ? "(使用中)" : "");
                        mast2.setValue("name", sbf.toString());
                        ma.bindCell("_rtls", mast2);
                    }
                    pageCount = ro % pageSize == 0 ? ro / pageSize : ro / pageSize + 1;
                    currentPage = pageCount < currentPage ? currentPage - 1 : (currentPage == 1 ? 1 : currentPage);
                    ma.setInt("mnum", pageSize);
                    ma.setInt("cpage", currentPage);
                    ma.setInt("apage", pageCount);
                } catch (Exception e4) {
                    DebugConsole.logError("取称号列表", e4);
                }
                return true;
            }
            // Both codes reload the title page at its current start.
            case 4357:
            case 4358: {
                int curr = (currentPage - 1) * pageSize;
                sendListPage("rdgl", curr);
                return true;
            }
            // Builds the award dialog: an optional title line, then one line for each item with
            // its icon image (when it has one), its name, and the slot's count after "x".
            case 4359: {
                String pro = sk.readString();
                short pros = sk.readShort();
                StringBuffer sbf = new StringBuffer();
                // The title line is left out when the title string is empty.
                if (!"".equals(pro)) {
                    sbf.append("奖励称号:").append(pro).append("<br/>");
                }
                for (int x8 = 0; x8 < pros; ++x8) {
                    // Each reward is read as an itmz module. The count comes from the slot, and
                    // the name and icon come from its item.
                    ItemSlot slot = (ItemSlot) DataModule.createModule(sk.getInputStream(), "itmz");
                    DataModule slotAttrs = slot;
                    DataModule it = (GameItem) slot.getItem();
                    String icon = it.getString2("icon");
                    if (!"".equals(icon)) {
                        sbf.append("<img src=\"").append(icon).append(".cpng").append("\"/>");
                    }
                    sbf.append(it.getString2("name"));
                    sbf.append("x").append(slotAttrs.getShort("num"));
                    sbf.append("<br/>");
                }
                MainMIDlet.buildFirmDialog(sbf.toString());
                return true;
            }
            // Fly record rows. idx is the row's position, and the name is numbered from 1, for
            // example "1." before the first record's name.
            case 4609: {
                DataProvider mda = Game.getRoot().getHandler();
                mda.removeCell("flyt");
                short count = sk.readShort();
                for (int i9 = 0; i9 < count; ++i9) {
                    DataProvider obb = new DataProvider();
                    obb.setInt("id", sk.readInt());
                    String nki = sk.readString();
                    // idx is what fsav and fdel send back as the slot.
                    obb.setInt("idx", i9);
                    obb.setValue("name", new StringBuffer().append(i9 + 1).append(".").append(nki).toString());
                    short ox2 = sk.readShort();
                    short oy2 = sk.readShort();
                    // Coordinates are stored and shown only when both are above 0.
                    if (ox2 > 0 && oy2 > 0) {
                        obb.setInt("mapx", ox2);
                        obb.setInt("mapy", oy2);
                        obb.setValue("value", new StringBuffer().append(ox2).append(",").append(oy2).toString());
                    }
                    mda.bindCell("flyt", obb);
                }
                return true;
            }
            // Pet book rows with the same paging maths. mnum is set straight from pageSize.
            case 4865: {
                DataProvider tda = Game.getRoot().getHandler();
                tda.removeCell("tlst");
                short count2 = sk.readShort();
                pageSize = sk.readShort();
                short count = sk.readShort();
                tda.setInt("mnum", pageSize);
                for (int i10 = 0; i10 < count; ++i10) {
                    DataProvider bda = new DataProvider();
                    byte act2 = sk.readByte();
                    bda.setInt("type", act2);
                    // Only type 1 rows carry id, name and value. Other rows get fixed placeholder
                    // text, so the book can list entries without details.
                    if (act2 == 1) {
                        bda.setInt("id", sk.readInt());
                        bda.setValue("name", sk.readString());
                        bda.setInt("value", sk.readInt());
                    } else {
                        bda.setValue("name", "????");
                        bda.setValue("value", "????");
                    }
                    tda.bindCell("tlst", bda);
                }
                pageCount = count2 % pageSize == 0 ? count2 / pageSize : count2 / pageSize + 1;
                currentPage = pageCount < currentPage ? currentPage - 1 : (currentPage == 1 ? 1 : currentPage);
                tda.setInt("cpage", currentPage);
                tda.setInt("apage", pageCount);
                return true;
            }
            // Shows the pet's details in the tmes document, built from a pett module read from the
            // stream.
            case 4866: {
                PetUnit rut4 = (PetUnit) DataModule.createModule(sk.getInputStream(), "pett");
                RootScreen teamRoot = MainMIDlet.loadDocument("tmes", rut4);
                teamRoot.showDisplay();
                return true;
            }
            // Card rows: id, face value and gold as shorts, plus a text value.
            case 5121: {
                DataProvider rda = Game.getRoot().getHandler();
                rda.removeCell("clst");
                short count = sk.readShort();
                for (int i11 = 0; i11 < count; ++i11) {
                    DataProvider rda2 = new DataProvider();
                    rda2.setInt("id", sk.readShort());
                    rda2.setInt("fvue", sk.readShort());
                    rda2.setInt("gold", sk.readShort());
                    rda2.setValue("value", sk.readString());
                    rda.bindCell("clst", rda2);
                }
                return true;
            }
            // The dialog shows the score via RECHARGE_INTE_TITLE, then a line break and
            // RECHARGE_TEXT.
            case 5123: {
                int val2 = sk.readInt();
                String from = Game.formatText("RECHARGE_INTE_TITLE", new String[]{String.valueOf(val2)});
                from = new StringBuffer().append(from).append("<br/>").append(Game.getString("RECHARGE_TEXT")).toString();
                MainMIDlet.buildFirmDialog(from);
                return true;
            }
            // Recharge log rows: name, a short points value and a date string.
            case 5124: {
                DataProvider rda = Game.getRoot().getHandler();
                rda.removeCell("rlog");
                short count = sk.readShort();
                for (int i12 = 0; i12 < count; ++i12) {
                    DataProvider rda3 = new DataProvider();
                    rda3.setValue("name", sk.readString());
                    rda3.setInt("inte", sk.readShort());
                    rda3.setValue("date", sk.readString());
                    rda.bindCell("rlog", rda3);
                }
                return true;
            }
            default: {
                return false;
            }
        }
        // Reached only through the break in case 767.
        return false;
    }

    /**
     * Opens the contacts document on page 1 with an empty _flst, so the list exists before case
     * 4118 fills it. pageCount keeps its old value until then.
     */
    public RootScreen loadContactDocument() {
        currentPage = 1;
        DataProvider data = new DataProvider();
        data.bindCell("_flst", new DataProvider());
        data.setInt("mnum", 16);
        data.setInt("cpage", currentPage);
        data.setInt("apage", pageCount);
        return MainMIDlet.loadDocument("rhjs", data);
    }

    /**
     * Sends the list request for the given document, starting at startIndex. fdls, bkls and tpet
     * send the start as a short, which keeps only its low 16 bits. achie, rdgl and rhjs send it as
     * an int. Any other name sends nothing.
     */
    public static void sendListPage(String docName, int startIndex) {
        if ("fdls".equals(docName)) {
            // fdls and bkls differ only in the second byte, 8 or 10.
            packetFactory.createCommand((byte) 16, (byte) 8).writeShort((short) startIndex).dispatch();
        } else if ("bkls".equals(docName)) {
            packetFactory.createCommand((byte) 16, (byte) 10).writeShort((short) startIndex).dispatch();
        } else if ("tpet".equals(docName)) {
            packetFactory.createCommand((byte) 19, (byte) 1).writeShort((short) startIndex).dispatch();
        } else if ("achie".equals(docName)) {
            packetFactory.createCommand((byte) 17, (byte) 1).writeInt(startIndex).dispatch();
        } else if ("rdgl".equals(docName)) {
            packetFactory.createCommand((byte) 17, (byte) 4).writeInt(startIndex).dispatch();
        } else if ("rhjs".equals(docName)) {
            packetFactory.createCommand((byte) 16, (byte) 22).writeInt(startIndex).dispatch();
        }
    }

    /**
     * Moves to the previous page before computing its start, with no lower bound; the menus offer
     * ppage only after page 1. From page 2 with a page size of 16, it returns 0.
     */
    private int prevPageStart() {
        --currentPage;
        return (currentPage - 1) * pageSize;
    }

    /**
     * Moves to the next page before computing its start, with no upper bound; the menus offer
     * npage only before the last page.
     */
    private int nextPageStart() {
        ++currentPage;
        return (currentPage - 1) * pageSize;
    }

    /**
     * The tag stored with the column titles is what prev, next, jump and cycle read back to
     * re-query the same ranking.
     */
    private void openListPanel(String title, String nameLabel, String typeLabel, String valueLabel, String tag) {
        currentPage = 1;
        DataProvider data = new DataProvider();
        data.setValue("title", title);
        data.setValue("name", nameLabel);
        data.setValue("type", typeLabel);
        data.setValue("value", valueLabel);
        data.setValue("tag", tag);
        MainMIDlet.loadDocument("llst", data).showDisplay();
        sendPagedQuery(tag, 0);
    }

    /**
     * Rejects a null or empty value for either field. "".equals(null) is false, so the separate
     * null checks are what catch null.
     */
    private static boolean isCardInputValid(Object cardName, Object cardPassword) {
        if (("".equals(cardName) || cardName == null) || ("".equals(cardPassword) || cardPassword == null)) {
            MainMIDlet.buildFirmDialog(Game.getString("RECHARGE_CARD_CP"));
            return false;
        }
        return true;
    }

    /**
     * Shows the loading form with LoadingScreen's instance set as the scene of its loading world,
     * and initialised before display.
     */
    private static void showLoading() {
        LoadingScreen.instance = LoadingScreen.getInstance();
        RootScreen root2 = LoadingScreen.getLoadingForm();
        World wd = (World) root2.findByText("loading");
        wd.setScene(LoadingScreen.instance);
        LoadingScreen.instance.init();
        root2.showDisplay();
    }

    /**
     * Public, so friend adds from other code send the same request as the friend and tadd
     * branches.
     */
    public static void sendFriendAdd(int targetId) {
        packetFactory.createCommand((byte) 16, (byte) 1).writeInt(targetId).dispatch();
    }

    public static void sendBlackAdd(int targetId) {
        packetFactory.createCommand((byte) 16, (byte) 2).writeInt(targetId).dispatch();
    }

    private static void sendTeamApply(int targetId) {
        packetFactory.createCommand((byte) 16, (byte) 3).writeInt(targetId).dispatch();
    }

    private static void sendTeamInvite(int targetId) {
        packetFactory.createCommand((byte) 16, (byte) 4).writeInt(targetId).dispatch();
    }

    private static void sendBoutRequest(int targetId) {
        packetFactory.createCommand((byte) 9, (byte) 3).writeInt(targetId).dispatch();
    }

    private static void sendPkRequest(int targetId) {
        packetFactory.createCommand((byte) 9, (byte) 4).writeInt(targetId).dispatch();
    }

    private static void sendSewarRequest(int targetId) {
        packetFactory.createCommand((byte) 9, (byte) 19).writeInt(targetId).dispatch();
    }

    /**
     * Used both to leave (own id) and to remove another member (their id).
     */
    private static void sendTeamLeave(int memberId) {
        packetFactory.createCommand((byte) 16, (byte) 5).writeInt(memberId).dispatch();
    }

    private static void sendFactionInvite(int memberId) {
        packetFactory.createCommand((byte) 12, (byte) 4).writeInt(memberId).dispatch();
    }

    /**
     * Ranking query: revision 2 is set on the command before the tag and the short start index are
     * written.
     */
    private static void sendPagedQuery(String tag, int startIndex) {
        Command2 pk = packetFactory.createCommand((byte) 16, (byte) 12);
        // Assigning the field directly has the same aim as setRevision((byte) 2) in gommap.
        pk.revision = 2;
        pk.writeString(tag).writeShort((short) startIndex).dispatch();
    }

    /**
     * Asks for a player's details by id. Several list menus share it.
     */
    public static void requestPlayerInfo(int targetId) {
        packetFactory.createCommand((byte) 2, (byte) 5).writeInt(targetId).dispatch();
    }

    private static void requestFlyList() {
        packetFactory.createCommand((byte) 18, (byte) 1).dispatch();
    }

    /**
     * Sends a fly-record position and a second byte: 0 to save the current position, 1 to delete.
     */
    private static void sendFlyRecord(byte sceneId, byte offset) {
        packetFactory.createCommand((byte) 18, (byte) 3).writeByte(sceneId).writeByte(offset).dispatch();
    }

    private static void sendOpenFlySlot() {
        packetFactory.createCommand((byte) 18, (byte) 2).dispatch();
    }

    /**
     * Public, so other code can fly to a stored record; pfly is the caller shown here.
     */
    public static void sendFly(int mapId, short x, short y) {
        packetFactory.createCommand((byte) 18, (byte) 4).writeInt(mapId).writeShort(x).writeShort(y).dispatch();
    }

    // The page argument is ignored; the book is always requested from the start.
    private static void requestPetBook(int page) {
        packetFactory.createCommand((byte) 19, (byte) 1).writeShort((short) 0).dispatch();
    }

    private static void requestPetInfo(int petIndex) {
        packetFactory.createCommand((byte) 19, (byte) 2).writeInt(petIndex).dispatch();
    }

    private static void requestCardList(String type) {
        packetFactory.createCommand((byte) 20, (byte) 1).writeString(type).dispatch();
    }

    /**
     * Fields go out in this order: type code, card id, face value, card number, password.
     */
    private static void sendRecharge(String czlx, short id, short czmz, String stillName, String password) {
        packetFactory.createCommand((byte) 20, (byte) 2).writeString(czlx).writeShort(id).writeShort(czmz).writeString(stillName).writeString(password).dispatch();
    }

    private static void requestRechargeScore() {
        packetFactory.createCommand((byte) 20, (byte) 3).dispatch();
    }

    private static void requestRechargeLog() {
        packetFactory.createCommand((byte) 20, (byte) 4).dispatch();
    }

    /**
     * Writes the same request as sendMasterRequestFromList.
     */
    private static void sendMasterRequest(int targetId) {
        packetFactory.createCommand((byte) 16, (byte) 15).writeInt(targetId).dispatch();
    }

    private static void sendPrenticeRequest(int targetId) {
        packetFactory.createCommand((byte) 16, (byte) 16).writeInt(targetId).dispatch();
    }

    private static void sendLeaveMaster() {
        packetFactory.createCommand((byte) 16, (byte) 17).dispatch();
    }

    private static void sendDismissPrentice(int prenticeId) {
        packetFactory.createCommand((byte) 16, (byte) 18).writeInt(prenticeId).dispatch();
    }

    private static void requestPrenticeList() {
        packetFactory.createCommand((byte) 16, (byte) 19).dispatch();
    }

    /**
     * Same bytes as sendMasterRequest; sendPrenticeRequestFromList likewise matches
     * sendPrenticeRequest.
     */
    private static void sendMasterRequestFromList(int targetId) {
        packetFactory.createCommand((byte) 16, (byte) 15).writeInt(targetId).dispatch();
    }

    private static void sendPrenticeRequestFromList(int targetId) {
        packetFactory.createCommand((byte) 16, (byte) 16).writeInt(targetId).dispatch();
    }

    /**
     * The prot document opens before the request so that case 4115 fills prlt on it.
     */
    private void openPrenticeList() {
        MainMIDlet.loadDocument("prot", new DataProvider()).showDisplay();
        requestPrenticeList();
    }

    /**
     * Built once from riskData and then reused until clearRiskScreen drops it. Flags saved before
     * the first call are already in the data.
     */
    public static RootScreen getRiskScreen() {
        if (rootScreen == null) {
            rootScreen = MainMIDlet.loadDocument("risk", riskData);
        }
        return rootScreen;
    }

    /**
     * The argument is not read; the cache is always cleared.
     */
    public static void clearRiskScreen(RootScreen screen) {
        rootScreen = null;
    }

    /**
     * One fixed label for true and another for false. The settings fields and toggles all use it.
     */
    private static String onOffText(boolean enabled) {
        if (enabled) {
            return "开启";
        }
        return "关闭";
    }

    /**
     * Values 0, 1 and 2 map to three labels; any other value, negative ones included, gets the
     * fourth.
     */
    private static String displayModeText(int mode) {
        if (mode == 0) {
            return "全部显示";
        }
        if (mode == 1) {
            return "关闭玩家";
        }
        if (mode == 2) {
            return "关闭怪物";
        }
        return "全部关闭";
    }

    /**
     * The root's focused component must be a DocumentView, and the top layer must contain a Box
     * whose text is boxId.
     */
    public static void focusBox(String boxId) {
        ((DocumentView) Game.getRoot().getManager().getFocused()).setFocusedBox((Box) Game.getTopLayer().findByText(boxId));
    }

    /**
     * Disposes the scene map and releases the world map's images, setting each static to null. A
     * map that is already null is skipped, so repeated calls do nothing more.
     */
    public static void clearMaps() {
        if (MapScreen.instance != null) {
            MapScreen.instance.dispose();
            MapScreen.instance = null;
        }
        if (MapScreen.mapInstance != null) {
            MapScreen.mapInstance.releaseImages();
            MapScreen.mapInstance = null;
        }
    }
}
