/*
 * Turns chat screen events and chat packets into UI changes and outgoing chat commands. handle
 * reads the event name and the root screen's text: "talk" is the input screen, "clog" the log,
 * "cmsg" the message list. It keeps the channel, recipient and link entries in ChatPanel between
 * events. The text being sent is stored in lastMessage so that accepts can rebuild the echo line
 * when the server confirms a send. accepts reads incoming caption, line-batch and confirmation
 * packets, files each line under its channels and mirrors it into the open log with
 * mirrorToCombatLog.
 */
package unnamed;

import com.ea.product.MainMIDlet;

/**
 * Used as a single shared instance: every helper that opens a screen is static and works on
 * ChatPanel.instance rather than on fields of this class.
 */
public final class ChatHandler implements PacketHandler, FrameListener {
    /** Outgoing command source used for chat sends and item/skill lookups. */
    private static CommandSource packetSender;
    /**
     * Created in the static block after packetSender is assigned, so the sender is set before any
     * handler call.
     */
    public static final ChatHandler instance;
    /** Player name taken from the focused chat-log line, used by cslg and cmail. */
    private String pendingName;
    /** Most recently sent chat message, appended when the server echoes a private message. */
    private String lastMessage = null;
    /**
     * Index into ChatPanel.channelNames, kept as a decimal string; it is set from the clog tab
     * buttons and read by "chan" and mirrorToCombatLog.
     */
    private String currentTab = null;
    /** Character limit of the chat text field, captured before inserting a face or item token. */
    public int textIndex;

    public final void onAdded() {
    }

    static {
        // Read once when the class loads, so later changes to MainMIDlet.gameMenu are not picked
        // up here.
        packetSender = MainMIDlet.gameMenu;
        instance = new ChatHandler();
    }

    /**
     * Dispatches chat-related UI events. "gochat" is handled on every screen;
     * the other events are routed by the focused screen: "talk" (chat input),
     * "clog" (chat log) and "cmsg" (message list).
     */
    public final boolean handle(Object orig, Object[] args) {
        // "gochat" is checked before the screen name is read, so it works from any screen; every
        // target, known or not, returns false.
        if ("gochat".equals(orig)) {
            PlayerScreen.current.getSprite().stopMoving();
            String target = (String) args[0];
            if ("chat".equals(target)) {
                PlayerScreen.current.getSprite().stopMoving();
                MapScreen.getBoard().setActive(null);
                reopenTalk();
                return false;
            }
            if ("clog".equals(target)) {
                PlayerScreen.current.getSprite().stopMoving();
                MapScreen.getBoard().setActive(null);
                openChatLog();
                return false;
            }
            return false;
        }
        // All other events are matched by both the event name and the root screen's text, so the
        // same event name, such as "babc" or "cmsg", can mean different things on different
        // screens.
        String tab = Game.getRoot().getText();
        if ("talk".equals(tab)) {
            // Back out of the chat screen; inside a battle the battle menu is restored.
            if ("babc".equals(orig)) {
                // In battle the screen is popped with "!back" and the battle's auto menu is
                // checked again; outside battle no back step runs, and only the risk screen is
                // shown.
                if (BattleScreen.current != null) {
                    Game.run(new Binding("!back"));
                    BattleScreen.current.checkAutoMenu();
                } else {
                    GameMenuHandler.getRiskScreen().showDisplay();
                }
                return false;
            }
            if ("cbak".equals(orig)) {
                Game.run(new Binding("!back"));
                return false;
            }
            // Channel selection: the private channel shows the recipient fields.
            if ("selc".equals(orig)) {
                if (args[0] instanceof ChoiceItem) {
                    String text = ((ChoiceItem)args[0]).getText();
                    // The prvte choice always shows the text field (cvtx) but shows the partner
                    // picker (cvis) only when the sptn record list has entries; the last
                    // recipient, kept in statusText, is filled back in.
                    if (text.equals("prvte")) {
                        // Recipient picker is only shown when recent partners exist
                        RecordList ds = ChatPanel.instance.getCell("sptn");
                        if (ds != null && ds.size() > 0) {
                            ChatPanel.instance.setBoolean("cvis", true);
                            ChatPanel.instance.setBoolean("cvtx", true);
                        } else {
                            ChatPanel.instance.setBoolean("cvis", false);
                            ChatPanel.instance.setBoolean("cvtx", true);
                        }
                        ChatPanel.instance.setValue("cpnm", ChatPanel.instance.statusText);
                    } else {
                        ChatPanel.instance.setValue("cpnm", "");
                        ChatPanel.instance.setBoolean("cvis", false);
                        ChatPanel.instance.setBoolean("cvtx", false);
                    }
                    // The channel is stored even for non-private choices; "send" and the 3841 echo
                    // both read it later.
                    ChatPanel.selectedChannel =((ChoiceItem)args[0]).getText();
                }
                return false;
            }
            // Recent private partner picked: use it as the recipient.
            if ("selp".equals(orig)) {
                if (args[0] instanceof ChoiceItem) {
                    String clue = ((ChoiceItem)args[0]).getText();
                    if (clue != null && !clue.equals("")) {
                        ChatPanel.instance.setValue("cpnm", clue);
                    }
                }
                return false;
            }
            // Text changed: keep only the linked entries whose tag still appears
            // in the text as "[tag]".
            if ("tchg".equals(orig)) {
                // Example: the text "hi [abc] x" splits at '[' into "hi " and "abc] x "; only the
                // second piece holds a ']' and gives the tag "abc".
                String[] breadCrumb = StringUtil.split(args[0].toString(), '[');
                MessageQueue gnb = new MessageQueue();
                for (int i = 0; i < breadCrumb.length; i++) {
                    String heading = breadCrumb[i];
                    char[] cashCheck = heading.toCharArray();
                    String cond = "";
                    for (int j = 0; j < cashCheck.length; j++) {
                        char pz;
                        if ((pz = cashCheck[j]) == ']') {
                            // The tag is everything before the first ']' in the piece; a piece
                            // without ']' leaves cond empty and is skipped.
                            cond = new String(cashCheck, 0, j);
                            break;
                        }
                    }
                    if (!cond.equals("")) {
                        for (int i2 = 0; i2 < ChatPanel.instance.messageLog.size(); i2++) {
                            String[] trayBoard;
                            // Each messageLog entry is a String[] whose slot 1 is the tag; only
                            // the first entry with that tag is kept for each tag occurrence. A tag
                            // written twice therefore queues its entry twice.
                            if ((trayBoard = (String[])ChatPanel.instance.messageLog.get(i2))[1].equals(cond)) {
                                gnb.enqueue(trayBoard);
                                break;
                            }
                        }
                    }
                }
                // Replacing the whole log drops entries whose "[tag]" was deleted from the text,
                // and keeps the rest in the order their tags now appear.
                ChatPanel.instance.messageLog = gnb;
                return false;
            }
            // Face picked: append its code to the text if there is room.
            if ("face".equals(orig)) {
                String text = args[0].toString();
                // The current text index is read again each time a face is picked, because the
                // input field may have changed since the last pick.
                this.textIndex = currentTextIndex();
                // When there is no room, tbut is set to args[0] alone, so the text is kept and the
                // face code is dropped.
                if (ChatPanel.hasRoomFor(this.textIndex, args[0].toString().length(), args[1].toString().length())) {
                    text = new StringBuffer().append(args[0].toString()).append(args[1].toString()).toString();
                }
                ChatPanel.instance.setValue("tbut", text);
                return false;
            }
            // Link button: opens the item picker or the pet list.
            if ("cbtn".equals(orig)) {
                // The index must be read now, while the chat input is on the top layer; once the
                // picker opens, currentTextIndex would find no ctxt and return 0, and "puse" uses
                // the stored value.
                this.textIndex = currentTextIndex();
                ChatPanel.instance.messageParts[2] = args[0].toString();
                if (args[1].equals("item")) {
                    // Filter mode 1 with action "puse": choosing an item in the picker raises the
                    // "puse" event handled below.
                    openPopupWithArg("puse", 1);
                    return false;
                }
                if (args[1].equals("pet")) {
                    PlayerScreen.current.setValue("state", "tpet");
                    MainMIDlet.loadDocument("plst", PlayerScreen.current).showDisplay();
                    return false;
                }
                return false;
            }
            // Send: expand face tokens, replace "[tag]" links with their encoded
            // form and send the message on the selected channel.
            if ("send".equals(orig)) {
                StringBuffer decoded = new StringBuffer();
                String clue;
                // An empty text after stripAngleBrackets shows the CHAT_SEND_MSG dialog and sends
                // nothing.
                if ((clue = ChatPanel.stripAngleBrackets(args[1].toString())).equals("") || clue.length() <= 0) {
                    MainMIDlet.buildFirmDialog(Game.getString("CHAT_SEND_MSG"));
                    return false;
                }
                char mark = '#';
                String prefixed;
                // Face codes are expanded first, with '#' as the marker and tokens 3 characters
                // long, so image markup is in place before the links are looked at.
                String[] colorClue = StringUtil.split(prefixed = replaceTokens(clue, mark, 3), '[');
                for (int i = 0; i < colorClue.length; i++) {
                    int filler;
                    // A piece with no ']' is plain text; every piece after the first gets back the
                    // '[' that the split removed.
                    if ((filler = colorClue[i].indexOf(']')) == -1) {
                        if (i == 0) {
                            decoded.append(colorClue[i]);
                        } else {
                            decoded.append("[").append(colorClue[i]);
                        }
                    } else {
                        String chathead;
                        // An empty tag, as in "[]", is put back as written.
                        if ((chathead = colorClue[i].substring(0, filler)).equals("") || chathead == null) {
                            decoded.append("[").append(colorClue[i]);
                        } else {
                            boolean drop = false;
                            for (int price = 0; price < ChatPanel.instance.messageLog.size(); price++) {
                                String[] taxBoard = (String[])ChatPanel.instance.messageLog.get(price);
                                if (chathead.equals(taxBoard[1])) {
                                    // The "[tag]" is replaced by the entry's encoded form in slot
                                    // 2, and the text after ']' is kept. For example, "see [sword]
                                    // now" becomes "see " + encoded + " now".
                                    decoded.append(taxBoard[2]).append(colorClue[i].substring(filler + 1, colorClue[i].length()));
                                    drop = true;
                                    break;
                                }
                            }
                            if (!drop) {
                                decoded.append("[").append(colorClue[i]);
                            }
                        }
                    }
                }
                // Stored before sending, because the 3841 confirmation rebuilds the private echo
                // from lastMessage.
                ChatHandler.this.lastMessage = decoded.toString();
                // args[0] is the recipient. It is kept in statusText so that the 3841 echo,
                // addRecent and a later return to the private channel can use it.
                ChatPanel.instance.statusText = args[0].toString();
                // The command is written as the channel, the recipient and then the decoded text,
                // in that order.
                packetSender.createCommand((byte)15, (byte)1)
                    .writeString(ChatPanel.selectedChannel)
                    .writeString(args[0].toString())
                    .writeString(decoded.toString())
                    .dispatch();
                // The screen is popped first, and the new root is read afterwards so that the
                // check below sees the screen the user returns to.
                Game.run(new Binding("!back"));
                // Battle has priority; the risk screen is shown only when the returned-to root is
                // "batl" and no battle is running.
                String next = Game.getRoot().getText();
                if (BattleScreen.current != null) {
                    BattleScreen.current.checkAutoMenu();
                } else if ("batl".equals(next) && BattleScreen.current == null) {
                    GameMenuHandler.getRiskScreen().showDisplay();
                }
                return false;
            }
            // Item picked: rebuild the text with the item link.
            if ("puse".equals(orig)) {
                String be = ChatPanel.instance.buildMessage(this.textIndex);
                ChatPanel.instance.setValue("tbut", be);
                return false;
            }
        }
        if ("clog".equals(tab)) {
            // Tab button: show the channel and mark every tab checked.
            if ("tbbn".equals(orig)) {
                // The tab label is parsed as a channel index, so a label that is not numeric
                // throws NumberFormatException.
                ChatPanel.instance.publishBuffer(Integer.parseInt(args[0].toString()));
                ListContainer listView = (ListContainer)(Game.getTopLayer().findByText("tf"));
                for (Component i = listView.getFirstChild(); i != null; i = i.nextSibling) {
                    ToggleControl tab2 = (ToggleControl)i;
                    tab2.setSelected(true);
                    // Only the tab whose label matches args[0] becomes currentTab; the loop still
                    // walks every child so that all of them are checked.
                    if (args[0].equals(i.getText())) {
                        this.currentTab = i.getText();
                    }
                }
                return false;
            }
            // Tab focus: only the focused tab is checked.
            if ("olfs".equals(orig)) {
                ListContainer listView = (ListContainer)(Game.getTopLayer().findByText("tf"));
                for (Component icon = listView.getFirstChild(); icon != null; icon = icon.nextSibling) {
                    if (args[0].equals(icon.getText())) {
                        ((ToggleControl) icon).setSelected(true);
                        this.currentTab = icon.getText();
                    } else {
                        ((ToggleControl) icon).setSelected(false);
                    }
                }
                return false;
            }
            if ("babc".equals(orig)) {
                if (BattleScreen.current != null) {
                    Game.run(new Binding("!back"));
                    BattleScreen.current.checkAutoMenu();
                } else {
                    GameMenuHandler.getRiskScreen().showDisplay();
                }
                return false;
            }
            if ("cbak".equals(orig)) {
                Game.run(new Binding("!back"));
                return false;
            }
            // Advance to the next channel tab, wrapping to the first.
            if ("chan".equals(orig)) {
                // A null argument, as a key press with no tab gives, steps from currentTab; both
                // paths parse a decimal index.
                int wrapDistance = 0;
                if (args[0] == null) {
                    wrapDistance = Integer.parseInt(this.currentTab);
                } else {
                    wrapDistance = Integer.parseInt(args[0].toString());
                }
                wrapDistance += 1;
                // Example: with 5 channel names and index 4, the next index 5 is not below 5, so
                // the selection wraps to tab "0".
                int valueIndicator = wrapDistance < ChatPanel.channelNames.length ? wrapDistance : 0;
                selectTab(String.valueOf(valueIndicator));
                return false;
            }
            // Player name picked: remember it and open the options for that player.
            if ("pn".equals(orig)) {
                // args[0] = channel, args[1] = player id
                Component cursor;
                // The focused log line's first child holds the sender name; if it is not a
                // TextNode, the name from an earlier pick stays in pendingName.
                if ((cursor = (Game.getPanel().getFocused().getFirstChild())) instanceof TextNode) {
                    this.pendingName = ((TextNode) cursor).getValue();
                }
                ChatPanel.selectedChannel = args[0].toString();
                ChatPanel.instance.tabIndex = Integer.parseInt(args[1].toString());
                DataProvider data = new DataProvider();
                PropertyModel pageModel = PropertyModel.load("clog");
                data.bindCell("opts", MainMIDlet.buildItem(pageModel, "cslg"));
                // The options are built in order: cslg always; cchf only for channels other than
                // prvte, world and systm; then cmsg; cmail only when the player state's "port" is
                // above 0; then cfrid and cblkl. Each name is handled as an event further down.
                if (!args[0].toString().equals("prvte")) {
                    if (!args[0].toString().equals("world") && !args[0].toString().equals("systm")) {
                        data.bindCell("opts", MainMIDlet.buildItem(pageModel, "cchf"));
                    }
                }
                data.bindCell("opts", MainMIDlet.buildItem(pageModel, "cmsg"));
                if (PlayerScreen.current.getState().getInt("port") > 0) {
                    data.bindCell("opts", MainMIDlet.buildItem(pageModel, "cmail"));
                }
                data.bindCell("opts", MainMIDlet.buildItem(pageModel, "cfrid"));
                data.bindCell("opts", MainMIDlet.buildItem(pageModel, "cblkl"));
                data.setValue("pid", "pclog");
                // The options screen has pid "pclog"; picking an entry raises one of the events
                // below with the log screen still at the root.
                MainMIDlet.loadResult("optn", data, true);
                return false;
            }
            // Linked object clicked: request its details by kind.
            if ("gn".equals(orig)) {
                String saveLogic = args[0].toString();
                String dropName;
                // Each kind sends its own command, with the id parsed from args[0]; equp and pet
                // also write a trailing zero byte. An unknown kind sends nothing but is still
                // treated as handled.
                if ((dropName=args[1].toString()).equals("equp")) {
                    packetSender.createCommand((byte)4, (byte)3)
                        .writeInt(Integer.parseInt(saveLogic))
                        .writeByte((byte)0)
                        .dispatch();
                }
                if (dropName.equals("prop")) {
                    packetSender.createCommand((byte)5, (byte)2)
                        .writeInt(Integer.parseInt(saveLogic))
                        .dispatch();
                }
                if (dropName.equals("stone")) {
                    packetSender.createCommand((byte)5, (byte)4)
                        .writeInt(Integer.parseInt(saveLogic))
                        .dispatch();
                }
                if (dropName.equals("skil")) {
                    packetSender.createCommand((byte)6, (byte)2)
                        .writeInt(Integer.parseInt(saveLogic))
                        .dispatch();
                }
                if (dropName.equals("fomul")) {
                    packetSender.createCommand((byte)6, (byte)8)
                        .writeInt(Integer.parseInt(saveLogic))
                        .dispatch();
                }
                if (dropName.equals("pet")) {
                    packetSender.createCommand((byte)13, (byte)8)
                        .writeInt(Integer.parseInt(saveLogic))
                        .writeByte((byte)0)
                        .dispatch();
                }
                return false;
            }
            // Private chat with the remembered player.
            if ("cslg".equals(orig)) {
                openPrivateChat(this.pendingName);
                return false;
            }
            // Chat on the channel: clear the input fields and open the chat screen.
            if ("cchf".equals(orig) || "tchf".equals(orig)) {
                ChatPanel.instance.setValue("cpnm", "");
                ChatPanel.instance.setValue("tbut", "");
                ChatPanel.instance.setBoolean("cvis", false);
                ChatPanel.instance.setBoolean("cvtx", false);
                MainMIDlet.loadDocument("talk", ChatPanel.instance).showDisplay();
                return false;
            }
            if ("cmsg".equals(orig)) {
                // The player id comes from tabIndex, which "pn" set from args[1]; the same id is
                // used by cfrid and cblkl.
                GameMenuHandler.requestPlayerInfo(ChatPanel.instance.tabIndex);
                return false;
            }
            // Compose a mail to the remembered player.
            if ("cmail".equals(orig)) {
                // Passed on to the mail controller as the "gomail" event with the "msed" action
                // and the remembered name as arguments.
                MailController.INSTANCE.handle("gomail", new String[]{"msed", this.pendingName});
                return false;
            }
            if ("cfrid".equals(orig)) {
                GameMenuHandler.sendFriendAdd(ChatPanel.instance.tabIndex);
                return false;
            }
            if ("cblkl".equals(orig)) {
                GameMenuHandler.sendBlackAdd(ChatPanel.instance.tabIndex);
                return false;
            }
            if ("talk".equals(orig)) {
                Game.getTopLayer();
                return false;
            }
        }
        if ("cmsg".equals(tab)) {
            DataProvider data = Game.getRoot().getHandler();
            // Next page: pc cycles through the pages and wraps back to 1.
            if ("nmsg".equals(orig)) {
                Component i;
                // pc is the current page and pn the page count, both read as decimal strings from
                // the root handler.
                int pcCursor = Integer.parseInt((i = Game.getRoot()).getHandler().getString("pc"));
                int method = Integer.parseInt(i.getHandler().getString("pn"));
                // Pages 1 and 3 always step by one; page 2 wraps to 1 when pn is below 3; page 4
                // always wraps to 1; any other value leaves pc as it is. Then the box "tb" + pc is
                // focused, so with pn = 2 and pc = 2 the result is pc = 1 and the box "tb1".
                switch (pcCursor) {
                    case 1:
                        data.setInt("pc", pcCursor + 1);
                        break;
                    case 2:
                        if (pcCursor + 1 > method) {
                            data.setInt("pc", 1);
                            break;
                        }
                        data.setInt("pc", pcCursor + 1);
                        break;
                    case 3:
                        data.setInt("pc", pcCursor + 1);
                        break;
                    case 4:
                        data.setInt("pc", 1);
                        break;
                }
                ((DocumentView) Game.getTopLayer().findByText("tf")).setFocusedBox((Box) Game.getTopLayer().getScreen().findByText(new StringBuffer().append("tb").append(Integer.parseInt(data.getValue("pc").toString())).toString()));
                return false;
            }
            // Options menu for the focused message.
            if ("menu".equals(orig)) {
                DataModule selItem = null;
                Component focused;
                DataProvider selHandler;
                // The focused component is found through the top layer's host manager; only a
                // GameItem handler counts, and any other handler leaves selItem null.
                if ((selHandler = (focused = Game.getTopLayer().getManager().getHost().getManager().getFocused()).getHandler()) != null && selHandler instanceof GameItem) {
                    selItem = (GameItem)selHandler;
                }
                if (selItem != null) {
                    GameItem empty = (GameItem) selItem;
                    // Empty slots get no menu; for a filled slot the one option, "msg", raises the
                    // "msg" event below.
                    if (!((DataModule) selItem).empty) {
                        DataProvider data2 = new DataProvider();
                        PropertyModel dist = PropertyModel.load("reql");
                        data2.bindCell("opts", MainMIDlet.buildItem(dist, "msg"));
                        data2.setValue("pid", "preql");
                        MainMIDlet.loadResult("optn", data2, true);
                    }
                }
                return false;
            }
            // Show the focused message in a dialog.
            if ("msg".equals(orig)) {
                GameItem forId = null;
                Component focused;
                DataProvider f;
                if ((f = (focused = Game.getTopLayer().getManager().getHost().getManager().getFocused()).getHandler()) != null && f instanceof GameItem) {
                    forId = (GameItem)f;
                }
                if (forId != null) {
                    GameItem size = forId;
                    if (!forId.empty) {
                        MainMIDlet.buildFirmDialog(forId.getLabel());
                    }
                }
                return false;
            }
            // Pet slot selected: show its description.
            if ("selt".equals(orig)) {
                // A null or empty argument clears sknt instead of parsing, so an unselected slot
                // shows no description.
                if (args[0] != null && !args[0].equals("")) {
                    int num = Integer.parseInt(args[0].toString());
                    data.setValue("sknt", ((PetUnit)data.getValue("pet")).findSkillById(num).getLabel());
                } else {
                    data.setValue("sknt", "");
                }
                return false;
            }
            // Pet slot activated: show its label in a dialog.
            if ("oact".equals(orig)) {
                if (args[0] != null && !args[0].equals("")) {
                    int num = Integer.parseInt(args[0].toString());
                    MainMIDlet.buildFirmDialog(((PetUnit)data.getValue("pet")).findSkillById(num).getLabel());
                }
                return false;
            }
        }
        // Reached only when no branch matched the event on this screen; every handled path returns
        // false instead.
        return true;
    }

    public final boolean handles(Command2 pci) {
        // Always false, so no Command2 is claimed through this method; packets are handled only in
        // accepts.
        return false;
    }

    /** Handles the chat packets from the server. */
    public final boolean accepts(Command2 packet) {
        // The packet's versionCode is the message kind; 3838, 3839 and 3841 return true, and any
        // other value returns false.
        switch (packet.versionCode()) {
            // Caption text for the chat panel.
            case 3838:
                String name = packet.readString();
                ChatPanel.instance.setCaption(name);
                return true;
            // Batch of incoming chat lines: channel, sender data, text and a
            // floating-text target per line.
            case 3839:
                // The fields must be read in the order they were written. Java evaluates arguments
                // left to right, so in formatChatLine the int is read before the string.
                int count = packet.readInt();
                for (int i=0;i<count;++i) {
                    String chan=packet.readString();
                    StringBuffer sb = new StringBuffer();
                    sb.append(ChatPanel.channelTag(chan));
                    // Each line is built as the channel tag, the formatted sender part, the text
                    // and then "<br/>".
                    sb.append(ChatPanel.formatChatLine(packet.readInt(), packet.readString(), chan));
                    sb.append(packet.readString());
                    sb.append("<br/>");
                    String target = packet.readString();
                    // The floating text is shown only when the target is non-empty and the player
                    // has a party; the target string is still read either way, so the stream stays
                    // in step.
                    if (!"".equals(target) && PlayerScreen.current.getParty() != null) {
                        MapScreen.instance.showFloatingText(target);
                    }
                    // Mirrored before addMessage stores the line, so the new line is not shown
                    // twice when the open tab lists its stored messages.
                    mirrorToCombatLog(chan, sb.toString());
                    // ctask lines skip the "chall" all-channels list but are still stored under
                    // their own channel.
                    if (!chan.equals("ctask")) {
                        ChatPanel.addMessage("chall", sb.toString());
                    }
                    ChatPanel.addMessage(chan, sb.toString());
                    ChatPanel.instance.addToChannel(chan, sb.toString());                }
                // Scrolling is restarted once per batch rather than once per line.
                ChatPanel.instance.startScrolls((byte)1);
                return true;
            // Server confirmed the message we sent.
            case 3841:
                StringBuffer echoLine = new StringBuffer();
                String channelTag = ChatPanel.channelTag(ChatPanel.selectedChannel);
                // Only a private send reads an int from the packet; for the other channels nothing
                // is read and echoLine stays empty.
                if (ChatPanel.selectedChannel.equals("prvte")) {
                    ChatPanel.instance.addRecent(ChatPanel.instance.statusText);
                    // The echo line is rebuilt locally from the stored recipient and lastMessage;
                    // it does not come from the packet text.
                    echoLine.append(channelTag).append(ChatPanel.formatPrivateLine(packet.readInt(), ChatPanel.instance.statusText)).append(this.lastMessage).append("<br/>");
                    mirrorToCombatLog(ChatPanel.selectedChannel, echoLine.toString());
                    ChatPanel.instance.addToChannel(ChatPanel.selectedChannel, echoLine.toString());
                    ChatPanel.instance.startScrolls((byte)1);
                }
                else if (ChatPanel.selectedChannel.equals("world") ||
                        ChatPanel.selectedChannel.equals("map") ||
                        ChatPanel.selectedChannel.equals("factn") ||
                        ChatPanel.selectedChannel.equals("group")) {
                    // The channel tag is passed here instead of the channel name, so the mirror
                    // matches only when the open tab is "chall".
                    mirrorToCombatLog(channelTag, echoLine.toString());
                }
                ChatPanel.addMessage("chall", echoLine.toString());
                ChatPanel.addMessage(ChatPanel.selectedChannel, echoLine.toString());
                return true;
            default:
                return false;
        }
    }

    /** Show newHtml followed by the stored lines in cham if the chat log shows channelName or all channels. */
    private void mirrorToCombatLog(String channelName, String newHtml) {
        // Does nothing unless the chat log is the root screen.
        if (!"clog".equals(Game.getRoot().getText())) return;
        // currentTab must already hold a numeric index; it is set by the clog tab events.
        String tabChan = ChatPanel.channelNames[Integer.parseInt(this.currentTab)];
        if (!"chall".equals(tabChan) && !channelName.equals(tabChan)) return;
        Object[] recent = ChatPanel.getMessages(tabChan);
        StringBuffer sb = new StringBuffer(newHtml);
        // The stored lines are added in reverse of their stored order, after the new line.
        for (int k = recent.length - 1; k >= 0; k--) sb.append(recent[k].toString());
        ChatPanel.instance.setValue("cham", sb.toString());
    }

    /** Replaces each known face token (marker plus following characters) with its image markup. */
    private static String replaceTokens (String s, char charPrefix, int length) {
        char[] chars = s.toCharArray();
        StringBuffer result = new StringBuffer();
        for (int i=0; i < chars.length; i++) {
            char c;
            if ((c = chars[i]) == charPrefix) {
                String t = null;
                try {
                    // Each attempt takes the marker plus the next length - 1 characters; with
                    // length 3, "#01" is looked up as one token.
                    t = ChatPanel.phizImage(new String(chars, i, length));
                }
                catch (Exception e) {
                    // Too few characters left for a token: keep the marker as text.
                }
                if (t == null) {
                    result.append(c);
                }
                else {
                    result.append(t);
                    // A match skips the characters it used: with length 3 the loop moves past the
                    // two characters after the marker. An unknown token leaves only the marker
                    // copied, and the characters after it are read as normal text.
                    i+=(length-1);
                }
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /** Character limit of the chat text field (TextInput.getIndex), or 0 if it is not shown. */
    private static int currentTextIndex() {
        Component i;
        // The instanceof test also guards against a component named ctxt that is not a text input.
        if ((i = Game.getTopLayer().findByText("ctxt")) != null
            && i instanceof TextInput) {
            return ((TextInput)i).getIndex();
        }
        return 0;
    }

    /** Switch to private-chat (prvte) tab and pre-fill the recipient. */
    public static void openPrivateChat(String targetName) {
        ChatPanel.selectedChannel = "prvte";
        // The loaded document is kept in r so that it can be changed before it is shown; the prvte
        // element is updated through attribute 11.
        RootScreen r;
        (r = MainMIDlet.loadDocument("talk", ChatPanel.instance)).findByText(ChatPanel.selectedChannel).setAttribute(11, "true");
        ChatPanel.instance.setValue("tbut", "");
        RecordList ds;
        if ((ds = ChatPanel.instance.getCell("sptn")) != null && ds.size() > 0) {
            ChatPanel.instance.setBoolean("cvis", true);
            ChatPanel.instance.setBoolean("cvtx", true);
        } else {
            ChatPanel.instance.setBoolean("cvis", false);
            ChatPanel.instance.setBoolean("cvtx", true);
        }
        // Chooses which back event the screen's chab holds: "babc" during a battle and "cbak"
        // otherwise, both handled in handle.
        ChatPanel.instance.setValue("chab", BattleScreen.current != null ? "babc" : "cbak");
        ChatPanel.instance.setValue("cpnm", targetName);
        r.showDisplay();
    }

    /** Rebuild chat-log tabs and open the clog screen. */
    public static void openChatLog() {
        // The tabs are rebuilt from index 0 each time the log opens.
        ChatPanel.instance.rebuildTabs(0);
        ChatPanel.instance.setValue("chab", BattleScreen.current != null ? "babc" : "cbak");
        MainMIDlet.loadDocument("clog", ChatPanel.instance).showDisplay();
    }

    /** Open the chat input screen for the selected channel. */
    public static void reopenTalk() {
        ChatPanel.instance.setValue("cpnm", "");
        ChatPanel.instance.setValue("tbut", "");
        if (ChatPanel.selectedChannel.equals("prvte")) {
            RecordList ds;
            if ((ds = ChatPanel.instance.getCell("sptn")) != null && ds.size() > 0) {
                ChatPanel.instance.setBoolean("cvis", true);
                ChatPanel.instance.setBoolean("cvtx", true);
            } else {
                ChatPanel.instance.setBoolean("cvis", false);
                ChatPanel.instance.setBoolean("cvtx", true);
            }
            ChatPanel.instance.setValue("cpnm", ChatPanel.instance.statusText);
        } else {
            ChatPanel.instance.setBoolean("cvis", false);
            ChatPanel.instance.setBoolean("cvtx", false);
        }
        ChatPanel.instance.setValue("chab", BattleScreen.current != null ? "babc" : "cbak");
        MainMIDlet.loadDocument("talk", ChatPanel.instance).showDisplay();
    }

    /** Select a chat-log channel tab by its label. */
    public static void selectTab(String targetTabName) {
        ListContainer listView = (ListContainer)(Game.getTopLayer().findByText("tf"));
        // The tab is found by its label, so the label must match a child of "tf"; callers pass a
        // decimal channel index.
        listView.getManager().setFocused(listView.findByText(targetTabName));
        ScrollContainer scroller = (ScrollContainer)(Game.getTopLayer().findByText("sc"));
        // The scroll container is refreshed so that the view follows the newly focused tab.
        scroller.getManager().refresh();
    }

    /** Opens the item picker ("psho") with the given action and filter mode. */
    public static PageView openPopupWithArg(String treeKey, int filterMode) {
        ItemPack pack;
        // The pack comes from the player state and is used as the picker's data provider, so the
        // filter mode and psac apply to this page only.
        DataProvider data = pack = PlayerScreen.current.getState().newPack();
        pack.setFilterMode(filterMode);
        // psac names the event the picker raises on a choice; with "puse" it comes back to the
        // chat input handler.
        data.setValue("psac", treeKey);
        PageView r;
        Component forList;
        // When the picker has a "bg0" list, its first entry gets focus; without one the page is
        // returned with focus unchanged.
        if ((forList = (ListContainer)(r = MainMIDlet.loadResult("psho", data, true)).findByText("bg0")) != null) {
            forList.getManager().setFocused(forList.getFirstChild());
        }
        return r;
    }

}
