/*
 * Drives the in-game mailbox: paging through the inbox, reading and deleting mails, taking
 * attachments, and composing mails with money, items or a pet attached. handle receives UI
 * commands and chooses its branch first by command name and then by the text of the current
 * desktop screen ("mlst" inbox, "mlrd" read-with-attachments, "msed" compose, "gmml" message to a
 * GM). Most actions build a request through commandSource with first byte 11 and dispatch it.
 * accepts takes the server replies, rebuilds the page state and mail list, and often requests the
 * current page again. The page fields, selectedMail and the editMail/lastEditedMail pair are
 * shared between these two paths, so a page reply must arrive before any branch that looks mails
 * up by id.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class MailController implements PacketHandler, FrameListener {

    /**
     * Request factory for every outbound mail command. It is declared before INSTANCE, so it is
     * already set when the singleton is built during class initialisation.
     */
    private static CommandSource commandSource = MainMIDlet.gameMenu;
    public static final MailController INSTANCE = new MailController();
    /**
     * Total mail count from the last page reply, used only to work out totalPages.
     */
    private short totalMails;
    private short pageCount;
    /**
     * Number of mails per page as sent by the server; multiplied by (currentPage - 1) to get the
     * offset for a page request.
     */
    private short mailsPerPage;
    /**
     * One-based index of the page being shown. It is kept between 1 and totalPages by the
     * ppage/npage guards and by the adjustment made after each page reply.
     */
    private int currentPage;
    private int totalPages;
    /**
     * Mails of the loaded page, rebuilt by each page reply. It is null until the first reply, so
     * id lookups need a page to have arrived first.
     */
    private MailModule[] mailList;
    /**
     * Mail chosen from the inbox, found through the id held in the focused component's text. Later
     * commands such as mread, mdel, ganex and gedel act on it.
     */
    private MailModule selectedMail;
    private TextInput detailPanel = null;
    /**
     * Copy of the editMail reference taken when a quantity prompt opens, so the "incn" reply knows
     * which item the typed count belongs to.
     */
    private ItemSlot lastEditedMail = null;
    /**
     * Item or pet the player picked to attach while composing. It is set by cnal or startCompose,
     * read by mes1 and into, and cleared when a compose screen opens or a mail is sent.
     */
    private ItemSlot editMail = null;

    @Override
    public void onAdded() {
    }

    /**
     * Prepares a pet as the pending attachment: the slot holds a copy of the pet, so later changes
     * to the attachment do not touch the caller's PetUnit. With num set to 1, the into command
     * skips the quantity prompt and places the pet directly.
     */
    public void startCompose(PetUnit pet) {
        editMail = new ItemSlot();
        editMail.setInt2("index", -1);
        editMail.setString("cate", "pet");
        PetUnit newPet = new PetUnit();
        newPet.copyFrom(pet);
        editMail.setValue("item", newPet);
        editMail.setInt2("num", 1);
    }

    /**
     * Returns false for each command it recognises (even when validation stops it early) and true
     * for anything it leaves to other handlers. args carries the sub-screen name for gomail/gogm,
     * and the recipient and text for smgm.
     */
    @Override
    public boolean handle(Object command, Object[] args) {
        if ("gomail".equals(command)) {
            String sub = (String) args[0];
            if ("mlst".equals(sub)) {
                // Opening the inbox resets paging to page 1 of 1 and shows placeholder values. The
                // real counts arrive with the page reply and overwrite them in the screen's
                // provider.
                currentPage = 1;
                totalPages = 1;
                DataProvider props = new DataProvider();
                props.setInt("mnum", 16);
                props.setInt("cpage", currentPage);
                props.setInt("apage", totalPages);
                MainMIDlet.loadDocument(sub, props).showDisplay();
                // Offset 0 requests the first page. Its reply fills mailList and the page fields.
                sendPageRequest(0);
                return false;
            }
            if ("msed".equals(sub)) {
                // A fresh compose screen drops any attachment picked earlier.
                editMail = null;
                DataProvider props = new DataProvider();
                props.setValue("send", args[1]);
                props.setValue("mes", "");
                props.setValue("focu", "true");
                props.setValue("gold", "0");
                props.setValue("slver", "0");
                props.setValue("coper", "0");
                props.setValue("fgld", "0");
                props.setValue("fslv", "0");
                props.setValue("fcoe", "0");
                // Five empty "mpg" cells make up the attachment slots. The send, clear and into
                // logic all walk this list and fill or skip slots by their empty flag.
                for (int i = 0; i < 5; i++) {
                    props.bindCell("mpg", new ItemSlot());
                }
                MainMIDlet.loadDocument(sub, props).showDisplay();
                return false;
            }
            return true;
        }
        // Returns true for any gogm sub-screen other than gmml, leaving it unhandled.
        if ("gogm".equals(command)) {
            String sub = (String) args[0];
            if ("gmml".equals(sub)) {
                MainMIDlet.loadDocument(sub, new DataProvider()).showDisplay();
                return false;
            }
            return true;
        }
        // Every remaining command is routed by the name of the screen currently on the desktop, so
        // the same command (for example menu or incn) does different things on each screen.
        String screen = Game.getDesktop().getCurrent().getText();
        if ("mlst".equals(screen)) {
            Component comp = Game.getRoot().getManager().getFocused();
            if ("mdok".equals(command)) {
                // The focused list entry's text is parsed as a mail id. This is the confirm action
                // of the delete dialogs built under mdel.
                selectedMail = findMailById(Integer.parseInt(comp.getText()));
                commandSource.createCommand((byte) 11, (byte) 3).writeInt(selectedMail.getId()).dispatch();
                return false;
            }
            // Sends the request with no payload: unlike the single-mail commands, no id is
            // written.
            if ("madel".equals(command)) {
                commandSource.createCommand((byte) 11, (byte) 7).dispatch();
                return false;
            }
            // Result of the page-jump prompt opened by "jump". An empty entry or a number above
            // totalPages only shows a dialog and leaves the page unchanged.
            if ("incn".equals(command)) {
                StyledComponent input = (StyledComponent) Game.getDesktop().findByText("inp");
                String pageText = input.getName();
                if ("".equals(pageText)) {
                    MainMIDlet.buildFirmDialog(Game.getString("MAIL_PAGE_NUMBER"));
                    return false;
                }
                int pageNum = Integer.parseInt(pageText);
                if (pageNum > totalPages) {
                    MainMIDlet.buildFirmDialog(Game.getString("MAIL_PAGE_NUMBER1"));
                    return false;
                }
                currentPage = Integer.parseInt(pageText);
                // The page number becomes a mail offset. For example, page 3 with 16 mails per
                // page requests offset 32.
                sendPageRequest((currentPage - 1) * mailsPerPage);
                return false;
            }
            // The remaining inbox commands need a focused entry whose text is a mail id. Without
            // one the command is passed on.
            if (comp == null || "".equals(comp.getText())) {
                return true;
            }
            selectedMail = findMailById(Integer.parseInt(comp.getText()));
            if ("menu".equals(command)) {
                DataProvider props = new DataProvider();
                PropertyModel menu = PropertyModel.load("mlst");

                // The options menu is built only when the loaded page holds at least one mail.
                // With pageCount zero, "menu" is consumed but shows nothing.
                if (pageCount > 0) {
                    // Paging entries appear only with several pages: page 1 gets just "next", the
                    // last page just "previous", and a middle page gets both. For example, page 2
                    // of 3 lists ppage then npage.
                    if (totalPages > 1) {
                        if (currentPage == 1) {
                            props.bindCell("opts", MainMIDlet.buildItem(menu, "npage"));
                        } else if (currentPage == totalPages) {
                            props.bindCell("opts", MainMIDlet.buildItem(menu, "ppage"));
                        } else {
                            props.bindCell("opts", MainMIDlet.buildItem(menu, "ppage"));
                            props.bindCell("opts", MainMIDlet.buildItem(menu, "npage"));
                        }
                    }
                    props.bindCell("opts", MainMIDlet.buildItem(menu, "mread"));
                    props.bindCell("opts", MainMIDlet.buildItem(menu, "mrepy"));
                    props.bindCell("opts", MainMIDlet.buildItem(menu, "mdel"));
                    props.bindCell("opts", MainMIDlet.buildItem(menu, "madel"));
                    props.bindCell("opts", MainMIDlet.buildItem(menu, "afrie"));
                    props.bindCell("opts", MainMIDlet.buildItem(menu, "ablist"));
                    props.bindCell("opts", MainMIDlet.buildItem(menu, "mbouc"));

                    // The jump entry is offered only from four pages up.
                    if (totalPages > 3) {
                        props.bindCell("opts", MainMIDlet.buildItem(menu, "jump"));
                    }
                    // The pid names the menu panel, as each options list in this class does.
                    props.setValue("pid", "pmlst");
                    MainMIDlet.loadResult("optn", props, true);
                }
                return false;
            }
            if ("mread".equals(command)) {
                // The attachment list and all six money fields decide the view. If any of them is
                // non-zero, the mail opens in "mlrd", where attachments can be taken.
                RecordList packList = (RecordList) selectedMail.lookupValue("pack");
                // a mail without items or money opens the plain reading view
                if (packList.size() <= 0 && selectedMail.getInt2("fgld") <= 0 && selectedMail.getInt2("fslv") <= 0
                        && selectedMail.getInt2("fcoe") <= 0 && selectedMail.getInt2("gold") <= 0
                        && selectedMail.getInt2("slver") <= 0 && selectedMail.getInt2("coper") <= 0) {
                    MainMIDlet.loadDocument("mlrm", selectedMail).showDisplay();
                } else {
                    // Set before the document loads, because the mail module itself is the
                    // document's data provider.
                    selectedMail.setString("focu", "false");
                    MainMIDlet.loadDocument("mlrd", selectedMail).showDisplay();
                }

                // A read notice is sent only the first time an unread mail is opened. The reply
                // sets the local "read" field to 1.
                if (selectedMail.isFieldZero("read")) {
                    commandSource.createCommand((byte) 11, (byte) 6).writeInt(selectedMail.getId()).setReady(false).dispatch();
                }
                return false;
            }
            if ("mrepy".equals(command)) {
                // A reply reuses the compose path, passing the sender's "from" value as the
                // recipient.
                handle("gomail", new String[]{"msed", selectedMail.getString2("from")});
                return false;
            }
            if ("mdel".equals(command)) {
                // The warning text is chosen in priority order: a non-zero "ibag" comes first,
                // then an unread mail, then the plain message. Every dialog's second button sends
                // "mdok", which performs the delete.
                if (!selectedMail.isFieldZero("ibag")) {
                    MainMIDlet.buildDialog(Game.getString("MAIL_DEL_MSG2"), new String[]{"返回", "确定"}, new String[]{"close", "mdok"});
                    return false;
                }
                if (selectedMail.isFieldZero("read")) {
                    MainMIDlet.buildDialog(Game.getString("MAIL_DEL_MSG1"), new String[]{"返回", "确定"}, new String[]{"close", "mdok"});
                } else {
                    MainMIDlet.buildDialog(Game.getString("MAIL_DEL_MSG"), new String[]{"返回", "确定"}, new String[]{"close", "mdok"});

                }
                return false;
            }
            if ("afrie".equals(command)) {
                // Both friend actions use the mail's "frid" field, not its sender name.
                GameMenuHandler.sendFriendAdd(selectedMail.getInt2("frid"));
                return false;
            }
            if ("ablist".equals(command)) {
                GameMenuHandler.sendBlackAdd(selectedMail.getInt2("frid"));
                return false;
            }
            if ("mbouc".equals(command)) {
                commandSource.createCommand((byte) 11, (byte) 5).writeInt(selectedMail.getId()).dispatch();
                return false;
            }
            if ("jump".equals(command)) {
                MainMIDlet.buildInput("inpu", 3);
                return false;
            }
            if ("ppage".equals(command)) {
                // The guards keep currentPage inside 1..totalPages, so a previous-page request on
                // page 1 or a next-page request on the last page does nothing.
                if (currentPage - 1 > 0) {
                    currentPage = --currentPage;
                    sendPageRequest((currentPage - 1) * mailsPerPage);
                }
                return false;
            }
            if ("npage".equals(command)) {
                if (currentPage < totalPages) {
                    currentPage = ++currentPage;
                    sendPageRequest((currentPage - 1) * mailsPerPage);
                }
                return false;
            }
        } else {
            // In the read-with-attachments view, the focused component's handler is the ItemSlot
            // of the attachment under the cursor.
            if ("mlrd".equals(screen)) {
                Component comp = Game.getRoot().getManager().getFocused();
                ItemSlot item = (ItemSlot) comp.getHandler();
                if ("menu".equals(command)) {
                    DataProvider props = new DataProvider();
                    // Details are offered only for a filled slot. Taking attachments, and taking
                    // them plus deleting, apply to the whole selectedMail whatever slot is
                    // focused.
                    if (!item.empty) {
                        props.bindCell("opts", MainMIDlet.buildNamedItem("详细信息", "mes"));
                    }
                    props.bindCell("opts", MainMIDlet.buildNamedItem("领取附件", "ganex"));
                    props.bindCell("opts", MainMIDlet.buildNamedItem("领取并删除邮件", "gedel"));
                    props.setValue("pid", "pmlrd");
                    MainMIDlet.loadResult("optn", props, true);
                    return false;
                }
                if ("mes".equals(command)) {
                    // A pet attachment opens the pet page with the pet as the current actor. Every
                    // other category is handed to ItemController as a GameItem.
                    if ("pet".equals(item.getString2("cate"))) {
                        PetUnit pet = (PetUnit) item.getItem();
                        PlayerScreen.current.actor = pet;
                        PlayerScreen.current.actor.setValue("pnum", "1");
                        PlayerScreen.current.actor.setBoolean("enbd", false);
                        // Copies the pet's "point" field into its points member before the page
                        // loads.
                        PlayerScreen.current.actor.points = PlayerScreen.current.actor.getInt2("point");
                        RootScreen d = MainMIDlet.loadDocument("pmsg", PlayerScreen.current.actor);
                        DocumentView tb = (DocumentView) d.findByText("tbp");
                        // The first tab must be focused before showDisplay so the page opens on
                        // it.
                        tb.setFocusedBox((Box) d.findByText("tb1"));
                        d.showDisplay();
                    } else {
                        ItemController.showItemInfo((GameItem) item.getItem());
                    }
                    return false;
                }
                if ("gedel".equals(command)) {
                    commandSource.createCommand((byte) 11, (byte) 8).writeInt(selectedMail.getId()).dispatch();
                    return false;
                }
                if ("ganex".equals(command)) {
                    commandSource.createCommand((byte) 11, (byte) 4).writeInt(selectedMail.getId()).dispatch();
                    return false;
                }
            } else {
                // On the compose screen, mailData is the provider that holds the five "mpg"
                // attachment slots bound when the screen was opened.
                if ("msed".equals(screen)) {
                    Component comp = Game.getRoot().getManager().getFocused();
                    DataProvider mailData = Game.getDesktop().getCurrent().getHandler();
                    if ("msba".equals(command)) {
                        // Cancelling clears the selected friend name and role state, then runs the
                        // same "!risk" binding used after a successful send.
                        GameMenuHandler.instance.selectedName = "";
                        MenuController.INSTANCE.roleState = "";
                        Game.run(new Binding("!risk"));
                        return false;
                    }
                    if ("smail".equals(command)) {
                        // Checks run in order (empty address, the player's own name, empty text),
                        // and each failure shows its own dialog and sends nothing.
                        StyledComponent addrComponent = (StyledComponent) Game.getTopLayer().getScreen().findByText("addr");
                        String address = addrComponent.getName();
                        if ("".equals(address)) {
                            MainMIDlet.buildFirmDialog(Game.getString("MAIL_SEND_MSG"));
                            return false;
                        }
                        if (address.equals(PlayerScreen.current.getName())) {
                            MainMIDlet.buildFirmDialog(Game.getString("MAIL_SEND_MSG1"));
                            return false;
                        }
                        StyledComponent messageComponent = (StyledComponent) Game.getTopLayer().getScreen().findByText("mess");
                        String messageText = messageComponent.getName();
                        if ("".equals(messageText)) {
                            MainMIDlet.buildFirmDialog(Game.getString("MAIL_SEND_MSG2"));
                            return false;
                        }
                        // Angle brackets are stripped before the final emptiness check. Text made
                        // only of brackets is rejected with the chat message rather than sent.
                        String message = ChatPanel.stripAngleBrackets(messageText);
                        if (!message.equals("") && message.length() > 0) {
                            // Each money field is read from its component's text with parseInt,
                            // and the six values are written in this fixed order after the address
                            // and message.
                            StyledComponent pgoComponent = (StyledComponent) Game.getTopLayer().getScreen().findByText("pgo");
                            int gold = Integer.parseInt(pgoComponent.getName());
                            StyledComponent pslComponent = (StyledComponent) Game.getTopLayer().getScreen().findByText("psl");
                            int silver = Integer.parseInt(pslComponent.getName());
                            StyledComponent pcoComponent = (StyledComponent) Game.getTopLayer().getScreen().findByText("pco");
                            int copper = Integer.parseInt(pcoComponent.getName());
                            StyledComponent pagoComponent = (StyledComponent) Game.getTopLayer().getScreen().findByText("pago");
                            int attachedGold = Integer.parseInt(pagoComponent.getName());
                            StyledComponent paslComponent = (StyledComponent) Game.getTopLayer().getScreen().findByText("pasl");
                            int attachedSilver = Integer.parseInt(paslComponent.getName());
                            StyledComponent pacoComponent = (StyledComponent) Game.getTopLayer().getScreen().findByText("paco");
                            int attachedCopper = Integer.parseInt(pacoComponent.getName());
                            // Packet layout: address, message, six ints, a short attachment count,
                            // then for each attachment a short bag index, a category string, an
                            // int item id and a short quantity.
                            Command2 cmd = commandSource.createCommand((byte) 11, (byte) 2);
                            cmd.writeString(address).writeString(message).writeInt(gold).writeInt(silver).writeInt(copper).writeInt(attachedGold).writeInt(attachedSilver).writeInt(attachedCopper);
                            // Filled slots are gathered first, so the count written at 301 matches
                            // the number of entries that follow. For example, slots 1 and 4 filled
                            // gives a count of 2 and two entries.
                            RecordList sendPack = new RecordList();
                            RecordList packList = mailData.getCell("mpg");
                            Node node = packList.getFirst();

                            while (node != null) {
                                ItemSlot slot = (ItemSlot) node;
                                if (!slot.empty) {
                                    ItemSlot copy = new ItemSlot();
                                    copy.copyFrom(slot);
                                    sendPack.add(copy);
                                }
                                node = node.getNext();
                            }

                            cmd.writeShort((short) sendPack.size());

                            for (node = sendPack.getFirst(); node != null; node = node.getNext()) {
                                ItemSlot slot = (ItemSlot) node;
                                cmd.writeShort(slot.getShort("index"))
                                        .writeString(slot.getString2("cate"))
                                        .writeInt(slot.getItem().getId())
                                        .writeShort(slot.getShort("num"));
                            }

                            cmd.dispatch();
                            // The picked attachment is cleared once the mail is dispatched.
                            editMail = null;
                        } else {
                            MainMIDlet.buildFirmDialog(Game.getString("CHAT_SEND_MSG"));
                        }

                        return false;
                    }

                    if ("mes".equals(command)) {
                        ItemSlot item = (ItemSlot) comp.getHandler();
                        if ("pet".equals(item.getString2("cate"))) {
                            PetUnit pet = (PetUnit) item.getItem();
                            PlayerScreen.current.actor = pet;
                            PlayerScreen.current.actor.setValue("pnum", "1");
                            PlayerScreen.current.actor.setBoolean("enbd", false);
                            // Unlike the read view, this pet page gets a skill list label and
                            // keeps the actor's existing points.
                            PlayerScreen.current.actor.setValue("sknt", "技能列表");
                            RootScreen d = MainMIDlet.loadDocument("pmsg", PlayerScreen.current.actor);
                            DocumentView tb = (DocumentView) d.findByText("tbp");
                            tb.setFocusedBox((Box) d.findByText("tb1"));
                            d.showDisplay();
                        } else {
                            ItemController.showItemInfo((GameItem) item.getItem());
                        }
                        return false;
                    }
                    if ("caex".equals(command)) {
                        // Clears only the focused attachment slot. caal below clears all five.
                        ItemSlot dataModule = (ItemSlot) comp.getHandler();
                        dataModule.clear();
                        dataModule.refresh();
                        return false;
                    }
                    if ("caal".equals(command)) {
                        RecordList packList = mailData.getCell("mpg");
                        Node node = packList.getFirst();

                        while (node != null) {
                            ItemSlot slot = (ItemSlot) node;
                            slot.clear();
                            slot.refresh();
                            node = node.getNext();
                        }
                        return false;
                    }
                    if ("mes1".equals(command)) {
                        // Does nothing when no attachment has been picked. A non-pet item shows
                        // only its label in a dialog.
                        if (editMail != null) {
                            if ("pet".equals(editMail.getString2("cate"))) {
                                PetUnit pet = (PetUnit) editMail.getItem();
                                PlayerScreen.current.actor = pet;
                                PlayerScreen.current.actor.setValue("pnum", "1");
                                PlayerScreen.current.actor.setBoolean("enbd", false);
                                RootScreen d = MainMIDlet.loadDocument("pmsg", PlayerScreen.current.actor);
                                DocumentView tb = (DocumentView) d.findByText("tbp");
                                tb.setFocusedBox((Box) d.findByText("tb1"));
                                d.showDisplay();
                            } else {
                                MainMIDlet.buildFirmDialog(editMail.getItem().getLabel());
                            }
                        }
                        return false;
                    }
                    if ("into".equals(command)) {
                        // Remembered so the quantity reply (incn) can still find the item.
                        lastEditedMail = editMail;
                        short price = editMail.getShort("num");
                        // A stack of more than one opens a count prompt, and placement then
                        // happens in incn. Only a single unit is placed here.
                        if (price > 1) {
                            MainMIDlet.buildInput("inpu", 1);
                            return false;
                        }
                        // Set when a matching slot is found, which stops the search for an empty
                        // slot.
                        boolean flag = false;
                        RecordList packList = mailData.getCell("mpg");
                        Node node = packList.getFirst();

                        while (node != null) {
                            ItemSlot slot = (ItemSlot) node;
                            if (!slot.empty) {
                                // A pet matches an existing slot by item id, which leaves the slot
                                // unchanged. A non-pet item matches by bag index and replaces the
                                // slot with a single unit.
                                if ("pet".equals(slot.getString2("cate"))) {
                                    if (slot.getItemId() == editMail.getItemId()) {
                                        flag = true;
                                        break;
                                    }
                                } else {
                                    short editIndex = editMail.getShort("index");
                                    short slotIndex = slot.getShort("index");
                                    if (slotIndex == editIndex) {
                                        slot.copyFrom(editMail);
                                        slot.setInt2("num", 1);
                                        flag = true;
                                        break;
                                    }
                                }
                            }

                            node = node.getNext();
                        }

                        // With no match, the item goes into the first empty slot. If all five are
                        // filled, nothing is added.
                        if (!flag) {
                            node = packList.getFirst();

                            while (node != null) {
                                DataModule emptySlot = (DataModule) node;
                                // Copied as is; its quantity is at most 1 on this path.
                                if (emptySlot.empty) {
                                    emptySlot.copyFrom(editMail);
                                    return false;
                                }
                                node = node.getNext();
                            }
                        }
                        return false;
                    }
                    if ("incn".equals(command)) {
                        StyledComponent component = (StyledComponent) Game.getDesktop().findByText("inp");
                        String numText = component.getName();
                        // The typed count is checked against the remembered item first; a rejected
                        // value changes no slot.
                        if (!MainMIDlet.checkNumber(numText, lastEditedMail)) {
                            return false;
                        }
                        boolean foundMatch = false;
                        RecordList packList = mailData.getCell("mpg");
                        for (Node node = packList.getFirst(); node != null; node = node.getNext()) {
                            DataModule ds = (DataModule) node;
                            ItemSlot slot = (ItemSlot) ds;
                            // Only a non-pet slot with the same bag index is replaced, which
                            // updates the quantity of an item already attached. For example, index
                            // 7 held with 2 and typed "5" becomes 5.
                            if (!ds.empty && !"pet".equals(slot.getString2("cate")) &&
                                    slot.getShort("index") == lastEditedMail.getShort("index")) {

                                DataModule newModule = new ItemSlot();
                                newModule.copyFrom(lastEditedMail);
                                newModule.setInt2("num", Short.parseShort(numText));
                                ds.copyFrom(newModule);
                                foundMatch = true;
                                break;
                            }

                        }

                        // Otherwise the first empty slot receives a copy with the typed quantity.
                        // If every slot is filled, the count is dropped.
                        if (!foundMatch) {
                            for (int i = 0; i < packList.size(); ++i) {
                                DataModule ds = (DataModule) packList.get(i);
                                if (ds.empty) {
                                    DataModule newModule = new ItemSlot();
                                    newModule.copyFrom(lastEditedMail);
                                    newModule.setInt2("num", Short.parseShort(numText));
                                    ds.copyFrom(newModule);
                                    break;
                                }
                            }
                        }
                        return false;
                    }
                    if ("cnal".equals(command)) {
                        // Reads the focus of the desktop's current manager, which is the item
                        // picker, not the compose screen's attachment slot.
                        Component currentComponent = Game.getDesktop().getCurrentManager().getFocused();
                        DataProvider dataProvider = currentComponent.getHandler();
                        if (dataProvider == null) {
                            return false;
                        }
                        ItemSlot slot = (ItemSlot) dataProvider;
                        if (slot.empty) {
                            return false;
                        }
                        // Keeps the picked slot itself, not a copy, as the pending attachment for
                        // mes1 and into.
                        editMail = (ItemSlot) dataProvider;
                        DataProvider newProvider = new DataProvider();
                        newProvider.bindCell("opts", MainMIDlet.buildNamedItem("详细信息", "mes1"));
                        newProvider.bindCell("opts", MainMIDlet.buildNamedItem("放入", "into"));
                        newProvider.setValue("pid", "pspag");
                        MainMIDlet.loadResult("optn", newProvider, true);
                        return false;
                    }
                    if ("pprp".equals(command)) {
                        ChatHandler.openPopupWithArg("cnal(spag)", 4);
                        return false;
                    }
                    if ("ppet".equals(command)) {
                        // Pets can be attached only when the player has at least one open pet.
                        // Otherwise the pet list is not opened.
                        int petCount = PlayerScreen.current.countOpenPets();
                        if (petCount <= 0) {
                            MainMIDlet.buildFirmDialog(Game.getString("MAIL_SEND_PET"));
                            return false;
                        }
                        MenuController.INSTANCE.handle("gopets", new String[]{"plst", "mp1"});
                        return false;
                    }
                    if ("menu".equals(command)) {
                        // The focused attachment slot chooses the menu: a filled slot offers
                        // details and clearing, an empty one offers picking an item or a pet.
                        DataModule item = (ItemSlot) comp.getHandler();
                        if (!item.empty) {
                            DataProvider newProvider = new DataProvider();
                            PropertyModel menu = PropertyModel.load("msed");
                            newProvider.bindCell("opts", MainMIDlet.buildItem(menu, "mes"));
                            newProvider.bindCell("opts", MainMIDlet.buildItem(menu, "caex"));
                            newProvider.bindCell("opts", MainMIDlet.buildItem(menu, "caal"));
                            newProvider.setValue("pid", "pmsed");
                            MainMIDlet.loadResult("optn", newProvider, true);
                        } else {
                            DataProvider newProvider = new DataProvider();
                            PropertyModel menu = PropertyModel.load("msed");
                            newProvider.bindCell("opts", MainMIDlet.buildItem(menu, "pprp"));
                            newProvider.bindCell("opts", MainMIDlet.buildItem(menu, "ppet"));
                            MainMIDlet.loadResult("optn", newProvider, true);
                        }
                        return false;
                    }
                    if ("sfrl".equals(command)) {
                        // Marks the friend list as opened for mail before handing over to the
                        // friends handler.
                        GameMenuHandler.instance.selectedName = "mfri";
                        GameMenuHandler.instance.handle("gofred", new String[]{"fdls"});
                        return false;
                    }
                }
                // Reached only when the screen is not msed, because the msed block never falls
                // through to here with the screen matching gmml.
                if ("gmml".equals(screen)) {
                    if ("smgm".equals(command)) {
                        String content = args[1].toString();
                        if (!content.equals("") && content.length() > 0) {
                            // Uses the same layout as a player mail, with all six money values
                            // zero and an attachment count of zero.
                            commandSource.createCommand((byte) 11, (byte) 2)
                                    .writeString(args[0].toString())
                                    .writeString(args[1].toString())
                                    .writeInt(0).writeInt(0).writeInt(0).writeInt(0).writeInt(0).writeInt(0)
                                    .writeShort((short) 0)
                                    .dispatch();
                        } else {
                            MainMIDlet.buildFirmDialog(Game.getString("MAIL_SEND_MSG2"));
                        }
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Always declines, so this class takes no messages through this path.
     */
    @Override
    public boolean handles(Command2 msg) {
        return false;
    }

    /**
     * Handles server replies by version code. It returns true for the codes it knows and false for
     * any other.
     */
    @Override
    public boolean accepts(Command2 msg) {
        switch (msg.versionCode()) {
            case 2814: {
                // The badge flag is set only when the byte equals 1.
                MapScreen.showBottomBadge = msg.readByte() == 1;
                return true;
            }
            case 2817: {
                // The page data is written into the provider of the screen currently shown, and
                // the old "_imail" cells are removed first so mails from the previous page are not
                // kept beside the new ones.
                DataProvider container = Game.getDesktop().getCurrent().getHandler();
                container.removeCell("_imail");
                // The three shorts must be read in this order, before the mail records that follow
                // them in the stream.
                totalMails = msg.readShort();
                mailsPerPage = msg.readShort();
                pageCount = msg.readShort();
                // pageCount sizes the array, and that many mail modules are then read one after
                // another from the same stream.
                mailList = new MailModule[pageCount];
                // round up to whole pages
                totalPages = totalMails % mailsPerPage == 0 ? totalMails / mailsPerPage : totalMails / mailsPerPage + 1;
                // Steps back one page when the current page no longer exists and otherwise keeps
                // it. For example, on page 3 with 33 mails, 16 per page, deleting one leaves 32
                // mails, so totalPages drops to 2 and currentPage becomes 2.
                currentPage = totalPages < currentPage ? currentPage - 1 : (currentPage == 1 ? 1 : currentPage);
                container.setInt("mnum", mailsPerPage);
                container.setInt("mpnu", pageCount);
                container.setInt("cpage", currentPage);
                container.setInt("apage", totalPages);
                for (int idx = 0; idx < mailList.length; ++idx) {
                    mailList[idx] = (MailModule) DataModule.createModule(msg.data.stream, "mail", null);
                    container.bindCell("_imail", mailList[idx]);
                }
                return true;
            }
            case 2818: {
                // Same exit as the compose screen's cancel command.
                GameMenuHandler.instance.selectedName = "";
                MenuController.INSTANCE.roleState = "";
                Game.run(new Binding("!risk"));
                return true;
            }
            // These three replies only request the current page again.
            case 2819:
            case 2821:
            case 2823: {
                reloadPage();
                return true;
            }
            case 2820: {
                // The mail id read next must be on the loaded page, because findMailById returns
                // null for any other id.
                selectedMail = null;
                // Zeroes the mail's six money fields, clears its attachment slots and resets
                // "ibag", so the local copy shows nothing left to take.
                MailModule mail = findMailById(msg.readInt());
                
                mail.setString("gold", "0");
                mail.setString("slver", "0");
                mail.setString("coper", "0");
                mail.setString("fgld", "0");
                mail.setString("fslv", "0");
                mail.setString("fcoe", "0");
                
                RecordList packList = (RecordList) mail.lookupValue("pack");
                Node node = packList.getFirst();
                
                while (node != null) {
                    ItemSlot slot = (ItemSlot) node;
                    slot.clear();
                    slot.refresh();
                    node = node.getNext();
                }
                
                mail.setInt2("ibag", 0);
                // Goes back from the read view, then asks for the page again.
                Game.run(new Binding("!back"));
                reloadPage();
                return true;
            }
            case 2822: {
                // Marks the mail as read locally, so a second mread sends no further read notice.
                MailModule mail = findMailById(msg.readInt());
                mail.setInt2("read", 1);
                return true;
            }
            case 2824: {
                Game.run(new Binding("!back"));
                reloadPage();
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Linear scan over the loaded page. It returns the first mail with a matching id, or null when
     * the page holds none.
     */
    private MailModule findMailById(int id) {
        int length = mailList.length;
        for (int idx = 0; idx < length; ++idx) {
            if (id == mailList[idx].getId()) {
                return mailList[idx];
            }
        }
        return null;
    }

    /**
     * Asks again for the page the player is on. For example, page 2 with 16 mails per page
     * requests offset 16.
     */
    private void reloadPage() {
        sendPageRequest((currentPage - 1) * mailsPerPage);
    }

    /**
     * The argument is a mail offset, not a page number, and it is narrowed to a short when
     * written.
     */
    private static void sendPageRequest(int page) {
        commandSource.createCommand((byte) 11, (byte) 1).writeShort((short) page).dispatch();
    }
}
