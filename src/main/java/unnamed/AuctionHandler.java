/*
 * Runs the auction and want-to-buy screens. handle() receives a UI action, branches on the text of
 * the current screen, and then either builds option menus and input dialogs or sends commands
 * through the static packetFactory. accepts() takes incoming commands by versionCode. It either
 * refills the current screen's DataProvider with page fields ("pf", "pn", "pfpn", "cnum") and
 * "rpmi" rows, or re-requests the list. Both paths share state held on the singleton: the focused
 * row, the last search keys, the page offset, the selected slot and the chosen quantity.
 * openScreen seeds every list screen, so paging depends on the first reply having set "cnum".
 */
package unnamed;

import com.ea.product.MainMIDlet;

import javax.microedition.lcdui.Image;

/**
 * One shared instance serves as both the UI action handler (handle) and the incoming-command
 * handler (accepts). handle returns false once it has dealt with an action, and true when it does
 * not know the screen or the action.
 */
public final class AuctionHandler implements PacketHandler, FrameListener {

    /**
     * Built once at class initialisation from MainMIDlet.gameMenu. Every outgoing command is
     * created from it with createCommand(group, type), filled with write calls in a fixed order,
     * and sent with dispatch(). Group 10 covers most of the auction traffic.
     */
    private static CommandSource packetFactory = MainMIDlet.gameMenu;
    public static AuctionHandler instance = new AuctionHandler();
    /**
     * Public so other code can set it. The "rauct" actions read it as the item to list, and it is
     * set back to null when a listing succeeds (versionCode 2563).
     */
    public ItemSlot selectedSlot = null;
    /**
     * Row data of the list entry that had focus when "menu" was chosen. Later actions on the same
     * screen read its "id", "itid", "type", "jpj", "ykj" and "moty" values.
     */
    private DataProvider currentEntry = null;
    /**
     * Holds three search keys and starts as three empty strings. Only a "serh" action overwrites
     * them. The auction search screen and the want-buy search screen share this array, so keys
     * typed on one screen carry over to the other.
     */
    private String[] searchKeys = new String[] { "", "", "" };
    /**
     * Row offset produced by calcPageOffset. The page-stepping helpers update it before each list
     * request, and accepts reuses it to re-request the same page.
     */
    private short pageOffset = 0;
    /**
     * Item count for the next listing. It is reset to 1 for single items and sent as one byte by
     * "send".
     */
    private byte quantity = 1;
    /**
     * Currency icons. loadIcons fills each one lazily the first time a list row is read.
     */
    private Image goldIcon;
    private Image silverIcon;
    private Image copperIcon;
    /**
     * Placeholder image, loaded once on "yxpm". It is written back into "pitm" after a listing
     * succeeds, so the form goes back to its empty look.
     */
    private AbstractModel itemBackground;
    private TextInput pendingTask;

    {
        this.pendingTask = null;
    }
    
    public final void onAdded() {
    }

    /**
     * Picks the branch from the current screen's text, then from the action string. args carries
     * the values the UI sent, and their order differs per action (see "send" and "wbuy"). Most
     * branches fetch the screen's DataProvider again and return early when there is no current
     * component.
     */
    public final boolean handle(Object action, Object[] args) {
        // Unlike the branches below, this line does not check getCurrent() for null, so a current
        // screen must exist whenever handle is called.
        String screenId = Game.getRoot().getScreen().getCurrent().getText();
        // All four text actions on this screen reject empty input with the CODE_NULL dialog, and
        // only send a command once the text is non-empty.
        if ("cfac".equals(screenId)) {
            if ("awget".equals(action)) {
                // The root handler supplies the "awid" integer that is sent together with the
                // typed code.
                DataProvider data = Game.getRoot().getHandler();
                String value = args[0].toString();
                // GameMenuHandler gets "!risk" before the empty check, so that call happens
                // whether or not the code is then sent.
                GameMenuHandler.instance.handle("!risk", new String[0]);
                if ("".equals(value)) {
                    MainMIDlet.buildFirmDialog(Game.getString("CODE_NULL"));
                    return false;
                }
                // Group 14, type 17: an int from "awid" followed by the typed text.
                packetFactory.createCommand((byte) 14, (byte) 17)
                        .writeInt(data.getInt("awid"))
                        .writeString(args[0].toString())
                        .dispatch();
                return false;
            }
            if ("cfac".equals(action)) {
                String value = args[0].toString();
                if ("".equals(value)) {
                    MainMIDlet.buildFirmDialog(Game.getString("CODE_NULL"));
                    return false;
                }
                // Group 12, type 1 carries only the typed text.
                packetFactory.createCommand((byte) 12, (byte) 1)
                        .writeString(value)
                        .dispatch();
                return false;
            }
            if ("fadd".equals(action)) {
                String value = args[0].toString();
                if ("".equals(value)) {
                    MainMIDlet.buildFirmDialog(Game.getString("CODE_NULL"));
                    return false;
                }
                // Group 16, type 27 with the typed text; "badd" below uses type 28 in the same
                // layout.
                packetFactory.createCommand((byte) 16, (byte) 27)
                        .writeString(value)
                        .dispatch();
                return false;
            }
            if ("badd".equals(action)) {
                String value = args[0].toString();
                if ("".equals(value)) {
                    MainMIDlet.buildFirmDialog(Game.getString("CODE_NULL"));
                    return false;
                }
                packetFactory.createCommand((byte) 16, (byte) 28)
                        .writeString(value)
                        .dispatch();
                return false;
            }
            return true;
        } 
        if ("risk".equals(screenId)) {
            if ("batn".equals(action)) {
                // The "nmenu" component is loaded once and cached on currentTarget.menu. Later
                // selections re-add that cached component to the root instead of loading it again.
                if (GameMenuHandler.currentTarget.menu == null) {
                    GameMenuHandler.currentTarget.menu = MainMIDlet.loadResult("nmenu", GameMenuHandler.currentTarget, true);
                    GameMenuHandler.currentTarget.menu.setText("nmenu");
                } else {
                    Game.getRoot().addItem(GameMenuHandler.currentTarget.menu);
                }
                return false;
            }
            if ("auct".equals(action)) {
                // Builds a six-entry option list from the "rauct" property model. Each entry's key
                // comes back later as an action on this same screen.
                DataProvider data = new DataProvider();
                PropertyModel menu = PropertyModel.load("rauct");
                data.bindCell("opts", MainMIDlet.buildItem(menu, "lljp"));
                data.bindCell("opts", MainMIDlet.buildItem(menu, "yxpm"));
                data.bindCell("opts", MainMIDlet.buildItem(menu, "wopm"));
                data.bindCell("opts", MainMIDlet.buildItem(menu, "lisg"));
                data.bindCell("opts", MainMIDlet.buildItem(menu, "yxsg"));
                data.bindCell("opts", MainMIDlet.buildItem(menu, "wdsg"));
                MainMIDlet.loadResult("opsp", data, true);
                return false;
            }
            if ("lljp".equals(action)) {
                // Opens the browse list with "abtg" true, then asks for the first page with type
                // 13 at offset 0.
                openScreen("ault");
                sendSortMode((short) 0);
                return false;
            }
            if ("yxpm".equals(action)) {
                // Loaded through the model cache only once. Later openings reuse the same model.
                if (itemBackground == null) {
                    this.itemBackground = ModelCache.INSTANCE.loadAndCache("ui_itbg1.cpng");
                }
                DataProvider data;
                (data = new DataProvider()).setInt("mxsz", 8);
                data.setValue("pitm", this.itemBackground);
                data.setInt("srpr", 1);
                data.setInt("edpr", 0);
                data.setValue("xnum", "");
                MainMIDlet.loadDocument("rauct", data).showDisplay();
                return false;
            }
            if ("wopm".equals(action)) {
                // Opens the "ausl" list and asks for it with type 1, empty keys and offset 0.
                openScreen("ausl");
                requestAuctionList("", "", "", (short) 0);
                return false;
            }
            if ("yxsg".equals(action)) {
                DataProvider data;
                (data = new DataProvider()).setInt("mxsz", 8);
                data.setValue("pmtf", "");
                data.setInt("sgsl", 0);
                data.setInt("srpr", 0);
                MainMIDlet.loadDocument("wtob", data).showDisplay();
                return false;
            }
            if ("wdsg".equals(action)) {
                // Opens the "wblt" list and asks for it with type 8, empty keys and offset 0.
                openScreen("wblt");
                requestWantBuyList("", "", "", (short) 0);
                return false;
            }
            if ("lisg".equals(action)) {
                // Opens the want-buy search list with "abtg" true, then sends type 14 at offset 0.
                openScreen("wbsr");
                sendFilterMode((short) 0);
                return false;
            }
            return true;
        } 
        Component component;
        DataProvider data;
        // The listing form. Its actions choose the source of the item, the quantity and the
        // currency, then send the listing.
        if ("rauct".equals(screenId)) {
            if ((component = Game.getRoot().getScreen().getCurrent()) == null) {
                return false;
            }
            data = component.getHandler();
            if ("seli".equals(action)) {
                // Lets the user choose where the item comes from: an inventory slot ("pmwp") or
                // the player screen's actor ("pmcw").
                DataProvider options = new DataProvider();
                PropertyModel menu = PropertyModel.load("rauct");
                options.bindCell("opts", MainMIDlet.buildItem(menu, "pmwp"));
                options.bindCell("opts", MainMIDlet.buildItem(menu, "pmcw"));
                MainMIDlet.loadResult("optn", options, true);
                return false;
            }
            if ("pmwp".equals(action)) {
                // The chosen key is stored under "type". "send" later uses it to pick the target:
                // "pmwp" means selectedSlot, and any other value means PlayerScreen.current.actor.
                data.setValue("type", action);
                ChatHandler.openPopupWithArg("selt", 9);
                return false;
            }
            if ("pmcw".equals(action)) {
                data.setValue("type", action);
                // The shared PlayerScreen data gets state "auct" before the player list is shown,
                // so that screen knows it was opened from here.
                PlayerScreen.current.setValue("state", "auct");
                MainMIDlet.loadDocument("plst", PlayerScreen.current).showDisplay();
                return false;
            }
            if ("selt".equals(action)) {
                // Options for the chosen slot: "msg" shows item info, and "auto" takes the item as
                // the thing to list.
                DataProvider options2 = new DataProvider();
                PropertyModel menu = PropertyModel.load("ausl");
                options2.bindCell("opts", MainMIDlet.buildItem(menu, "msg"));
                options2.bindCell("opts", MainMIDlet.buildItem(menu, "auto"));
                MainMIDlet.loadResult("optn", options2, true);
                return false;
            }
            if ("msg".equals(action)) {
                // A null or empty slot ends the action without any dialog.
                if (this.selectedSlot == null) {
                    return false;
                }
                ItemSlot sel;
                if ((sel = this.selectedSlot).empty) {
                    return false;
                }
                ItemController.showItemInfo((GameItem) this.selectedSlot.getItem());
                return false;
            }
            if ("auto".equals(action)) {
                if (this.selectedSlot == null) {
                    return false;
                }
                ItemSlot sel;
                if ((sel = this.selectedSlot).empty) {
                    return false;
                }
                GameItem item = (GameItem) this.selectedSlot.getItem();
                // Accepted kinds are: equipment that is not bound; "prop", "stone" and "fmla"
                // items whose "cntra" attribute is not zero; and any "skil" item. Everything else
                // gets the AUCTION_BIND_GOODS dialog.
                if ((item.isTypeOf("equp") && !item.isBound()) || (item.isTypeOf("prop") && !item.isAttributeZero("cntra")) || (item.isTypeOf("stone") && !item.isAttributeZero("cntra")) || (item.isTypeOf("fmla") && !item.isAttributeZero("cntra")) || item.isTypeOf("skil")) {
                    // For a stack, the code asks for an amount between 1 and the slot's "num"
                    // instead of fixing the quantity now. For example, a stack of 5 allows 1 to 5.
                    if (this.selectedSlot.getInt2("num") > 1) {
                        MainMIDlet.buildInputWithMax("auct", 1, this.selectedSlot.getInt2("num"));
                        return false;
                    }
                    // A single item is always listed with quantity 1, and the form shows its icon
                    // with "x1".
                    this.quantity = 1;
                    setItemImage(data, item.lookupValue("icon"), this.quantity);
                } else {
                    MainMIDlet.buildFirmDialog(Game.getString("AUCTION_BIND_GOODS"));
                }
                return false;
            }
            if ("inau".equals(action)) {
                if (this.selectedSlot == null) {
                    return false;
                }
                ItemSlot sel;
                if ((sel = this.selectedSlot).empty) {
                    return false;
                }
                String text;
                // The typed text comes from the "inp" component's name. The quantity is set only
                // when MainMIDlet.checkNumber accepts it for this slot.
                if (MainMIDlet.checkNumber(text = ((StyledComponent) Game.getRoot().getScreen()
                        .findByText("inp")).getName(), this.selectedSlot)) {
                    // Byte.parseByte only takes -128 to 127, so the accepted amount has to fit in
                    // a byte. It is also stored in a byte field and sent as a byte.
                    byte amount = Byte.parseByte(text);
                    this.quantity = amount;
                    setItemImage(data, this.selectedSlot.lookupValue("icon"), amount);
                }
                return false;
            }
            if ("selg".equals(action)) {
                // Choosing "gold" or "slver" sets "mxsz" to 6, and any other currency sets it to
                // 8. Both price fields are reset whenever the currency changes.
                if (args[0].equals("gold") || args[0].equals("slver")) {
                    data.setInt("mxsz", 6);
                } else {
                    data.setInt("mxsz", 8);
                }
                data.setInt("srpr", 1);
                data.setInt("edpr", 0);
                return false;
            }
            // Expected args: [0] name text, [1] start price, [2] second price, [3] extra text.
            // Both prices must parse as ints, otherwise NumberFormatException is thrown before
            // anything is sent.
            if ("send".equals(action)) {
                // When "xnum" is missing, validation runs with a null target. It can then only
                // show a dialog: the first price rule that fails, or AUCTION_ITEM.
                if (data.getValue("xnum") == null) {
                    validateAuction(Integer.parseInt(args[1].toString()), Integer.parseInt(args[2].toString()), null);
                    return false;
                }
                Object typeValue;
                // If no source was ever chosen with "pmwp" or "pmcw", the action ends silently.
                if ((typeValue = data.getValue("type")) == null) {
                    return false;
                }
                DataModule target;
                if (typeValue.equals("pmwp")) {
                    target = this.selectedSlot;
                } else {
                    target = PlayerScreen.current.actor;
                }
                // The start price must be positive, and the second price must be either 0 or above
                // the start price. Only after that is the target's presence checked.
                if (!validateAuction(Integer.parseInt(args[1].toString()), Integer.parseInt(args[2].toString()), target)) {
                    return false;
                }
                String name = args[0].toString();
                String extra = args[3].toString();
                int x = Integer.parseInt(args[1].toString());
                int y = Integer.parseInt(args[2].toString());
                byte qty = this.quantity;
                String extraCopy = extra;
                String nameCopy = name;
                DataModule targetCopy = target;
                // Group 10, type 3. The layout is a zero byte, a short index, a category string
                // and an int id, followed by quantity, name, extra, start price and second price.
                Command2 command = packetFactory.createCommand((byte) 10, (byte) 3);
                // A slot sends its own "index" and "cate" and its item's id. Any other target is
                // written with index 0, category "pet" and its own id.
                if (targetCopy instanceof ItemSlot) {
                    command.writeByte((byte) 0);
                    // "index" goes through String.valueOf and Short.parseShort, so it must be
                    // numeric and within short range.
                    command.writeShort(Short.parseShort(String.valueOf(targetCopy.lookupValue("index"))));
                    command.writeString(targetCopy.getString2("cate"));
                    command.writeInt(((ItemSlot) targetCopy).getItem().getId());
                } else {
                    command.writeByte((byte) 0);
                    command.writeShort((short) 0);
                    command.writeString("pet");
                    command.writeInt(targetCopy.getId());
                }
                command.writeByte(qty).writeString(nameCopy).writeString(extraCopy)
                        .writeInt(x).writeInt(y).dispatch();
                return false;
            }
            return true;
        } 
        // Paged list opened by "wopm". It offers item details, paging, jumping to a page number,
        // and "quit" on the focused row.
        if ("ausl".equals(screenId)) {
            RootScreen screen;
            if ((screen = Game.getRoot().getScreen().getCurrent()) == null) {
                return false;
            }
            data = screen.getHandler();
            Object pageValue = data.getValue("pf");
            Object pageCountValue = data.getValue("pn");
            // "cnum" must be present, because toString is called on it. openScreen seeds it as 0
            // and applyPageInfo replaces it with the per-page count the server reports.
            byte perPage = Byte.parseByte(data.getValue("cnum").toString());
            if ("menu".equals(action)) {
                // The focused row is captured before the page checks, so "msg" and "quit" use it
                // even when the menu is not shown.
                this.currentEntry = screen.getCurrentManager().getFocused().getHandler();
                if (pageValue == null || pageCountValue == null) {
                    return false;
                }
                byte curPage = Byte.parseByte(pageValue.toString());
                byte lastPage = Byte.parseByte(pageCountValue.toString());
                DataProvider options = new DataProvider();
                PropertyModel menu = PropertyModel.load("ausl");
                options.bindCell("opts", MainMIDlet.buildItem(menu, "msg"));
                // Menu entries depend on the page. "prev" appears when the page is above 1. "next"
                // appears when the page is above 0 and below the last page. "turn" appears when
                // there are more than 3 pages. For example, page 2 of 5 gives msg, prev, next,
                // turn and quit.
                if (curPage > 1) {
                    options.bindCell("opts", MainMIDlet.buildItem(menu, "prev"));
                }
                if (curPage > 0 && curPage < lastPage) {
                    options.bindCell("opts", MainMIDlet.buildItem(menu, "next"));
                }
                if (lastPage > 3) {
                    options.bindCell("opts", MainMIDlet.buildItem(menu, "turn"));
                }
                options.bindCell("opts", MainMIDlet.buildItem(menu, "quit"));
                MainMIDlet.loadResult("optn", options, true);
                return false;
            }
            if ("msg".equals(action)) {
                if (this.currentEntry == null) {
                    return false;
                }
                Object typeValue;
                // "type" must be set on the row, or equals throws. Rows of type "pet" are asked
                // for with group 13, type 8 using "itid". Other rows use group 10, type 5 with
                // "id".
                if ((typeValue = this.currentEntry.getValue("type")).equals("pet")) {
                    packetFactory.createCommand((byte) 13, (byte) 8)
                            .writeInt(this.currentEntry.getInt("itid"))
                            .writeByte((byte) 0)
                            .dispatch();
                } else {
                    sendCommand((byte) 5, this.currentEntry.getInt("id"));
                }
                return false;
            }
            if ("prev".equals(action)) {
                if (pageValue == null) {
                    return false;
                }
                // The page field and pageOffset are updated before the request, so the request
                // already carries the new offset. For example, page 3 with 10 per page goes to
                // page 2 at offset 10.
                stepBackPage(data, Integer.parseInt(pageValue.toString()), perPage);
                requestAuctionList("", "", "", this.pageOffset);
                return false;
            }
            if ("next".equals(action)) {
                if (pageValue == null) {
                    return false;
                }
                stepForwardPage(data, Integer.parseInt(pageValue.toString()), perPage);
                requestAuctionList("", "", "", this.pageOffset);
                return false;
            }
            if ("turn".equals(action)) {
                // Asks for a page number. The "inau" branch below then reads the typed value from
                // the "inp" component.
                MainMIDlet.buildInput("auct", 1);
                return false;
            }
            if ("inau".equals(action)) {
                String text;
                // The typed page is not checked against "pn", and text that is not a number throws
                // NumberFormatException.
                setPage(data, Integer.parseInt(text = ((StyledComponent) Game.getRoot().getScreen()
                        .findByText("inp")).getName()), perPage);
                requestAuctionList("", "", "", this.pageOffset);
                return false;
            }
            if ("quit".equals(action)) {
                if (pageValue == null || pageCountValue == null || this.currentEntry == null) {
                    return false;
                }
                // The offset is recalculated from the current page rather than taken from the last
                // paging step. It is sent with the row id as group 10, type 4.
                this.pageOffset = calcPageOffset(Integer.parseInt(pageValue.toString()), perPage);
                int itemId = this.currentEntry.getInt("id");
                short offset = this.pageOffset;
                packetFactory.createCommand((byte) 10, (byte) 4)
                        .writeInt(itemId)
                        .writeShort(offset)
                        .dispatch();
                return false;
            }
            return true;
        } 
        // Browse and search list for auctions. "abtg" is true after openScreen and false after a
        // search. It decides which request refreshes the list.
        if ("ault".equals(screenId)) {
            RootScreen screen;
            if ((screen = Game.getRoot().getScreen().getCurrent()) == null) {
                return false;
            }
            data = screen.getHandler();
            Object pageValue = data.getValue("pf");
            Object pageCountValue = data.getValue("pn");
            byte perPage = Byte.parseByte(data.getValue("cnum").toString());
            if ("serh".equals(action)) {
                // A new search starts again at page 1. Clearing "abtg" makes later paging send the
                // stored keys with type 1 instead of type 13.
                data.setBoolean("abtg", false);
                data.setInt("pf", 1);
                // Copies one key per argument. More than three arguments overrun the array. Fewer
                // than three leave the remaining slots with their earlier keys.
                for (int index = 0; index < args.length; index++) {
                    this.searchKeys[index] = args[index].toString();
                }
                requestAuctionList(this.searchKeys[0], this.searchKeys[1], this.searchKeys[2], (short) 0);
                return false;
            }
            if ("menu".equals(action)) {
                this.currentEntry = screen.getCurrentManager().getFocused().getHandler();
                if (pageValue == null || pageCountValue == null || this.currentEntry == null) {
                    return false;
                }
                byte curPage = Byte.parseByte(pageValue.toString());
                byte lastPage = Byte.parseByte(pageCountValue.toString());
                DataProvider options = new DataProvider();
                PropertyModel menu = PropertyModel.load("ausl");
                // "seac" is offered only while "abtg" is false, that is, after a "serh" has run on
                // this screen.
                if (!data.getBoolean("abtg")) {
                    options.bindCell("opts", MainMIDlet.buildItem(menu, "seac"));
                }
                options.bindCell("opts", MainMIDlet.buildItem(menu, "msg"));
                if (curPage > 1) {
                    options.bindCell("opts", MainMIDlet.buildItem(menu, "prev"));
                }
                if (curPage > 0 && curPage < lastPage) {
                    options.bindCell("opts", MainMIDlet.buildItem(menu, "next"));
                }
                if (lastPage > 3) {
                    options.bindCell("opts", MainMIDlet.buildItem(menu, "turn"));
                }
                // "auct" is always offered. "ouct" appears only when the row's "ykj" value parses
                // above 0.
                options.bindCell("opts", MainMIDlet.buildItem(menu, "auct"));
                if (Integer.parseInt(this.currentEntry.getValue("ykj").toString()) > 0) {
                    options.bindCell("opts", MainMIDlet.buildItem(menu, "ouct"));
                }
                MainMIDlet.loadResult("optn", options, true);
                return false;
            }
            if ("seac".equals(action)) {
                MainMIDlet.loadResult("serc", null, true);
                return false;
            }
            if ("msg".equals(action)) {
                if (this.currentEntry == null) {
                    return false;
                }
                Object typeValue;
                if ((typeValue = this.currentEntry.getValue("type")).equals("pet")) {
                    packetFactory.createCommand((byte) 13, (byte) 8)
                            .writeInt(this.currentEntry.getInt("itid"))
                            .writeByte((byte) 0)
                            .dispatch();
                } else {
                    sendCommand((byte) 5, this.currentEntry.getInt("id"));
                }
                return false;
            }
            if ("prev".equals(action)) {
                if (pageValue == null) {
                    return false;
                }
                stepBackPage(data, Integer.parseInt(pageValue.toString()), perPage);
                boolean isTagged;
                // With "abtg" set, the refresh uses type 13 at the new offset. Otherwise it
                // repeats the stored search with type 1.
                if (isTagged = data.getBoolean("abtg")) {
                    sendSortMode(this.pageOffset);
                } else {
                    requestAuctionList(this.searchKeys[0], this.searchKeys[1], this.searchKeys[2], this.pageOffset);
                }
                return false;
            }
            if ("next".equals(action)) {
                if (pageValue == null) {
                    return false;
                }
                stepForwardPage(data, Integer.parseInt(pageValue.toString()), perPage);
                boolean isTagged;
                if (isTagged = data.getBoolean("abtg")) {
                    sendSortMode(this.pageOffset);
                } else {
                    requestAuctionList(this.searchKeys[0], this.searchKeys[1], this.searchKeys[2], this.pageOffset);
                }
                return false;
            }
            if ("turn".equals(action)) {
                MainMIDlet.buildInput("auct", 1);
                return false;
            }
            if ("inau".equals(action)) {
                String text;
                setPage(data, Integer.parseInt(text = ((StyledComponent) Game.getRoot().getScreen()
                        .findByText("inp")).getName()), perPage);
                boolean isTagged;
                if (isTagged = data.getBoolean("abtg")) {
                    sendSortMode(this.pageOffset);
                } else {
                    requestAuctionList(this.searchKeys[0], this.searchKeys[1], this.searchKeys[2], this.pageOffset);
                }
                return false;
            }
            if ("auct".equals(action)) {
                if (this.currentEntry == null) {
                    return false;
                }
                int price;
                // The suggested bid is "jpj" plus a tenth of it, using integer division. For
                // example, 250 becomes 275, and 9 stays 9.
                int nextPrice = (price = Integer.parseInt(this.currentEntry.getValue("jpj").toString()))
                        + price / 10;
                String text;
                // Currencies other than "gold" and "slver" get the "oauc" input capped at
                // 99999999. Those two get "aupr" capped at 999999.
                if (!(text = this.currentEntry.getValue("moty").toString()).equals("gold")
                        && !text.equals("slver")) {
                    MainMIDlet.buildInputWithMax("oauc", nextPrice, 99999999);
                } else {
                    MainMIDlet.buildInputWithMax("aupr", nextPrice, 999999);
                }
                return false;
            }
            if ("inpr".equals(action)) {
                // Relies on currentEntry having been set by an earlier "menu" on this screen. The
                // row's "id" and "jpj" must parse as ints.
                int itemId = Integer.parseInt(this.currentEntry.getValue("id").toString());
                int basePrice;
                // The minimum accepted bid is "jpj" plus ten times its hundreds: 250 gives 250 +
                // 2*10 = 270, and 99 gives 99.
                int nextPrice = (basePrice = Integer.parseInt(this.currentEntry.getValue("jpj").toString()))
                        + basePrice / 100 * 10;
                int inputPrice;
                if ((inputPrice = Integer.parseInt(((StyledComponent) Game.getRoot().getScreen()
                        .findByText("inp")).getName())) < nextPrice) {
                    // The dialog quotes the minimum. A bid at or above it goes out as group 10,
                    // type 2.
                    MainMIDlet.buildFirmDialog(Game.formatText("AUCTION_BUY", new String[] { String.valueOf(nextPrice) }));
                    return false;
                }
                sendBid(itemId, inputPrice);
                return false;
            }
            if ("ouct".equals(action)) {
                if (this.currentEntry == null) {
                    return false;
                }
                int itemId;
                // Sends the bid with price 0 for the row's id.
                sendBid(itemId = Integer.parseInt(this.currentEntry.getValue("id").toString()), 0);
                return false;
            }
            if ("serc".equals(action)) {
                if (args[0] == null) {
                    return false;
                }
                // args[0] is the text typed in the "serc" input. It is sent with type 6 before the
                // three stored search keys.
                sendAuctionCommand((byte) 6, args[0].toString(), this.searchKeys[0], this.searchKeys[1], this.searchKeys[2], (short) 0);
                return false;
            }
            return true;
        } 
        // Want-to-buy request form. It handles the currency choice and sends the request.
        if ("wtob".equals(screenId)) {
            if ((component = Game.getRoot().getScreen().getCurrent()) == null) {
                return false;
            }
            data = component.getHandler();
            if ("selg".equals(action)) {
                // Uses the same currency rule as the listing form, but only "srpr" is reset, to 0.
                if (args[0].equals("gold") || args[0].equals("slver")) {
                    data.setInt("mxsz", 6);
                } else {
                    data.setInt("mxsz", 8);
                }
                data.setInt("srpr", 0);
                return false;
            }
            if ("wbuy".equals(action)) {
                // Expected args: [0] name, [1] count, [2] extra, [3] price, [4] extra2. The count
                // must fit Short.parseShort and the price Integer.parseInt, or an exception is
                // thrown.
                String name = args[0].toString();
                short num = Short.parseShort(args[1].toString());
                String extra = args[2].toString();
                int price = Integer.parseInt(args[3].toString());
                String extra2 = args[4].toString();
                int valid;
                short numCopy = num;
                int priceCopy = price;
                // Checks run in order and only the first failure is shown. For example, price 5
                // with count 1000 gives AUCTION_WANTBUY_MAXSIZE, while price 0 gives the price
                // dialog whatever the count is.
                if (price <= 0) {
                    MainMIDlet.buildFirmDialog(Game.getString("AUCTION_WANGBUY_PRICE"));
                    valid = 0;
                } else if (numCopy <= 0) {
                    MainMIDlet.buildFirmDialog(Game.getString("AUCTION_WANTBUY_NUM"));
                    valid = 0;
                } else if (numCopy > 999) {
                    MainMIDlet.buildFirmDialog(Game.getString("AUCTION_WANTBUY_MAXSIZE"));
                    valid = 0;
                } else {
                    valid = 1;
                }
                if (valid != 0) {
                    // Group 10, type 7 always sends the category "prop", whatever the item.
                    packetFactory.createCommand((byte) 10, (byte) 7)
                            .writeString("prop")
                            .writeString(name)
                            .writeShort(num)
                            .writeString(extra)
                            .writeInt(price)
                            .writeString(extra2)
                            .dispatch();
                }
                return false;
            }
            return true;
        } 
        // The list opened by "wdsg". It offers details, paging and "cxsg" on the focused row.
        if ("wblt".equals(screenId)) {
            if ((component = Game.getRoot().getScreen().getCurrent()) == null) {
                return false;
            }
            data = component.getHandler();
            Object pageValue = data.getValue("pf");
            Object pageCountValue = data.getValue("pn");
            byte perPage = Byte.parseByte(data.getValue("cnum").toString());
            if ("menu".equals(action)) {
                // Here the focused row comes from the root's manager, while the other list screens
                // ask the current screen's manager.
                this.currentEntry = Game.getRoot().getManager().getFocused().getHandler();
                if (pageValue == null) {
                    return false;
                }
                if (pageCountValue == null) {
                    return false;
                }
                if (this.currentEntry == null) {
                    return false;
                }
                byte curPage = Byte.parseByte(pageValue.toString());
                byte lastPage = Byte.parseByte(pageCountValue.toString());
                DataProvider options = new DataProvider();
                PropertyModel menu = PropertyModel.load("ausl");
                options.bindCell("opts", MainMIDlet.buildItem(menu, "msg"));
                if (curPage > 1) {
                    options.bindCell("opts", MainMIDlet.buildItem(menu, "prev"));
                }
                if (curPage > 0 && curPage < lastPage) {
                    options.bindCell("opts", MainMIDlet.buildItem(menu, "next"));
                }
                if (lastPage > 3) {
                    options.bindCell("opts", MainMIDlet.buildItem(menu, "turn"));
                }
                // "cxsg" is always the last menu entry.
                options.bindCell("opts", MainMIDlet.buildItem(menu, "cxsg"));
                MainMIDlet.loadResult("optn", options, true);
                return false;
            }
            if ("msg".equals(action)) {
                if (this.currentEntry == null) {
                    return false;
                }
                // Want-buy rows are asked for with type 9, where auction rows use type 5.
                sendCommand((byte) 9, this.currentEntry.getInt("id"));
                return false;
            }
            if ("prev".equals(action)) {
                if (pageValue == null) {
                    return false;
                }
                stepBackPage(data, Integer.parseInt(pageValue.toString()), perPage);
                requestWantBuyList("", "", "", this.pageOffset);
                return false;
            }
            if ("next".equals(action)) {
                if (pageValue == null) {
                    return false;
                }
                stepForwardPage(data, Integer.parseInt(pageValue.toString()), perPage);
                requestWantBuyList("", "", "", this.pageOffset);
                return false;
            }
            if ("turn".equals(action)) {
                MainMIDlet.buildInput("auct", 1);
                return false;
            }
            if ("inau".equals(action)) {
                String text;
                setPage(data, Integer.parseInt(text = ((StyledComponent) Game.getRoot().getScreen()
                        .findByText("inp")).getName()), perPage);
                requestWantBuyList("", "", "", this.pageOffset);
                return false;
            }
            // Like "quit" on "ausl": the offset comes from the current page and is sent with the
            // row id, here as group 10, type 10.
            if ("cxsg".equals(action)) {
                if (pageValue == null || pageCountValue == null || this.currentEntry == null) {
                    return false;
                }
                this.pageOffset = calcPageOffset(Integer.parseInt(pageValue.toString()), perPage);
                int itemId = this.currentEntry.getInt("id");
                short offset = this.pageOffset;
                packetFactory.createCommand((byte) 10, (byte) 10)
                        .writeInt(itemId)
                        .writeShort(offset)
                        .dispatch();
                return false;
            }
            return true;
        }
        RootScreen screen;
        // Want-buy search list. It works like "ault", but refreshes with type 14 or type 8 and has
        // a "sale" action in place of bidding.
        if ("wbsr".equals(screenId)) {
            if ((screen = Game.getRoot().getScreen().getCurrent()) == null) {
                return false;
            }
            data = screen.getHandler();
            Object pageValue = data.getValue("pf");
            Object pageCountValue = data.getValue("pn");
            byte perPage = Byte.parseByte(data.getValue("cnum").toString());
            if ("serh".equals(action)) {
                // A search resets to page 1 and clears "abtg". It writes into the same searchKeys
                // array as the auction search.
                data.setBoolean("abtg", false);
                data.setInt("pf", 1);
                for (int index = 0; index < args.length; index++) {
                    this.searchKeys[index] = args[index].toString();
                }
                requestWantBuyList(this.searchKeys[0], this.searchKeys[1], this.searchKeys[2], (short) 0);
                return false;
            }
            if ("menu".equals(action)) {
                this.currentEntry = screen.getCurrentManager().getFocused().getHandler();
                if (pageValue == null) {
                    return false;
                }
                if (pageCountValue == null) {
                    return false;
                }
                if (this.currentEntry == null) {
                    return false;
                }
                byte curPage = Byte.parseByte(pageValue.toString());
                byte lastPage = Byte.parseByte(pageCountValue.toString());
                DataProvider options = new DataProvider();
                PropertyModel menu = PropertyModel.load("ausl");
                // As on "ault", "seac" is listed only once a search has cleared "abtg".
                if (!data.getBoolean("abtg")) {
                    options.bindCell("opts", MainMIDlet.buildItem(menu, "seac"));
                }
                options.bindCell("opts", MainMIDlet.buildItem(menu, "msg"));
                if (curPage > 1) {
                    options.bindCell("opts", MainMIDlet.buildItem(menu, "prev"));
                }
                if (curPage > 0 && curPage < lastPage) {
                    options.bindCell("opts", MainMIDlet.buildItem(menu, "next"));
                }
                if (lastPage > 3) {
                    options.bindCell("opts", MainMIDlet.buildItem(menu, "turn"));
                }
                options.bindCell("opts", MainMIDlet.buildItem(menu, "sale"));
                MainMIDlet.loadResult("optn", options, true);
                return false;
            }
            if ("seac".equals(action)) {
                MainMIDlet.loadResult("serc", null, true);
                return false;
            }
            if ("msg".equals(action)) {
                if (this.currentEntry == null) {
                    return false;
                }
                sendCommand((byte) 9, this.currentEntry.getInt("id"));
                return false;
            }
            if ("prev".equals(action)) {
                if (pageValue == null) {
                    return false;
                }
                stepBackPage(data, Integer.parseInt(pageValue.toString()), perPage);
                boolean isTagged;
                // With "abtg" set, paging sends type 14 at the new offset. Otherwise it repeats
                // the stored want-buy search with type 8.
                if (isTagged = data.getBoolean("abtg")) {
                    sendFilterMode(this.pageOffset);
                } else {
                    requestWantBuyList(this.searchKeys[0], this.searchKeys[1], this.searchKeys[2], this.pageOffset);
                }
                return false;
            }
            if ("next".equals(action)) {
                if (pageValue == null) {
                    return false;
                }
                stepForwardPage(data, Integer.parseInt(pageValue.toString()), perPage);
                boolean isTagged;
                if (isTagged = data.getBoolean("abtg")) {
                    sendFilterMode(this.pageOffset);
                } else {
                    requestWantBuyList(this.searchKeys[0], this.searchKeys[1], this.searchKeys[2], this.pageOffset);
                }
                return false;
            }
            if ("turn".equals(action)) {
                MainMIDlet.buildInput("auct", 1);
                return false;
            }
            if ("inau".equals(action)) {
                String text;
                setPage(data, Integer.parseInt(text = ((StyledComponent) Game.getRoot().getScreen()
                        .findByText("inp")).getName()), perPage);
                boolean isTagged;
                if (isTagged = data.getBoolean("abtg")) {
                    sendFilterMode(this.pageOffset);
                } else {
                    requestWantBuyList(this.searchKeys[0], this.searchKeys[1], this.searchKeys[2], this.pageOffset);
                }
                return false;
            }
            if ("sale".equals(action)) {
                // Asks for an amount. The "wbse" branch reads the reply from the "inp" component.
                MainMIDlet.buildInput("wbse", 1);
                return false;
            }
            if ("wbse".equals(action)) {
                if (this.currentEntry == null) {
                    return false;
                }
                String text;
                // The amount is not range-checked here. Text that is not a number throws before
                // anything is sent.
                int amount = Integer.parseInt(text = ((StyledComponent) Game.getRoot().getScreen()
                        .findByText("inp")).getName());
                int id;
                int itemId = id = Integer.parseInt(this.currentEntry.getValue("id").toString());
                // Group 10, type 12: the row id followed by the typed amount, both as ints.
                packetFactory.createCommand((byte) 10, (byte) 12)
                        .writeInt(itemId)
                        .writeInt(amount)
                        .dispatch();
                return false;
            }
            if ("serc".equals(action)) {
                if (args[0] == null) {
                    return false;
                }
                // Same search command as on "ault", but with type 11.
                sendAuctionCommand((byte) 11, args[0].toString(), this.searchKeys[0], this.searchKeys[1], this.searchKeys[2], (short) 0);
                return false;
            }
            return true;
        } 
        return true;
    }

    public final boolean handles(Command2 cmd) {
        // Always false, whatever the command.
        return false;
    }

    /**
     * Branches on the incoming command's versionCode. Every list refill first removes the old
     * "rpmi" rows, so each reply replaces the list instead of adding to it. Returns true for every
     * listed code except 2574, and false for unknown codes.
     */
    public final boolean accepts(Command2 cmd) {
        DataProvider data;
        Command2 reply;
        switch (cmd.versionCode()) {
            // Each reply carries page info (two shorts) and then auction rows. The page fields
            // must be read first so the row reader starts at the right position.
            case 2561:
                (data = Game.getRoot().getScreen().getCurrent().getHandler())
                        .removeCell("rpmi");
                applyPageInfo(data, cmd);
                readAuctionItems(data, cmd);
                return true;
            case 2562: {
                boolean isTagged;
                // Re-requests the page at the stored offset. The current screen's "abtg" picks
                // type 13 or a repeat of the stored search.
                if (isTagged = (data = Game.getRoot().getScreen().getCurrent().getHandler()).getBoolean("abtg")) {
                    sendSortMode(this.pageOffset);
                } else {
                    requestAuctionList(this.searchKeys[0], this.searchKeys[1], this.searchKeys[2], this.pageOffset);
                }
                return true;
            }
            case 2563:
                // After a successful listing, the selected slot and the player screen's actor are
                // both cleared. The form fields go back to the same values "yxpm" uses when it
                // opens the form.
                this.selectedSlot = null;
                PlayerScreen.current.actor = null;
                (data = Game.getRoot().getScreen().getCurrent().getHandler()).setValue("pitm", this.itemBackground);
                data.setInt("srpr", 1);
                data.setInt("edpr", 0);
                data.setValue("xnum", "");
                Game.showMessage(Game.getString("AUCTION_SUCCEED"));
                return true;
            case 2564: {
                (data = Game.getRoot().getScreen().getCurrent().getHandler())
                        .removeCell("rpmi");
                short total = cmd.readShort();
                short perPage = cmd.readShort();
                // The page count is worked out here. For example, total 20 at 10 per page gives 2
                // pages, total 21 gives 3, and total 0 gives 1.
                int pageCount = total == 0 ? 1 :
                        total % perPage == 0 ? total / perPage : total / perPage + 1;
                if (perPage != 0 && data != null) {
                    data.setInt("pn", pageCount);
                    int page;
                    // When the stored page lies past the new last page, it moves back one page,
                    // but never below 1. For example, page 3 with 2 pages becomes page 2. Unlike
                    // applyPageInfo, "cnum" is left unchanged.
                    if ((page = Integer.parseInt(data.getValue("pf").toString())) > pageCount) {
                        page = page - 1 <= 0 ? 1 : page - 1;
                        data.setInt("pf", page);
                    }
                    data.setValue("pfpn", new StringBuffer().append(page).append("/").append(pageCount).toString());
                    readAuctionItems(data, cmd);
                    return true;
                }
                return true;
            }
            case 2565:
                // The reply carries a text, shown as it is in a dialog.
                MainMIDlet.buildFirmDialog(cmd.readString());
                return true;
            case 2566:
                (data = Game.getRoot().getScreen().getCurrent().getHandler())
                        .removeCell("rpmi");
                applyPageInfo(data, cmd);
                readAuctionItems(data, cmd);
                return true;
            case 2567:
                // After a successful want-to-buy request, the form fields are cleared to the
                // values "yxsg" uses when it opens the form.
                DataProvider options = Game.getRoot().getScreen().getCurrent().getHandler();
                Game.showMessage(Game.getString("AUCTION_WANT_BUY_SUCCEED"));
                data = options;
                options.setValue("pmtf", "");
                data.setInt("sgsl", 0);
                data.setInt("srpr", 0);
                return true;
            case 2568:
                (data = Game.getRoot().getScreen().getCurrent().getHandler())
                        .removeCell("rpmi");
                applyPageInfo(data, cmd);
                readWantBuyItems(data, cmd);
                return true;
            case 2569:
                MainMIDlet.buildFirmDialog(cmd.readString());
                return true;
            case 2570: {
                (data = Game.getRoot().getScreen().getCurrent().getHandler())
                        .removeCell("rpmi");
                short total2 = cmd.readShort();
                short perPage = cmd.readShort();
                int pageCount = total2 == 0 ? 1 :
                        total2 % perPage == 0 ? total2 / perPage : total2 / perPage + 1;
                if (perPage != 0 && data != null) {
                    data.setInt("pn", pageCount);
                    int page;
                    if ((page = Integer.parseInt(data.getValue("pf").toString())) > pageCount) {
                        page = page - 1 <= 0 ? 1 : page - 1;
                        data.setInt("pf", page);
                    }
                    data.setValue("pfpn", new StringBuffer().append(page).append("/").append(pageCount).toString());
                    readWantBuyItems(data, cmd);
                    return true;
                }
                return true;
            }
            case 2571:
                (data = Game.getRoot().getScreen().getCurrent().getHandler())
                        .removeCell("rpmi");
                applyPageInfo(data, cmd);
                readWantBuyItems(data, cmd);
                return true;
            case 2572: {
                boolean isTagged;
                // Refresh for the want-buy search list, choosing type 14 or type 8 from "abtg".
                if (isTagged = (data = Game.getRoot().getScreen().getCurrent().getHandler()).getBoolean("abtg")) {
                    sendFilterMode(this.pageOffset);
                } else {
                    requestWantBuyList(this.searchKeys[0], this.searchKeys[1], this.searchKeys[2], this.pageOffset);
                }
                return true;
            }
            case 2573:
                (reply = packetFactory.createCommand((byte) 10, (byte) 1)).data = cmd.data;
                accepts(reply);
                return true;
            case 2574:
                (reply = packetFactory.createCommand((byte) 10, (byte) 8)).data = cmd.data;
                accepts(reply);
                return false;
            case 3073:
            case 4123:
            case 4124:
                // All three codes only pass "!risk" to GameMenuHandler.
                GameMenuHandler.instance.handle("!risk", new String[0]);
                return true;
        }
        return false;
    }

    /**
     * Writes the item image to "pitm" and an "x" count to "xnum", for example amount 3 gives "x3".
     */
    private static void setItemImage(DataProvider data, Object image, byte amount) {
        data.setValue("pitm", image);
        data.setValue("xnum", new StringBuffer().append("x").append(amount).toString());
    }

    public static void setDefaultItemImage(DataProvider data, byte amount) {
        // Loads the image through the model cache and always writes "x1" as the count.
        data.setValue("pitm", ModelCache.INSTANCE.loadAndCache("pro_11.cpng"));
        data.setValue("xnum", new StringBuffer().append("x").append(1).toString());
    }

    /**
     * Puts the role back on the map it stands on (the map screen), as a battle's end does: run when
     * an encounter alert ends with no battle behind it.
     */
    public static void setAvatar(int roleId, int mapId) {
        GameMenuHandler.instance.handle("!risk", new String[0]);
    }

    /**
     * Each list screen starts with per-page 0, page 1, label "1/1" and "abtg" true. Until a reply
     * sets "cnum", any paging offset is worked out with per-page 0 and comes out as 0.
     */
    private static void openScreen(String screenName) {
        DataProvider data;
        (data = new DataProvider()).setInt("cnum", 0);
        data.setInt("pf", 1);
        data.setValue("pfpn", "1/1");
        data.setBoolean("abtg", true);
        MainMIDlet.loadDocument(screenName, data).showDisplay();
    }

    /**
     * No lower bound is applied here. The menu offers "prev" only when the page is above 1.
     */
    private void stepBackPage(DataProvider data, int page, int perPage) {
        int prev = page - 1;
        this.pageOffset = calcPageOffset(prev, perPage);
        data.setInt("pf", prev);
    }

    /**
     * No upper bound is applied. The menu offers "next" only below "pn", and the server reply may
     * then move the page back.
     */
    private void stepForwardPage(DataProvider data, int page, int perPage) {
        int next = page + 1;
        this.pageOffset = calcPageOffset(next, perPage);
        data.setInt("pf", next);
    }

    /**
     * Used for a typed page number, which reaches the screen and the offset unchecked.
     */
    private void setPage(DataProvider data, int page, int perPage) {
        this.pageOffset = calcPageOffset(page, perPage);
        data.setInt("pf", page);
    }

    /**
     * Always consumes both shorts, even when the per-page value is 0 or less or data is null. That
     * keeps the row reader aligned, but the page fields are then left as they were. The stored
     * "pf" is kept, and "pn", "pfpn" and "cnum" are updated. Returns true only when those fields
     * were written.
     */
    private static boolean applyPageInfo(DataProvider data, Command2 cmd) {
        short total = cmd.readShort();
        short perPage;
        if ((perPage = cmd.readShort()) > 0 && data != null) {
            int page = Integer.parseInt(data.getValue("pf").toString());
            int pageCount;
            // The count is the ceiling of total over per-page, and 0 becomes 1. For example, 25 at
            // 10 per page gives 3 pages, and 0 gives 1 page.
            if ((pageCount = total % perPage == 0 ? total / perPage : total / perPage + 1) == 0) {
                pageCount = 1;
            }
            data.setInt("pf", page);
            data.setInt("pn", pageCount);
            data.setValue("pfpn", new StringBuffer().append(page).append("/").append(pageCount).toString());
            data.setInt("cnum", perPage);
            return true;
        }
        return false;
    }

    /**
     * Each row is read as: int "id", string "type", int "itid", string name, one byte, string
     * "moty", int "jpj", int "ykj". Rows are bound under "rpmi", and a count of 0 or less shows
     * AUCTION_NOT_LIST.
     */
    private void readAuctionItems(DataProvider data, Command2 cmd) {
        DataProvider item;
        short count = cmd.readShort();
        for (int index = 0; index < count; index++) {
            (item = new DataProvider()).setInt("id", cmd.readInt());
            String type;
            item.setValue("type", type = cmd.readString());
            item.setInt("itid", cmd.readInt());
            String name = cmd.readString();
            if (type.equals("pet")) {
                item.setValue("name", name);
                // The byte is read and dropped for "pet" rows, so the following fields still line
                // up.
                cmd.readByte();
            } else {
                // Other rows show the byte after the name in brackets, for example "name(5)".
                item.setValue("name", new StringBuffer().append(name).append("(").append(cmd.readByte()).append(")").toString());
            }
            String moty = cmd.readString();
            item.setValue("moty", moty);
            // Called for every row, but each icon is fetched only while its field is still null.
            loadIcons();
            // "gold" and "slver" get their own icons. Any other currency gets the third icon.
            if ("gold".equals(moty)) {
                item.setValue("pict", this.goldIcon);
            } else if ("slver".equals(moty)) {
                item.setValue("pict", this.silverIcon);
            } else {
                item.setValue("pict", this.copperIcon);
            }
            item.setInt("jpj", cmd.readInt());
            item.setInt("ykj", cmd.readInt());
            data.bindCell("rpmi", item);
        }
        if (count <= 0) {
            Game.showMessage(Game.getString("AUCTION_NOT_LIST"));
        }
    }

    /**
     * Each row is read as: int "id", string "name", short "num", string "moty", int "pri". A count
     * of 0 or less shows AUCTION_WANGBUY_NOT_LIST.
     */
    private void readWantBuyItems(DataProvider data, Command2 cmd) {
        DataProvider item;
        short count = cmd.readShort();
        for (int index = 0; index < count; index++) {
            (item = new DataProvider()).setInt("id", cmd.readInt());
            item.setValue("name", cmd.readString());
            item.setInt("num", cmd.readShort());
            String moty = cmd.readString();
            item.setValue("moty", moty);
            loadIcons();
            if ("gold".equals(moty)) {
                item.setValue("pict", this.goldIcon);
            } else if ("slver".equals(moty)) {
                item.setValue("pict", this.silverIcon);
            } else {
                item.setValue("pict", this.copperIcon);
            }
            item.setInt("pri", cmd.readInt());
            data.bindCell("rpmi", item);
        }
        if (count <= 0) {
            Game.showMessage(Game.getString("AUCTION_WANGBUY_NOT_LIST"));
        }
    }

    /**
     * Each icon comes from the model cache the first time it is needed and is kept in its field
     * afterwards.
     */
    private void loadIcons() {
        if (this.goldIcon == null) {
            this.goldIcon = ModelCache.INSTANCE.getModel("ui_jin.cpng").getImage();
        }
        if (this.silverIcon == null) {
            this.silverIcon = ModelCache.INSTANCE.getModel("ui_ying.cpng").getImage();
        }
        if (this.copperIcon == null) {
            this.copperIcon = ModelCache.INSTANCE.getModel("ui_tong.cpng").getImage();
        }
    }

    /**
     * Checks run in order and show only the first failing dialog. For example, start 0 gives
     * AUCTION_START_PRICE, start 100 with price 100 gives AUCTION_PRICE, and start 100 with price
     * 0 passes on to the target check.
     */
    private static boolean validateAuction(long startPrice, long price, DataModule target) {
        if (startPrice <= 0L) {
            MainMIDlet.buildFirmDialog(Game.getString("AUCTION_START_PRICE"));
            return false;
        }
        if (price != 0L && price <= startPrice) {
            MainMIDlet.buildFirmDialog(Game.getString("AUCTION_PRICE"));
            return false;
        }
        if (target == null) {
            MainMIDlet.buildFirmDialog(Game.getString("AUCTION_ITEM"));
            return false;
        }
        return true;
    }

    private static void requestAuctionList(String key1, String key2, String key3, short offset) {
        // Group 10, type 1: three key strings and then the row offset. Blank keys are used for the
        // plain list.
        packetFactory.createCommand((byte) 10, (byte) 1)
                .writeString(key1)
                .writeString(key2)
                .writeString(key3)
                .writeShort(offset)
                .dispatch();
    }

    private static void requestWantBuyList(String key1, String key2, String key3, short offset) {
        // Same layout as the auction list request, but with type 8 for want-buy rows.
        packetFactory.createCommand((byte) 10, (byte) 8)
                .writeString(key1)
                .writeString(key2)
                .writeString(key3)
                .writeShort(offset)
                .dispatch();
    }

    // The offset argument is not sent; the request always starts at 0.
    private static void sendAuctionCommand(byte type, String text, String key1, String key2, String key3, short offset) {
        // Called with type 6 from the auction search list and type 11 from the want-buy search
        // list. The typed text is written before the three stored keys.
        packetFactory.createCommand((byte) 10, type)
                .writeString(text)
                .writeString(key1)
                .writeString(key2)
                .writeString(key3)
                .writeShort((short) 0)
                .dispatch();
    }

    private static void sendBid(int itemId, int price) {
        // Group 10, type 2. A price of 0 is what "ouct" sends.
        packetFactory.createCommand((byte) 10, (byte) 2)
                .writeInt(itemId)
                .writeInt(price)
                .dispatch();
    }

    private static void sendCommand(byte type, int id) {
        // Group 10 with the caller's type and one int id: type 5 for auction rows and type 9 for
        // want-buy rows.
        packetFactory.createCommand((byte) 10, type)
                .writeInt(id)
                .dispatch();
    }

    private static void sendSortMode(short offset) {
        // Group 10, type 13 with only the offset. It is used for the auction list while "abtg" is
        // set.
        packetFactory.createCommand((byte) 10, (byte) 13)
                .writeShort(offset)
                .dispatch();
    }

    private static void sendFilterMode(short offset) {
        // Group 10, type 14 with only the offset, used for the want-buy search list while "abtg"
        // is set.
        packetFactory.createCommand((byte) 10, (byte) 14)
                .writeShort(offset)
                .dispatch();
    }

    private static short calcPageOffset(int page, int perPage) {
        // Gives (page - 1) * perPage, and 0 for page 1 or less. For example, page 3 at 10 per page
        // gives 20. Results above 32767 wrap when cast to short.
        if ((page = page - 1 > 0 ? page - 1 : 0) == 0) {
            return 0;
        }
        return (short) (page * perPage);
    }
}
