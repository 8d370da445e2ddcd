/*
 * Connects the bag, equipment, depot and risk screens to outgoing and incoming commands. handle
 * turns UI events into commands built from the shared packets source, and accepts applies incoming
 * commands, chosen by versionCode, to PlayerScreen.current's item pages, worn sets and the depot
 * screen. handle first checks the goitem and gorequ events, which open the rpag or reql documents,
 * then branches on the text of the current desktop screen, reading page numbers and selected slots
 * from the focused boxes. Two instance fields link the paths: cycleIndex, written by cueq or
 * setCycleIndex and read by the 518 case, and depotScreen, created by the first 1798 command,
 * reused after that and reset by clearDepot. The static packets reference is copied from
 * MainMIDlet.gameMenu when the class loads, so that field must already be set by then.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class ItemController implements PacketHandler, FrameListener, Task {

    /**
     * Every outgoing command in this class comes from this source: createCommand(group, code),
     * then write calls in wire order, then dispatch. The reference is copied once during class
     * initialisation, so assigning MainMIDlet.gameMenu later does not change it.
     */
    private static CommandSource packets = MainMIDlet.gameMenu;

    /**
     * Null until the first 1798 command loads the depot document. Later 1798 commands refill that
     * document's "depot" pack instead of loading a new one, until clearDepot resets this field.
     */
    private RootScreen depotScreen;
    /**
     * Shared instance, assigned in the static block at the end of the class.
     */
    public static ItemController instance;
    /**
     * Index of an equipment set. The cueq branch of handle and setCycleIndex write it, and the 518
     * case of accepts reads it to pick the tab "tb<index>" and the set to compare against the
     * previous one.
     */
    private int cycleIndex;
    /**
     * The four part names that the 518 case passes to onEquip, one call per part, when the shown
     * set changes. The 1023 case walks PetUnit.equipSlots instead of this array.
     */
    private String[] slotNames;

    public ItemController() {
        this.depotScreen = null;
        // Order does not matter to the 518 loop; each name is looked up on its own in both the new
        // and the previous set.
        this.slotNames = new String[] { "head", "bosom", "lhand", "rhand" };
    }

    /**
     * Deliberately empty; this controller keeps no per-attachment state.
     */
    public final void onAdded() {
    }

    /**
     * Sets the index that the next 518 command will focus and compare. Outside code can use it to
     * preset the set without going through cueq.
     */
    public final void setCycleIndex(final int cycleIndex) {
        this.cycleIndex = cycleIndex;
    }

    /**
     * Branches first on the goitem and gorequ events, whatever the screen, and then on the text of
     * the current desktop screen. Most branches return false once they have acted. True is
     * returned for events a screen does not handle and in a few branches that act and still return
     * true, such as opba with capacity left and mspb. Most branches that read args, slots or
     * focused boxes assume the expected document is open, because none of those lookups is
     * null-checked before use.
     */
    public final boolean handle(final Object event, final Object[] args) {
        if ("goitem".equals(event)) {
            // Items are reloaded for any goitem target. The rpag branch reloads them a second time
            // just before it opens its document.
            PlayerScreen.current.refreshItems().reload();
            final String target = (String)args[0];
            if ("rpag".equals(target)) {
                PlayerScreen.current.refreshItems().reload();
                // Halts map control before the document loads. Options are attached only if the
                // loaded screen has no page yet.
                MapScreen.getBoard().setActive(null);
                final RootScreen screen;
                (screen = MainMIDlet.loadDocument(target, PlayerScreen.current)).showDisplay();
                if (screen.getPage() == null) {
                    screen.setPage(MainMIDlet.loadResult("optn", MainMIDlet.buildOptions("rpag"), false));
                }
            }
            // The tutorial guide sees every goitem event, whatever its target, after the document
            // has been opened.
            TutorialGuide.INSTANCE.handle(event, args);
            return false;
        }
        if ("gorequ".equals(event)) {
            final String target = (String)args[0];
            // Follows the same steps as the rpag target, then puts the focus on the tab and bag
            // list of the set currently in use.
            if ("reql".equals(target)) {
                PlayerScreen.current.refreshItems().reload();
                MapScreen.getBoard().setActive(null);
                final RootScreen screen;
                (screen = MainMIDlet.loadDocument(target, PlayerScreen.current)).showDisplay();
                if (screen.getPage() == null) {
                    screen.setPage(MainMIDlet.loadResult("optn", MainMIDlet.buildOptions("reql"), false));
                }
                // The set in use picks both boxes. For example, equipId 2 focuses tab "tb2" in
                // document "tf", and refreshPageSlot(2) focuses the first row of "bg0" inside
                // "pa2". Both boxes must therefore exist in the loaded document.
                final byte equipId = PlayerScreen.current.getEquipId();
                ((DocumentView)Game.getRoot().findByText("tf")).setFocusedBox((Box)Game.getRoot().getCurrentManager().getHost().findByText(new StringBuffer().append("tb").append(equipId).toString()));
                refreshPageSlot(equipId);
            }
            TutorialGuide.INSTANCE.handle(event, args);
            return false;
        }
        // From here on the branch depends on the name of the current screen, not on the event.
        final String screenName = Game.getDesktop().getScreen().getCurrent().getText();
        if ("risk".equals(screenName)) {
            // On the risk screen only the depot event acts: it sends command (7, 6) with no
            // payload. Any other event returns true.
            if ("depot".equals(event)) {
                ItemController.packets.createCommand((byte)7, (byte)6).dispatch();
                return false;
            }
            return true;
        }
        if ("depot".equals(screenName)) {
            final RootScreen focused = Game.getDesktop().getScreen().getCurrent();
            final DataProvider handler = focused.getHandler();
            // The focused row's handler is cast to ItemSlot before any event is checked. A null
            // handler gets past the cast, but only the menu branch tests for null; msg, gout and
            // gtin read the slot directly.
            final ItemSlot slot = (ItemSlot)focused.getManager().getFocused().getHandler();
            if ("menu".equals(event)) {
                // A null or empty slot opens no menu and returns true. Otherwise the info entry
                // "msg" is always added, and args[0] decides whether a "gout" or a "gtin" entry
                // follows.
                if (slot != null && !slot.empty) {
                    final DataProvider options;
                    (options = new DataProvider()).bindCell("opts", MainMIDlet.buildNamedItem("\u67e5\u770b\u4fe1\u606f", "msg"));
                    if ("gout".equals(args[0])) {
                        options.bindCell("opts", MainMIDlet.buildNamedItem("\u53d6\u51fa\u4ed3\u5e93", "gout"));
                    }
                    if ("gtin".equals(args[0])) {
                        options.bindCell("opts", MainMIDlet.buildNamedItem("\u5b58\u5165\u4ed3\u5e93", "gtin"));
                    }
                    MainMIDlet.loadResult("optn", options, true);
                    return false;
                }
                return true;
            }
            if ("msg".equals(event)) {
                // A slot of type "sitm" holds a reference rather than full item data. A matching
                // bag slot found by findBagSlot supplies the data locally; if none is found,
                // sendItemAction asks for it with the slot's type and id.
                if (slot.isTypeOf("sitm")) {
                    final int id = slot.getId();
                    final String type = slot.getString2("type");
                    final ItemSlot found;
                    if ((found = MenuController.findBagSlot((byte)0, id, type)) != null) {
                        showItemInfo((GameItem)found.getItem());
                        return false;
                    }
                    TaskFlyHandler.sendItemAction(type, id, (byte)1, (byte)1);
                    return false;
                }
                showItemInfo((GameItem)slot.getItem());
                return false;
            }
            if ("gout".equals(event)) {
                // A stack of more than one asks for an amount through an "iget" input. A single
                // item moves straight away with amount 1, after checkNumber: a slot whose num is 0
                // fails the check (1 > 0) and shows NUM_MES3, while num 1 passes.
                if (slot.getShort("num") > 1) {
                    MainMIDlet.buildInput("iget", slot.getShort("num"));
                    return false;
                }
                if (checkNumber(1, slot)) {
                    // The chosen amount is stored on the screen's data provider under "num" before
                    // the command goes out, in every branch that sends a depot command.
                    handler.setInt("num", 1);
                    sendDepotMove(slot.getShort("index"), slot.getString2("cate"), slot.getItemId(), (short)1);
                }
                return false;
            }
            if ("gtin".equals(event)) {
                // Same split as gout, but larger stacks use the "inpu" input. A single item is
                // sent with sendDrop on page 0, without a checkNumber call.
                if (slot.getShort("num") > 1) {
                    MainMIDlet.buildInput("inpu", slot.getShort("num"));
                    return false;
                }
                handler.setInt("num", 1);
                sendDrop((byte)0, (short)1, slot);
                return false;
            }
            if ("incn".equals(event)) {
                final String input;
                // The entered text is the name of component "inp". Text that is not a number makes
                // Integer.parseInt throw NumberFormatException. For example, with num 10, "12"
                // shows NUM_MES3 and sends nothing, while "8" stores num 8 and sends command (7,
                // 8) for eight items.
                if (checkNumber(Integer.parseInt(input = ((StyledComponent)Game.getDesktop().getScreen().findByText("inp")).getName()), slot)) {
                    final short amount = Short.parseShort(input);
                    handler.setInt("num", amount);
                    sendDrop((byte)0, amount, slot);
                }
                return false;
            }
            if ("inca".equals(event)) {
                final String input;
                // Validation matches incn, but the amount goes out as a depot move, command (7,
                // 7), with the slot's index, category and item id.
                if (checkNumber(Integer.parseInt(input = ((StyledComponent)Game.getDesktop().getScreen().findByText("inp")).getName()), slot)) {
                    final short amount = Short.parseShort(input);
                    handler.setInt("num", amount);
                    sendDepotMove(slot.getShort("index"), slot.getString2("cate"), slot.getItemId(), amount);
                }
                return false;
            }
            return true;
        }
        if ("rpag".equals(screenName)) {
            final DocumentView documentView = (DocumentView)Game.getRoot().findByText("tf");
            final String pageName;
            // The page number is the text of the focused box after its first two characters. For
            // example, "pg3" gives page 3. tpag focuses boxes named this way.
            int page = Integer.parseInt((pageName = documentView.getFocusedBox().getText()).substring(2, pageName.length()));
            if ("opba".equals(event)) {
                // args[0] is a page index as a decimal string. If that page has no capacity,
                // command (2, 8) is sent and the event counts as handled. If the page has
                // capacity, the event returns true. The tutorial guide sees the event in both
                // cases.
                if (PlayerScreen.current.getState().getSlot(Integer.parseInt((String)args[0])).getInt2("capc") <= 0) {
                    ItemController.packets.createCommand((byte)2, (byte)8).dispatch();
                    TutorialGuide.INSTANCE.handle(event, args);
                    return false;
                }
                TutorialGuide.INSTANCE.handle(event, args);
                return true;
            }
            // The selected row is the focused entry of list "bg0" inside the focused page box.
            // slot stays null when that row's handler is not an ItemSlot, and the branches below
            // that read slot.empty need it to be non-null.
            final DataProvider selected = ((ListContainer)documentView.getFocusedBox().findByText("bg0")).getManager().getFocused().getHandler();
            ItemSlot slot = null;
            if (selected instanceof ItemSlot) {
                slot = (ItemSlot)selected;
            }
            if ("tpag".equals(event)) {
                final int pageCount = PlayerScreen.current.countCaptured();
                // Moves to the next page and wraps at the number of captured pages. With 3 pages,
                // page 2 becomes 3 >= 3 and wraps to 0. With a single page every press wraps to 0
                // and also sends command (2, 8).
                if (++page >= pageCount) {
                    if (pageCount == 1) {
                        ItemController.packets.createCommand((byte)2, (byte)8).dispatch();
                    }
                    page = 0;
                }
                GameMenuHandler.focusBox(new StringBuffer().append("pg").append(page).toString());
                return false;
            }
            if ("pset1".equals(event)) {
                // Keys 1, 3, 7 and 9 are the only shortcut keys handled. The boolean returned by
                // setShortcut is not used here.
                setShortcut(1, page, slot);
                return false;
            }
            if ("pset3".equals(event)) {
                setShortcut(3, page, slot);
                return false;
            }
            if ("pset7".equals(event)) {
                setShortcut(7, page, slot);
                return false;
            }
            if ("pset9".equals(event)) {
                setShortcut(9, page, slot);
                return false;
            }
            if ("incn".equals(event)) {
                final String input;
                // This check uses MainMIDlet.checkNumber, which takes the entered text directly,
                // not the private checkNumber(int, ItemSlot) used on the depot screen.
                if (MainMIDlet.checkNumber(input = ((StyledComponent)Game.getDesktop().getScreen().findByText("inp")).getName(), slot)) {
                    final GameItem gameItem;
                    // Props whose cndrp attribute is zero cannot be dropped. They get the
                    // ITEM_DROP_MES dialog before any command is built; any other item is sent as
                    // command (7, 1) with the parsed amount.
                    if ((gameItem = (GameItem)slot.getItem()).isTypeOf("prop") && gameItem.isAttributeZero("cndrp")) {
                        MainMIDlet.buildFirmDialog(Game.getString("ITEM_DROP_MES"));
                        return false;
                    }
                    sendSlotMove(page, slot, Short.parseShort(input));
                }
                return false;
            }
            if ("menu".equals(event)) {
                PageView optionsPage;
                // The options page is created once from optn.bxml and attached to the root. Later
                // menus reuse it and only recompute each option's "value" flag.
                if ((optionsPage = Game.getRoot().getPage()) == null) {
                    optionsPage = (PageView)Game.openPage("optn.bxml", MainMIDlet.buildOptions("rpag"));
                    Game.getRoot().setPage(optionsPage);
                }
                final RecordList list = optionsPage.getHandler().getCell("opts");
                // Resetting the page manager each time means each menu opens on a fresh focus, not
                // on the row chosen last time.
                optionsPage.getManager().reset();
                // For an empty slot the enabled actions are uppg and taxis, plus open1 when
                // setAllPagesValue finds a page with no capacity. Every other action is switched
                // off.
                if (slot.empty) {
                    for (Node node = list.getFirst(); node != null; node = node.getNext()) {
                        final DataProvider option;
                        final String actionName = (option = (DataProvider)node).getValue("action").toString();
                        if ("open1".equals(actionName)) {
                            setAllPagesValue(option);
                        }
                        else if ("uppg".equals(actionName)) {
                            option.setBoolean("value", true);
                        }
                        else if ("taxis".equals(actionName)) {
                            option.setBoolean("value", true);
                        }
                        else {
                            option.setBoolean("value", false);
                        }
                    }
                    Game.getRoot().addItem(optionsPage);
                    return false;
                }
                for (Node node = list.getFirst(); node != null; node = node.getNext()) {
                    final DataProvider option;
                    final String actionName = (option = (DataProvider)node).getValue("action").toString();
                    // The order of this chain matters. msg, uppg, taxis, the move actions, open1,
                    // drop1, use, stfma and stskl are decided on any page. The "page != 0" test
                    // further down disables equp, equpb, comp, bind and any unknown action
                    // everywhere except page 0.
                    if ("msg".equals(actionName) || "uppg".equals(actionName) || "taxis".equals(actionName)) {
                        option.setBoolean("value", true);
                    }
                    else if ("move0".equals(actionName)) {
                        // move0 is offered from any page except page 0 itself, without a capacity
                        // check. move1 to move3 also need the target page to have capacity, which
                        // setPageValue checks.
                        if (page == 0) {
                            option.setBoolean("value", false);
                        }
                        else {
                            option.setBoolean("value", true);
                        }
                    }
                    else if ("move1".equals(actionName)) {
                        if (page == 1) {
                            option.setBoolean("value", false);
                        }
                        else {
                            setPageValue(option, 1);
                        }
                    }
                    else if ("move2".equals(actionName)) {
                        if (page == 2) {
                            option.setBoolean("value", false);
                        }
                        else {
                            setPageValue(option, 2);
                        }
                    }
                    else if ("move3".equals(actionName)) {
                        if (page == 3) {
                            option.setBoolean("value", false);
                        }
                        else {
                            setPageValue(option, 3);
                        }
                    }
                    else if ("open1".equals(actionName)) {
                        setAllPagesValue(option);
                    }
                    else if ("uppg".equals(actionName)) {
                        option.setBoolean("value", true);
                    }
                    else if ("drop1".equals(actionName)) {
                        // Drop is offered for any item that is not a prop, and for props whose
                        // cndrp attribute is non-zero. For example, a prop with cndrp 0 shows a
                        // greyed-out drop entry.
                        if ((slot.getItem().isTypeOf("prop") && !((GameItem)slot.getItem()).isAttributeZero("cndrp")) || !slot.getItem().isTypeOf("prop")) {
                            option.setBoolean("value", true);
                        }
                        else {
                            option.setBoolean("value", false);
                        }
                    }
                    else if ("use".equals(actionName)) {
                        // Use is offered only for props with a non-zero cnuse attribute. stfma
                        // needs an "fmla" item, and stskl needs a "skil" item whose "sys" string
                        // is "pslat".
                        if (slot.getItem().isTypeOf("prop") && !((GameItem)slot.getItem()).isAttributeZero("cnuse")) {
                            option.setBoolean("value", true);
                        }
                        else {
                            option.setBoolean("value", false);
                        }
                    }
                    else if ("stfma".equals(actionName)) {
                        if (slot.getItem().isTypeOf("fmla")) {
                            option.setBoolean("value", true);
                        }
                        else {
                            option.setBoolean("value", false);
                        }
                    }
                    else if ("stskl".equals(actionName)) {
                        if (slot.getItem().isTypeOf("skil") && slot.getItem().getString2("sys").equals("pslat")) {
                            option.setBoolean("value", true);
                        }
                        else {
                            option.setBoolean("value", false);
                        }
                    }
                    else if (page != 0) {
                        option.setBoolean("value", false);
                    }
                    else if ("equp".equals(actionName)) {
                        if (slot.getItem().isTypeOf("equp")) {
                            option.setBoolean("value", true);
                        }
                        else {
                            option.setBoolean("value", false);
                        }
                    }
                    else if ("equpb".equals(actionName)) {
                        if (slot.getItem().isTypeOf("equp") && !((GameItem)slot.getItem()).isBound()) {
                            option.setBoolean("value", true);
                        }
                        else {
                            option.setBoolean("value", false);
                        }
                    }
                    else if ("comp".equals(actionName)) {
                        if (slot.getItem().isTypeOf("equp")) {
                            option.setBoolean("value", true);
                        }
                        else {
                            option.setBoolean("value", false);
                        }
                    }
                    else if ("bind".equals(actionName)) {
                        if (slot.getItem().isTypeOf("equp") && !((GameItem)slot.getItem()).isBound()) {
                            option.setBoolean("value", true);
                        }
                        else {
                            option.setBoolean("value", false);
                        }
                    }
                    else {
                        option.setBoolean("value", false);
                    }
                }
                Game.getRoot().addItem(optionsPage);
                TutorialGuide.INSTANCE.handle(event, args);
                return false;
            }
            if ("taxis".equals(event)) {
                // Sends command (7, 3) with the page byte and the fixed string "DEFU".
                ItemController.packets.createCommand((byte)7, (byte)3).writeByte((byte)page).writeString("DEFU").dispatch();
                return false;
            }
            if ("equp".equals(event)) {
                if (slot.empty) {
                    return false;
                }
                // equp sends command (4, 1) for the set currently in use, with the page, slot
                // index and item id. equpb uses code 10 instead, and only for unbound items.
                sendEquip((byte)1, PlayerScreen.current.getEquipId(), page, slot);
                return false;
            }
            if ("equpb".equals(event)) {
                if (slot.empty) {
                    return false;
                }
                if (((GameItem)slot.getItem()).isBound()) {
                    return false;
                }
                sendEquip((byte)10, PlayerScreen.current.getEquipId(), page, slot);
                return false;
            }
            if ("bind".equals(event)) {
                if (slot.empty) {
                    return false;
                }
                // bind sends command (4, 4) with the item id only; no page or index is written.
                ItemController.packets.createCommand((byte)4, (byte)4).writeInt(slot.getItemId()).dispatch();
                return false;
            }
            if ("use".equals(event)) {
                if (slot.empty) {
                    return false;
                }
                final DataModule item;
                final String type;
                if ((item = slot.getItem()) == null) {
                    type = "";
                }
                else {
                    // The item's "type" property chooses among three commands. A "fly" item goes
                    // out as (5, 3). A non-fly item with a non-zero cnusp attribute goes out as
                    // (5, 1) aimed at the active pet, with flag byte 1 and the pet id. Any other
                    // item goes out as (5, 1) aimed at the player's own state id, with flag byte
                    // 0.
                    type = item.props.getString("type");
                }
                if ("fly".equals(type)) {
                    ItemController.packets.createCommand((byte)5, (byte)3).writeByte((byte)page).writeShort(slot.getShort("index")).writeInt(slot.getItemId()).dispatch();
                }
                else if (!((GameItem)slot.getItem()).isAttributeZero("cnusp")) {
                    final DataModule activePet;
                    // A pet-target item with no active pet shows PET_USE_PROP and sends nothing.
                    if ((activePet = PlayerScreen.current.findActivePet()) == null) {
                        MainMIDlet.buildFirmDialog(Game.getString("PET_USE_PROP"));
                    }
                    else {
                        ItemController.packets.createCommand((byte)5, (byte)1).writeByte((byte)page).writeShort(slot.getShort("index")).writeInt(slot.getItemId()).writeByte((byte)1).writeInt(activePet.getId()).dispatch();
                    }
                }
                else {
                    ItemController.packets.createCommand((byte)5, (byte)1).writeByte((byte)page).writeShort(slot.getShort("index")).writeInt(slot.getItemId()).writeByte((byte)0).writeInt(PlayerScreen.current.getState().getId()).dispatch();
                }
                return false;
            }
            if ("stfma".equals(event)) {
                if (slot.empty) {
                    return false;
                }
                // stfma sends command (6, 6) with the page, slot index and item id.
                ItemController.packets.createCommand((byte)6, (byte)6).writeByte((byte)page).writeShort(slot.getShort("index")).writeInt(slot.getItemId()).dispatch();
                return false;
            }
            if ("stskl".equals(event)) {
                if (slot.empty) {
                    return false;
                }
                // These values are stored on PlayerScreen.current before "plst" loads, because the
                // document is loaded with PlayerScreen.current as its data. Setting them
                // afterwards would leave it showing the previous values.
                PlayerScreen.current.setValue("state", "study");
                PlayerScreen.current.setInt("pagid", page);
                PlayerScreen.current.setInt("pgst", slot.getShort("index"));
                PlayerScreen.current.setInt("itemid", slot.getItemId());
                MainMIDlet.loadDocument("plst", PlayerScreen.current).showDisplay();
                return false;
            }
            if ("drop1".equals(event)) {
                if (slot.empty) {
                    return false;
                }
                final GameItem gameItem;
                if ((gameItem = (GameItem)slot.getItem()).isTypeOf("prop") && gameItem.isAttributeZero("cndrp")) {
                    MainMIDlet.buildFirmDialog(Game.getString("ITEM_DROP_MES"));
                    return false;
                }
                // The amount input gets the stack count both as its starting value and as its
                // maximum, so a 5-item stack opens at 5 and cannot go above it.
                MainMIDlet.buildInputWithMax("inpu", slot.getInt2("num"), slot.getInt2("num"));
                return false;
            }
            if ("move0".equals(event)) {
                // Each move sends the whole stack, the slot's num, from the current page to the
                // given page as command (7, 2). These branches do not check slot.empty.
                sendMove(slot, page, 0, slot.getShort("num"));
                return false;
            }
            if ("move1".equals(event)) {
                sendMove(slot, page, 1, slot.getShort("num"));
                return false;
            }
            if ("move2".equals(event)) {
                sendMove(slot, page, 2, slot.getShort("num"));
                return false;
            }
            if ("move3".equals(event)) {
                sendMove(slot, page, 3, slot.getShort("num"));
                return false;
            }
            if ("msg".equals(event)) {
                showItemInfo((GameItem)slot.getItem());
                return false;
            }
            if ("open1".equals(event)) {
                // open1 sends command (2, 8) with no payload, and uppg sends command (7, 5) with
                // just the page byte.
                ItemController.packets.createCommand((byte)2, (byte)8).dispatch();
                TutorialGuide.INSTANCE.handle(event, args);
                return false;
            }
            if ("uppg".equals(event)) {
                ItemController.packets.createCommand((byte)7, (byte)5).writeByte((byte)page).dispatch();
                return false;
            }
            if ("comp".equals(event)) {
                // comp sends command (4, 7) through sendRequest, with the item's id and mode 0.
                sendRequest(slot.getItem().getId(), (byte)0);
                return false;
            }
            return true;
        }
        if ("reql".equals(screenName)) {
            final DocumentView documentView = (DocumentView)Game.getRoot().findByText("tf");
            // the row focused in the shown set's bag list (as in rpag; the document's own focus stops at its container)
            final DataProvider selected = ((ListContainer)documentView.getFocusedBox().findByText("bg0")).getManager().getFocused().getHandler();
            // On the equipment screen the selected row may be a bag slot (ItemSlot) or a worn item
            // (GameItem). The two are exclusive, and both stay null for any other handler.
            ItemSlot slotItem = null;
            GameItem equippedItem = null;
            if (selected instanceof ItemSlot) {
                slotItem = (ItemSlot)selected;
            }
            else if (selected instanceof GameItem) {
                equippedItem = (GameItem)selected;
            }
            if ("cueq".equals(event)) {
                final int itemTypeCount = PlayerScreen.current.getItemTypeCount();
                final byte equipId = PlayerScreen.current.getEquipId();
                // Chooses the next set and wraps after the last one. With 3 sets, set 0 gives 1
                // and set 2 gives 0. The field is written before the tab check, so the 518 case
                // sees this value even when the check returns early.
                this.cycleIndex = ((equipId < itemTypeCount - 1) ? (equipId + 1) : 0);
                // A set tab (cueq(set)) asks only for the set the cycle goes to, not the one the game holds.
                if (args.length > 0 && Integer.parseInt((String)args[0]) != this.cycleIndex) {
                    return false;
                }
                // The chosen set goes out as an int in command (2, 6). cycleIndex keeps the value
                // for the 518 case of accepts.
                ItemController.packets.createCommand((byte)2, (byte)6).writeInt(this.cycleIndex).dispatch();
                return false;
            }
            if ("incn".equals(event)) {
                final String input;
                if (MainMIDlet.checkNumber(input = ((StyledComponent)Game.getDesktop().getScreen().findByText("inp")).getName(), slotItem)) {
                    final GameItem gameItem;
                    if ((gameItem = (GameItem)slotItem.getItem()).isTypeOf("prop") && gameItem.isAttributeZero("cndrp")) {
                        MainMIDlet.buildFirmDialog(Game.getString("ITEM_DROP_MES"));
                        return false;
                    }
                    // Same checks as incn on the bag screen, but the page is fixed at 0 and the
                    // bag slot is taken from slotItem.
                    sendSlotMove(0, slotItem, Short.parseShort(input));
                }
                return false;
            }
            if ("moss".equals(event) || "mspa".equals(event)) {
                // The stone is the focused row of the current screen's manager, not of the
                // equipment list. The target item's id comes from the bag slot when one is
                // selected and from the worn item otherwise.
                final DataProvider top = Game.getDesktop().getScreen().getCurrentManager().getFocused().getHandler();
                final int itemId = (slotItem != null) ? slotItem.getItem().getId() : equippedItem.getId();
                final ItemSlot stoneSlot;
                if ((stoneSlot = (ItemSlot)top) != null && !stoneSlot.empty) {
                    // Command (4, 5) is marked with revision 2. It carries the target item id, a
                    // zero byte, the stone's index and item id, and a mode byte: 0 for moss, 1 for
                    // mspa. A null or empty stone slot sends nothing.
                    final Command2 command = ItemController.packets.createCommand((byte)4, (byte)5);
                    command.revision = 2;
                    command.writeInt(itemId).writeByte((byte)0).writeShort(stoneSlot.getShort("index")).writeInt(stoneSlot.getItemId()).writeByte("moss".equals(event) ? (byte)0 : (byte)1).dispatch();
                    return false;
                }
                return false;
            }
            if ("menu".equals(event)) {
                PageView optionsPage;
                if ((optionsPage = Game.getRoot().getPage()) == null) {
                    optionsPage = (PageView)Game.openPage("optn.bxml", MainMIDlet.buildOptions("reql"));
                    Game.getRoot().setPage(optionsPage);
                }
                final RecordList list = optionsPage.getHandler().getCell("opts");
                // Nothing to show unless a non-empty bag slot or equipped item is selected
                if (slotItem == null || slotItem.empty) {
                    if (equippedItem == null) {
                        TutorialGuide.INSTANCE.handle(event, args);
                        return false;
                    }
                    if (equippedItem.empty) {
                        TutorialGuide.INSTANCE.handle(event, args);
                        return false;
                    }
                }
                // Only equipment gets an options menu here. Any other selected item shows the
                // EQUPAK_SHOWPOP dialog.
                if ((slotItem != null && slotItem.getItem().isTypeOf("equp")) || (equippedItem != null && equippedItem.isTypeOf("equp"))) {
                    // The name of the focused row's parent list shows where the item is. "bg0"
                    // means the bag, so equp, drop1 and comp are offered. Any other parent means a
                    // worn item, so eqdi (take off) is offered instead.
                    final String containerName = ((ListContainer)documentView.getFocusedBox().findByText("bg0")).getManager().getFocused().parent.getText();
                    for (Node node = list.getFirst(); node != null; node = node.getNext()) {
                        final DataProvider option;
                        final String actionName = (option = (DataProvider)node).getValue("action").toString();
                        if ("msg".equals(actionName)) {
                            option.setBoolean("value", true);
                        }
                        else if ("equp".equals(actionName) || "drop1".equals(actionName) || "comp".equals(actionName)) {
                            if ("bg0".equals(containerName)) {
                                option.setBoolean("value", true);
                            }
                            else {
                                option.setBoolean("value", false);
                            }
                        }
                        else if ("equpb".equals(actionName)) {
                            if ("bg0".equals(containerName)) {
                                // equpb and bind are offered only for unbound items, and equpb
                                // only from the bag. mosa is always on and mosp always off in this
                                // menu. cston needs a stonm count above 0.
                                if ((slotItem != null && !((GameItem)slotItem.getItem()).isBound()) || (equippedItem != null && !equippedItem.isBound())) {
                                    option.setBoolean("value", true);
                                }
                                else {
                                    option.setBoolean("value", false);
                                }
                            }
                            else {
                                option.setBoolean("value", false);
                            }
                        }
                        else if ("eqdi".equals(actionName)) {
                            if (!"bg0".equals(containerName)) {
                                option.setBoolean("value", true);
                            }
                            else {
                                option.setBoolean("value", false);
                            }
                        }
                        else if ("mosa".equals(actionName)) {
                            option.setBoolean("value", true);
                        }
                        else if ("mosp".equals(actionName)) {
                            option.setBoolean("value", false);
                        }
                        else if ("cston".equals(actionName)) {
                            if ((slotItem != null && ((GameItem)slotItem.getItem()).getShort("stonm") > 0) || (equippedItem != null && equippedItem.getShort("stonm") > 0)) {
                                option.setBoolean("value", true);
                            }
                            else {
                                option.setBoolean("value", false);
                            }
                        }
                        else if ("bind".equals(actionName)) {
                            if ((slotItem != null && !((GameItem)slotItem.getItem()).isBound()) || (equippedItem != null && !equippedItem.isBound())) {
                                option.setBoolean("value", true);
                            }
                            else {
                                option.setBoolean("value", false);
                            }
                        }
                        else {
                            option.setBoolean("value", false);
                        }
                    }
                    Game.getRoot().addItem(optionsPage);
                }
                else {
                    MainMIDlet.buildFirmDialog(Game.getString("EQUPAK_SHOWPOP"));
                }
                TutorialGuide.INSTANCE.handle(event, args);
                return false;
            }
            if ("msg".equals(event)) {
                final GameItem item;
                // Equipment shows its tooltip, built with true for a worn item and false for a bag
                // item. Pets and other types show a label read from slotItem, so those two paths
                // expect a bag slot to be selected.
                if ((item = ((slotItem != null) ? ((GameItem)slotItem.getItem()) : equippedItem)).isTypeOf("pet")) {
                    MainMIDlet.buildFirmDialog(slotItem.getItem().getLabel());
                }
                else if (item.isTypeOf("equp")) {
                    String tooltip;
                    if (slotItem != null) {
                        tooltip = MenuHandler.INSTANCE.buildTooltip(item, false);
                    }
                    else {
                        tooltip = MenuHandler.INSTANCE.buildTooltip(item, true);
                    }
                    MainMIDlet.buildFirmDialog(tooltip);
                }
                else {
                    MainMIDlet.buildFirmDialog(slotItem.getItem().getLabel());
                }
                return false;
            }
            if ("equp".equals(event)) {
                final String flashName;
                // The set index is the focused box's text after two characters. For example, a box
                // named "xx2" gives set 2. The page byte sent is 0.
                sendEquip((byte)1, Integer.parseInt((flashName = documentView.getFocusedBox().getText()).substring(2)), 0, slotItem);
                TutorialGuide.INSTANCE.handle(event, args);
                return false;
            }
            if ("equpb".equals(event)) {
                final String flashName;
                sendEquip((byte)10, Integer.parseInt((flashName = documentView.getFocusedBox().getText()).substring(2)), 0, slotItem);
                return false;
            }
            if ("eqdi".equals(event)) {
                final String flashName;
                // Here the set index is only the last character of the box text, so one digit.
                // Command (4, 2) sends that index with the worn item's "part" name.
                final int setIndex = Integer.parseInt((flashName = documentView.getFocusedBox().getText()).substring(flashName.length() - 1));
                final String part = (String)equippedItem.getValue("part");
                ItemController.packets.createCommand((byte)4, (byte)2).writeInt(setIndex).writeString(part).dispatch();
                return false;
            }
            if ("bind".equals(event)) {
                // The id comes from the bag slot's item id or the worn item's own id, whichever is
                // selected.
                ItemController.packets.createCommand((byte)4, (byte)4).writeInt((slotItem != null) ? slotItem.getItemId() : equippedItem.getId()).dispatch();
                return false;
            }
            if ("mosa".equals(event) || "mosp".equals(event)) {
                // Scans main-slot positions 0 up to capacity - 1 and stops at the first non-empty
                // "stone" item. With no stone, STONE_INSER is shown and no popup opens.
                boolean hasStone = false;
                final ItemPack mainSlot = PlayerScreen.current.getState().getMainSlot();
                final int capacity = mainSlot.getInt2("capc");
                for (int i = 0; i < capacity; ++i) {
                    final DataModule item;
                    if ((item = ((ItemSlot)mainSlot.getItems().get(i)).getItem()) != null) {
                        if (!item.empty && item.isTypeOf("stone")) {
                            hasStone = true;
                            break;
                        }
                    }
                }
                if (!hasStone) {
                    MainMIDlet.buildFirmDialog(Game.getString("STONE_INSER"));
                    return false;
                }
                if ("mosa".equals(event)) {
                    // mosa opens popup "moss" and shows MOSAIC_RULE. mosp instead shows a
                    // two-button dialog whose buttons raise "mspb" and "close".
                    ChatHandler.openPopupWithArg("moss", 3);
                    MainMIDlet.buildFirmDialog(Game.getString("MOSAIC_RULE"));
                }
                else {
                    MainMIDlet.buildDialog(Game.getString("MOSAIC_RULE_1"), new String[] { "\u4f7f\u7528", "\u8fd4\u56de" }, new String[] { "mspb", "close" });
                }
                return false;
            }
            else if ("mspb".equals(event)) {
                // mspb opens popup "mspa". This branch then falls through to the final return
                // true.
                ChatHandler.openPopupWithArg("mspa", 3);
            }
            else {
                if ("drop1".equals(event)) {
                    // drop1 and comp on this screen read slotItem, so they expect the bag row to
                    // be selected; the menu offers them only for the bag list.
                    MainMIDlet.buildInputWithMax("inpu", slotItem.getInt2("num"), slotItem.getInt2("num"));
                    return false;
                }
                if ("comp".equals(event)) {
                    sendRequest(slotItem.getItem().getId(), (byte)0);
                    return false;
                }
                if ("cston".equals(event)) {
                    // cston sends command (4, 11) with the id of the bag item or of the worn item.
                    final DataModule item = (slotItem != null) ? ((GameItem)slotItem.getItem()) : equippedItem;
                    ItemController.packets.createCommand((byte)4, (byte)11).writeInt(item.getId()).dispatch();
                    return false;
                }
            }
            return true;
        }
        // Events on any other screen are left unhandled.
        return true;
    }

    private static void setPageValue(final DataProvider option, final int pageId) {
        // An option is enabled if and only if the target page has a capacity above 0.
        if (PlayerScreen.current.getState().getSlot(pageId).getInt2("capc") > 0) {
            option.setBoolean("value", true);
            return;
        }
        option.setBoolean("value", false);
    }

    private static void setAllPagesValue(final DataProvider option) {
        // Checks pages 0 to 3 in order and enables the option at the first page whose capacity is
        // 0 or less. For example, capacities 10, 10, 0, 0 stop at page 2 with true. If all four
        // pages have capacity, the flag ends up false.
        for (int i = 0; i < 4; ++i) {
            if (PlayerScreen.current.getState().getSlot(i).getInt2("capc") <= 0) {
                option.setBoolean("value", true);
                return;
            }
            option.setBoolean("value", false);
        }
    }

    /**
     * Shortcuts can be set only from page 0, and only for a non-empty slot holding a prop whose
     * cnuse and cnubt attributes are both non-zero. Each refusal shows its own dialog and returns
     * false.
     */
    private boolean setShortcut(final int key, final int page, final ItemSlot itemSlot) {
        if (page != 0) {
            MainMIDlet.buildFirmDialog(Game.getString("SHORTKEY_SET_6"));
            return false;
        }
        if (itemSlot.empty) {
            MainMIDlet.buildFirmDialog(Game.getString("SHORTKEY_SET_5"));
            return false;
        }
        final GameItem gameItem;
        if ((gameItem = (GameItem)itemSlot.getItem()).isTypeOf("prop") && !gameItem.isAttributeZero("cnuse") && !gameItem.isAttributeZero("cnubt")) {
            // The key maps to "p_" plus the item id; for example, key 3 and id 507 store "p_507".
            // The map is saved before the confirmation dialog, which shows the key and the item
            // name.
            SkillCommandHandler.shortcutMap.put(new Integer(key), new StringBuffer().append("p_").append(gameItem.getId()).toString());
            SkillCommandHandler.saveShortcuts();
            MainMIDlet.buildFirmDialog(Game.formatText("SHORTKEY_SET_3", new String[] { new StringBuffer().append("").append(key).toString(), gameItem.getName() }));
            return true;
        }
        MainMIDlet.buildFirmDialog(Game.getString("SHORTKEY_SET_7"));
        return false;
    }

    public final void onRemoved(final int value) {
    }

    /**
     * No periodic work; execute reports false each time.
     */
    public final boolean execute(final int value) {
        return false;
    }

    /**
     * handles reports no command. Incoming commands are processed in accepts, which returns false
     * for codes not listed there.
     */
    public final boolean handles(final Command2 command) {
        return false;
    }

    public final boolean accepts(final Command2 command) {
        switch (command.versionCode()) {
            // Runs only while document "tf" is a DocumentView. It focuses tab and bag list
            // cycleIndex, then calls onEquip for each of the four parts with the item from set
            // cycleIndex and the item from set prevIndex(cycleIndex).
            case 518: {
                final Component current;
                if ((current = Game.getRoot().findByText("tf")) instanceof DocumentView) {
                    ((DocumentView)current).setFocusedBox((Box)Game.getRoot().getCurrentManager().getHost().findByText(new StringBuffer().append("tb").append(this.cycleIndex).toString()));
                    refreshPageSlot((byte)this.cycleIndex);
                    final int prevIndex = PlayerScreen.current.prevIndex(this.cycleIndex);
                    for (int i = 0; i < this.slotNames.length; ++i) {
                        final GameItem newItem = (GameItem)((DataModule)PlayerScreen.current.getState().getSkills().get(this.cycleIndex)).getModule(this.slotNames[i]);
                        final GameItem oldItem = (GameItem)((DataModule)PlayerScreen.current.getState().getSkills().get(prevIndex)).getModule(this.slotNames[i]);
                        PlayerScreen.current.onEquip(this.slotNames[i], newItem, oldItem);
                    }
                }
                return true;
            }
            case 520: {
                // Sets the page's capacity and gid, then appends that many new empty slots. For
                // example, capacity 12 adds 12 slots to whatever the pack already holds.
                final byte pageId = command.readByte();
                final short capacity = command.readShort();
                final ItemPack pack;
                (pack = PlayerScreen.current.getState().getSlot(pageId)).setInt2("capc", capacity);
                pack.setInt2("gid", pageId);
                for (int i = 0; i < capacity; ++i) {
                    pack.getItems().add((Node)new ItemSlot());
                }
                pack.refresh();
                return true;
            }
            case 1023: {
                final PetUnit bagItems = PlayerScreen.current.getState();
                final byte equipId = PlayerScreen.current.getEquipId();
                // Each entry is an item id and a field count, followed by that many field names,
                // each read with its value by applyValue. Fields go to the bag slot holding the
                // item, and that slot refreshes only for "wearcur".
                final short count = command.readShort();
                for (int i = 0; i < count; ++i) {
                    final int itemId = command.readInt();
                    final short fieldCount = command.readShort();
                    final ItemSlot slot;
                    if ((slot = bagItems.getMainSlot().findSlot(itemId)) != null && !slot.empty) {
                        for (int j = 0; j < fieldCount; ++j) {
                            final String field = command.readString();
                            slot.getItem().applyValue(field, command);
                            if (field.equals("wearcur")) {
                                slot.refresh();
                            }
                        }
                        continue;
                    }
                    // Not in the bag: look for the item among the worn equipment
                    for (int j = 0; j < fieldCount; ++j) {
                        final String field = command.readString();
                        final DataModule equipSet = (DataModule)bagItems.getSkills().get(equipId);
                        final int length = PetUnit.equipSlots.length;
                        boolean applied = false;
                        for (int k = 0; k < length; ++k) {
                            final String part = PetUnit.equipSlots[k];
                            final DataModule equipped;
                            if ((equipped = equipSet.getModule(part)) != null && !equipped.empty && equipped.getInt2("id") == itemId) {
                                final GameItem before;
                                (before = new GameItem()).copyFrom(equipped);
                                equipped.applyValue(field, command);
                                if (equipped.getInt2("wearcur") <= 0) {
                                    PlayerScreen.current.onEquip(part, (GameItem)equipped, before);
                                }
                                else if (before.getInt2("wearcur") <= 0 && equipped.getInt2("wearcur") > 0) {
                                    PlayerScreen.current.onEquip(part, (GameItem)equipped, before);
                                }
                                if (field.equals("wearcur")) {
                                    // A weapon-hand part with wearcur above 0 and a stonm of at
                                    // least 7 changes the body colour to the dominant colour,
                                    // rebuilds the body and speaks "amt".
                                    if (equipped.getInt2("wearcur") > 0 && (part.equals("lhand") || part.equals("rhand")) && equipped.getByte("stonm") >= 7) {
                                        final String color = PlayerScreen.current.getDominantColor();
                                        PlayerScreen.current.getState().setString("weal", color);
                                        PlayerScreen.current.rebuildBody();
                                        PlayerScreen.current.speak("amt");
                                    }
                                    equipped.refresh();
                                }
                                applied = true;
                                break;
                            }
                        }
                        if (!applied) {
                            // A field for an item found nowhere is applied to a throwaway
                            // equipment item, so its value is still read from the command before
                            // the next field.
                            final GameItem unknown = new GameItem();
                            unknown.definition = DataModule.loadDefinition("equp");
                            unknown.applyValue(field, command);
                        }
                    }
                }
                // The top badge is set from needsRepair once, after all updates have been applied.
                MapScreen.showTopBadge = PlayerScreen.current.needsRepair();
                return true;
            }
            case 1025:
            case 1034: {
                // Both strings are always read. Only kind "ether" together with part "lhand" shows
                // EQUP_UPDATA.
                final String kind = command.readString();
                final String part = command.readString();
                if ("ether".equals(kind) && "lhand".equals(part)) {
                    MainMIDlet.buildFirmDialog(Game.getString("EQUP_UPDATA"));
                }
                return true;
            }
            case 1026: {
                // Clears the main slot's file name and signals "fname", but only while the
                // equipment screen is current.
                if ("reql".equals(Game.getDesktop().getScreen().getCurrent().getText())) {
                    PlayerScreen.current.getState().getMainSlot().fileName = "";
                    PlayerScreen.current.getState().getMainSlot().onFieldChanged("fname");
                }
                return true;
            }
            case 1027: {
                // The item is read straight from the command's input stream as "equp". With a menu
                // task active, its label goes to the accept dialog; otherwise its tooltip is
                // shown.
                final GameItem gameItem = (GameItem)DataModule.createModule(command.data.input, "equp", null);
                final String tooltip = MenuHandler.INSTANCE.buildTooltip(gameItem, false);
                if (MenuController.INSTANCE.currentTask != null) {
                    MenuController.showAcceptDialog(gameItem.getLabel());
                }
                else {
                    MainMIDlet.buildFirmDialog(tooltip);
                }
                return true;
            }
            case 1028:
            case 1029:
            case 1035: {
                // The item data comes first in the stream. A 1029 command then also carries a
                // sound name, so that string is read after the module.
                final DataModule module = DataModule.createModule(command.data.input, "equp", null);
                if (command.versionCode() == 1029) {
                    Game.playSound(command.readString());
                }
                final ItemSlot slot;
                // The update is copied into the bag item with the same id if there is one.
                // Otherwise it goes to the worn part with that id, if any.
                if ((slot = PlayerScreen.current.getState().getMainSlot().findSlot(module.getId())) != null) {
                    final GameItem gameItem;
                    (gameItem = (GameItem)slot.getItem()).copyFrom(module);
                    gameItem.refresh();
                }
                else {
                    final GameItem gameItem;
                    if ((gameItem = PlayerScreen.current.findEquippedPart(module.getId())) != null) {
                        // copyFrom replaces every field; the worn copy keeps its part name (eqdi sends it)
                        final String part = gameItem.getString2("part");
                        gameItem.copyFrom(module);
                        gameItem.setString("part", part);
                        gameItem.refresh();
                        // For 1029 only, a worn item with a non-empty "apos" value triggers the
                        // same recolour, body rebuild and "amt" speech as in the 1023 case.
                        if (command.versionCode() == 1029 && !"".equals(gameItem.getString2("apos"))) {
                            final String color = PlayerScreen.current.getDominantColor();
                            PlayerScreen.current.getState().setString("weal", color);
                            PlayerScreen.current.rebuildBody();
                            PlayerScreen.current.speak("amt");
                        }
                    }
                }
                return true;
            }
            case 1031: {
                MainMIDlet.buildFirmDialog(command.readString());
                return true;
            }
            case 1282: {
                // Prop data read from the stream. The label goes to the accept dialog while a menu
                // task is active, otherwise to a plain dialog.
                final GameItem gameItem = (GameItem)DataModule.createModule(command.data.input, "prop", null);
                if (MenuController.INSTANCE.currentTask != null) {
                    MenuController.showAcceptDialog(gameItem.getLabel());
                }
                else {
                    MainMIDlet.buildFirmDialog(gameItem.getLabel());
                }
                return true;
            }
            case 1283:
                return true;
            case 1284:
                // The message string is read in whichever branch runs.
                if (MenuController.INSTANCE.currentTask != null) {
                    MenuController.showAcceptDialog(command.readString());
                }
                else {
                    MainMIDlet.buildFirmDialog(command.readString());
                }
                return true;
            case 1786: {
                final byte pageId = command.readByte();
                // Only the "capc" field is handled. Growing from 8 to 12 appends 4 empty slots,
                // while a smaller value changes capc without adding or removing slots. For any
                // other field name nothing more is read.
                if ("capc".equals(command.readString())) {
                    final int oldCapacity = PlayerScreen.current.getState().getSlot(pageId).getInt2("capc");
                    PlayerScreen.current.getState().getSlot(pageId).setInt2("capc", command.readShort());
                    final int newCapacity = PlayerScreen.current.getState().getSlot(pageId).getInt2("capc");
                    final ItemPack pack = PlayerScreen.current.getState().getSlot(pageId);
                    final int added = newCapacity - oldCapacity;
                    for (int i = 0; i < added; ++i) {
                        pack.getItems().add((Node)new ItemSlot());
                    }
                    pack.onFieldChanged("items");
                }
                return true;
            }
            case 1787: {
                // A count followed by that many entries in updateItem's format. 1788 carries a
                // single entry.
                final int count = command.readInt();
                for (int i = 0; i < count; ++i) {
                    updateItem(command);
                }
                return true;
            }
            case 1788:
                updateItem(command);
                return true;
            case 1789: {
                final int count = command.readInt();
                for (int i = 0; i < count; ++i) {
                    // Each entry is a page byte and an "itmz" slot. Its data replaces the slot at
                    // the same index on that page, which is then refreshed.
                    final byte pageId = command.readByte();
                    final ItemPack pack = PlayerScreen.current.getState().getSlot(pageId);
                    final DataModule update = (ItemSlot)DataModule.createModule(command.data.input, "itmz", null);
                    final ItemSlot slot;
                    (slot = pack.getSlot(update.getShort("index"))).copyFrom(update);
                    slot.refresh();
                }
                return true;
            }
            case 1790: {
                final int count = command.readInt();
                for (int i = 0; i < count; ++i) {
                    final byte pageId = command.readByte();
                    final ItemPack pack = PlayerScreen.current.getState().getSlot(pageId);
                    final ItemSlot received;
                    // Each new entry becomes a fresh slot built from its index, category, item id
                    // and count. Its item data is cached under the category before the slot is
                    // added to the page.
                    final ItemSlot created = MenuHandler.createItem((received = (ItemSlot)DataModule.createModule(command.data.input, "itmz", null)).getShort("index"), received.getString2("cate"), received.getItemId(), received.getShort("num"));
                    MenuHandler.cacheItem((GameItem)received.getItem(), received.getString2("cate"));
                    pack.addItem(created);
                }
                return true;
            }
            case 1793:
                return true;
            case 1794:
                return true;
            case 1795: {
                final byte pageId = command.readByte();
                // Replaces a whole page with the list read from the command, using the page id as
                // the list id.
                final ItemPack pack = MenuHandler.INSTANCE.readItemList(command, (short)pageId);
                PlayerScreen.current.getState().setSlot(pageId, pack);
                return true;
            }
            case 1797:
                return true;
            case 1798: {
                final short listId = command.readShort();
                // The item list comes first, then a count of extra data blocks, each a kind string
                // followed by its data. All of it is read before any screen work.
                final ItemPack depotItems = MenuHandler.INSTANCE.readItemList(command, listId);
                final short dataCount = command.readShort();
                for (int i = 0; i < dataCount; ++i) {
                    final String kind = command.readString();
                    MenuHandler.INSTANCE.readItemData(command, kind);
                }
                if (this.depotScreen == null) {
                    final DataProvider dataProvider;
                    (dataProvider = new DataProvider()).setValue("nrna", "");
                    dataProvider.setValue("rbag", PlayerScreen.current.lookupValue("rbag"));
                    dataProvider.setValue("depot", (Object)depotItems);
                    this.depotScreen = MainMIDlet.loadDocument("depot", dataProvider);
                }
                else {
                    final ItemPack itemPack;
                    (itemPack = (ItemPack)this.depotScreen.getHandler().getValue("depot")).setItems(depotItems.getItems());
                    itemPack.onFieldChanged("items");
                }
                this.depotScreen.showDisplay();
                return true;
            }
            case 1799: {
                // All four fields are read first, whatever the current screen. The item is removed
                // from the depot pack only while the depot screen is current.
                final short index = command.readShort();
                final int itemId = command.readInt();
                final String category = command.readString();
                final short num = command.readShort();
                final Component focused = Game.getDesktop().getScreen().getCurrent();
                if ("depot".equals(focused.getText())) {
                    final DataProvider handler;
                    (handler = focused.getHandler()).setValue("nrna", "");
                    final ItemPack itemPack = (ItemPack)handler.getValue("depot");
                    itemPack.removeItem(index, category, itemId, num);
                }
                return true;
            }
            case 1800: {
                final Component focused = Game.getDesktop().getScreen().getCurrent();
                // The entry count and the entries themselves are read only while the depot screen
                // is current.
                if ("depot".equals(focused.getText())) {
                    final DataProvider handler;
                    (handler = focused.getHandler()).setValue("nrna", "");
                    final ItemPack itemPack = (ItemPack)handler.getValue("depot");
                    final short count = command.readShort();
                    for (int i = 0; i < count; ++i) {
                        final short index = command.readShort();
                        final int itemId = command.readInt();
                        itemPack.addItem(MenuHandler.createItem(index, command.readString(), itemId, command.readShort()));
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    public static void refreshPageSlot(final byte pageId) {
        // Focuses the first row of list "bg0" inside box "pa<pageId>". For example, pageId 1 uses
        // "pa1".
        final Component container;
        (container = (ListContainer)Game.getRoot().getCurrentManager().getHost().findByText(new StringBuffer().append("pa").append(pageId).toString()).findByText("bg0")).getManager().setFocused(container.getFirstChild());
    }

    /**
     * Rejects only an amount that is 0 or more and above the slot's count, showing NUM_MES3. For
     * example, with num 5, an amount of 7 fails and 3 passes; negative amounts pass.
     */
    private static boolean checkNumber(final int amount, final ItemSlot itemSlot) {
        final short num = itemSlot.getShort("num");
        if (amount >= 0 && amount > num) {
            MainMIDlet.buildFirmDialog(Game.getString("NUM_MES3"));
            return false;
        }
        return true;
    }

    private static void sendMove(final ItemSlot itemSlot, final int fromPage, final int toPage, final short num) {
        // Command (7, 2) fields in order: source page, slot index, category, item id, count,
        // target page.
        ItemController.packets.createCommand((byte)7, (byte)2).writeByte((byte)fromPage).writeShort(itemSlot.getShort("index")).writeString(itemSlot.getString2("cate")).writeInt(itemSlot.getItem().getId()).writeShort(num).writeByte((byte)toPage).dispatch();
    }

    private static void sendEquip(final byte action, final int setIndex, final int page, final ItemSlot itemSlot) {
        // The action becomes the command's second byte; handle uses 1 for equp and 10 for equpb.
        // It is followed by the set index, page, slot index and item id.
        ItemController.packets.createCommand((byte)4, action).writeInt(setIndex).writeByte((byte)page).writeShort(itemSlot.getShort("index")).writeInt(itemSlot.getItemId()).dispatch();
    }

    private static void sendSlotMove(final int page, final ItemSlot itemSlot, final int num) {
        // Command (7, 1) fields in order: page, slot index, category, item id, and the amount
        // narrowed to a short.
        ItemController.packets.createCommand((byte)7, (byte)1).writeByte((byte)page).writeShort(itemSlot.getShort("index")).writeString(itemSlot.getString2("cate")).writeInt(itemSlot.getItem().getId()).writeShort((short)num).dispatch();
    }

    public static void sendRequest(final int itemId, final byte mode) {
        // Command (4, 7) carries the item id and a mode byte. Both callers in this class pass mode
        // 0.
        ItemController.packets.createCommand((byte)4, (byte)7).writeInt(itemId).writeByte(mode).dispatch();
    }

    private static void sendDrop(final byte page, final short num, final ItemSlot itemSlot) {
        // Command (7, 8) writes page byte 0, then slot index, category, item id and count. Both
        // callers pass page 0.
        ItemController.packets.createCommand((byte)7, (byte)8).writeByte((byte)0).writeShort(itemSlot.getShort("index")).writeString(itemSlot.getString2("cate")).writeInt(itemSlot.getItemId()).writeShort(num).dispatch();
    }

    private static void sendDepotMove(final short index, final String category, final int itemId, final short num) {
        // Unlike the other move commands, this one writes the item id before the category and has
        // no page byte.
        ItemController.packets.createCommand((byte)7, (byte)7).writeShort(index).writeInt(itemId).writeString(category).writeShort(num).dispatch();
    }

    public static void showItemInfo(final GameItem gameItem) {
        // Equipment shows its bag-style tooltip (false); any other item shows its label.
        if (gameItem.isTypeOf("equp")) {
            MainMIDlet.buildFirmDialog(MenuHandler.INSTANCE.buildTooltip(gameItem, false));
            return;
        }
        MainMIDlet.buildFirmDialog(gameItem.getLabel());
    }

    private static void updateItem(final Command2 command) {
        // Reads page, index, category, item id and count, in that order, and removes that count
        // from the page. The screen is refreshed only when rpag, reql or depot is current.
        final byte pageId = command.readByte();
        final short index = command.readShort();
        final String category = command.readString();
        final int itemId = command.readInt();
        final short num = command.readShort();
        PlayerScreen.current.getState().getSlot(pageId).removeItem(index, category, itemId, num);
        final String screenName = Game.getDesktop().getScreen().getCurrent().getText();
        if (!"rpag".equals(screenName) && !"reql".equals(screenName) && !"depot".equals(screenName)) {
            return;
        }
        final ItemPack itemPack;
        final ItemSlot slot;
        // An emptied slot clears the file name and message. Otherwise the file name becomes the
        // slot's item text followed by its "xnum" value, and the message becomes the item's
        // subtitle. Both paths signal "fname" and speak "rmes".
        if ((slot = (itemPack = PlayerScreen.current.getState().getSlot(pageId)).getSlot(index)).empty) {
            itemPack.fileName = "";
            PlayerScreen.current.message = "";
            itemPack.onFieldChanged("fname");
            PlayerScreen.current.speak("rmes");
            return;
        }
        itemPack.fileName = new StringBuffer().append(slot.getItemText()).append((String)slot.lookupValue("xnum")).toString();
        PlayerScreen.current.message = slot.getItem().getSubtitle();
        itemPack.onFieldChanged("fname");
        PlayerScreen.current.speak("rmes");
    }

    public final void clearDepot() {
        // Forces the next 1798 command to load a new depot document instead of refilling the old
        // one.
        this.depotScreen = null;
    }

    public static int getPageIndex() {
        final DocumentView documentView;
        final String pageName;
        // Parses the focused page box's text after its first two characters, as the rpag branch
        // does. For example, "pg2" gives 2, and text with no number there makes parseInt throw.
        return Integer.parseInt((pageName = (documentView = (DocumentView)Game.getRoot().findByText("tf")).getFocusedBox().getText()).substring(2, pageName.length()));
    }

    static {
        // Static initialisers run in source order, so packets is already set when this instance is
        // created.
        ItemController.instance = new ItemController();
    }
}
