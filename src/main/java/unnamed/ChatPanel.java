/*
 * Keeps chat traffic for the game screen: a 30-entry history buffer per channel, plus three queues
 * that feed on-screen tickers. addToChannel routes an incoming line to the chat ticker above the
 * command bar, the system ticker near the top or the task strip. Each ticker's update method
 * drains its whole queue into one TextBlock and moves or times it. Its paint method then draws a
 * tiled background and the text under a temporary clip. startScrolls arms all three tickers, and
 * each one goes idle once it finds its queue empty; the static helpers build the markup lines, and
 * lookupValue publishes channel tabs and emote lists.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatPanel extends DataProvider {

    public static ChatPanel instance = null;
    /** Same object as instance: the latest ChatPanel created. */
    public static ChatPanel INSTANCE = null;

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);
    /**
     * Order matters: indexOfChannel returns positions in this array, channelBuffers uses the same
     * indexes, and rebuildTabs uses them as tab ids, so chall is tab 0.
     */
    public static final String[] channelNames = {"chall", "world", "systm", "map", "cntry", "factn", "group", "prvte"};

    /**
     * Channels offered as tabs by lookupValue("sctn"); chall and systm are left out.
     */
    private static String[] visibleChannelNames = {"world", "map", "cntry", "factn", "group", "prvte"};
    /**
     * Compared by equals with each visible name to mark the selected tab; an empty or null value
     * selects the first tab instead.
     */
    public static String selectedChannel = "map";
    /**
     * Emote names from the game properties, loaded by the constructor; entry i-1 pairs with the id
     * channelId(i). The static helpers that read it need a ChatPanel to have been built first.
     */
    private static String[] phizNames;

    /**
     * Filled by buildMessage; each entry is a three-element String array.
     */
    public MessageQueue messageLog = null;

    /**
     * Lines waiting for the bottom chat ticker, filled by addToChannel and drained as one batch by
     * updateBottomScroll.
     */
    private MessageQueue mainQueue = null;
    /**
     * System lines waiting for the top ticker, drained by updateTopScroll.
     */
    private MessageQueue systemQueue = null;
    /**
     * Task lines waiting for the side strip, drained by updateSideScroll.
     */
    private MessageQueue taskQueue = null;

    /**
     * Read by buildMessage: [0] and [3] are the two link arguments, [1] is the name shown in
     * brackets, [2] is the message body.
     */
    public String[] messageParts = new String[4];
    public int tabIndex;
    public String statusText = "";

    /**
     * One bounded queue per channelNames entry. Every constructor call reallocates it, so building
     * a new panel drops earlier history.
     */
    private static MessageQueue[] channelBuffers;

    /**
     * Per-ticker state: 0 means idle, with nothing updated or drawn; 1 means running. Only
     * startScrolls sets 1, and an update sets 0 when it finds its queue empty.
     */
    private byte bottomScrollState = 0;
    private byte topScrollState = 0;
    private byte sideScrollState = 0;

    /**
     * Per-ticker phase while running: 1 takes the next batch on the next update, 2 means a batch
     * is on screen and moving or being timed. A ticker is always in phase 1 when it goes idle.
     */
    private int bottomScrollPhase = 1;
    private int topScrollPhase = 1;
    private int sideScrollPhase = 1;

    /**
     * Background tiles 30 pixels wide and one font line high, shared by all panels.
     */
    private static Bytes bottomTile = null;
    private static Bytes topTile = null;
    private static Bytes sideTile = null;

    private TextBlock bottomText = null;
    private TextBlock topText = null;
    private TextBlock sideText = null;

    private String caption = "";

    public static boolean channelsEnabled = true;
    public static boolean showCountry = true;
    public static boolean showFaction = true;
    public static boolean showWorld = true;
    public static boolean showMap = true;
    public static boolean showSystem = true;

    /**
     * Updates counted since the side strip showed its current batch.
     */
    private int idleFrames = 0;

    public ChatPanel() {
        INSTANCE = this;
        bottomText = new TextBlock();
        topText = new TextBlock();
        sideText = new TextBlock();

        bottomText.setName("chat");
        topText.setName("chat");
        sideText.setName("chat");

        bottomText.setMarkupEnabled(true);
        topText.setMarkupEnabled(true);
        sideText.setMarkupEnabled(true);
        messageLog = new MessageQueue();
        mainQueue = new MessageQueue();
        systemQueue = new MessageQueue();
        taskQueue = new MessageQueue();
        phizNames = MainMIDlet.gameProps.getStrings("phiz");
        channelBuffers = new MessageQueue[channelNames.length];
        for (int i = 0; i < channelNames.length; i++) {
            channelBuffers[i] = new MessageQueue(30);
        }
        // The tiles are static, so later panels reuse the ones created first.
        if (bottomTile == null) {
            bottomTile = Bytes.create(30, font.getHeight(), -1894826676);
        }
        if (topTile == null) {
            topTile = Bytes.create(30, font.getHeight(), -1891460932);
        }
        if (sideTile == null) {
            sideTile = Bytes.create(30, font.getHeight(), -1892206792);
        }
    }

    public final Object lookupValue(String name) {
        // One tab record per visible channel, holding its id, its display name from the global
        // code table and a csel flag.
        if ("sctn".equals(name)) {
            RecordList chan = new RecordList();
            for (int i = 0; i < visibleChannelNames.length; i++) {
                DataProvider tab = new DataProvider();
                tab.setValue("id", visibleChannelNames[i]);
                String channelName = ((ChannelType) ChannelType.globalType).getAttr(visibleChannelNames[i], "name");
                if (selectedChannel != "" && selectedChannel != null) {
                    if (visibleChannelNames[i].equals(selectedChannel)) {
                        tab.setBoolean("csel", true);
                    } else {
                        tab.setBoolean("csel", false);
                    }
                } else {
                    tab.setBoolean("csel", i == 0);
                }
                tab.setValue("name", channelName);
                chan.add(tab);
            }
            return chan.iterate(null);
        }
        // One record per emote, for example cid "#01" and name "smile.cpng" for a first emote
        // named smile.
        if ("cft1".equals(name)) {
            RecordList chan = new RecordList();
            for (int i = 1; i <= phizNames.length; i++) {
                DataProvider tab = new DataProvider();
                tab.setValue("cid", channelId(i));
                tab.setValue("name", new StringBuffer().append(phizNames[i - 1]).append(".cpng").toString());
                chan.add(tab);
            }
            return chan.iterate(null);
        }
        // Any other name falls through to the stored values.
        return super.lookupValue(name);
    }

    // Two-digit id such as "#01" or "#12".
    private static String channelId(int id) {
        // Pads single digits: 5 gives "#05" and 12 gives "#12"; 100 and above give three or more
        // digits.
        if (id > 9) {
            return new StringBuffer().append("#").append(id).toString();
        }
        return new StringBuffer().append("#0").append(id).toString();
    }

    public static void addMessage(String channelId, String content) {
        // ctask has no entry in channelNames, so it is skipped. Any other id must be in
        // channelNames or be prsys, because indexOfChannel returns -1 otherwise.
        if (!channelId.equals("ctask")) {
            channelBuffers[indexOfChannel(channelId)].enqueue(content);
        }
    }

    public static Object[] getMessages(String channelId) {
        // Follows the same channel id rule as addMessage.
        return channelBuffers[indexOfChannel(channelId)].snapshot();
    }

    public final void rebuildTabs(int count) {
        // Removes the previous ctag records before binding one per channel buffer.
        removeCell("ctag");
        for (int i = 0; i < channelBuffers.length; i++) {
            DataProvider tab = new DataProvider();
            tab.setInt("id", i);
            tab.setValue("name", ((ChannelType) ChannelType.globalType).getAttr(channelNames[i], "name"));
            bindCell("ctag", tab);
        }
        // Shows buffer 0, the chall history, first.
        publishBuffer(0);
    }

    // Newest messages are stored last, so they are appended in reverse order.
    public final void publishBuffer(int selIdx) {
        Object[] msgs = channelBuffers[selIdx].snapshot();
        StringBuffer sb = new StringBuffer();
        // Entries are joined with no separator, and the result is published under cham.
        for (int i = msgs.length - 1; i >= 0; i--) {
            sb.append(msgs[i].toString());
        }
        setValue("cham", (Object) sb.toString());
    }

    /**
     * Returns "" for an empty speaker. Otherwise it wraps the speaker in a cp-styled link whose
     * href holds the channel and pin. Private lines also insert fixed wording in a white span
     * between the name and the colon.
     */
    public static String formatChatLine(int pin, String speaker, String channel) {
        if (speaker.equals("") || speaker == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        if (channel.equals("prvte")) {
            sb.append("<span class=\"").append("cp").append("\">");
            sb.append("<a href=\"").append("pn").append("(").append(channel).append(",").append(pin).append(")").append("]").append("\">");
            sb.append(speaker).append("</a>").append("</span>").append("对");
            sb.append("<span style=\"color:#").append("ffffff").append("\">");
            sb.append("您说").append("</span>").append(":");
        } else {
            sb.append("<span class=\"").append("cp").append("\">");
            sb.append("<a href=\"").append("pn").append("(").append(channel).append(",").append(pin).append(")").append("]").append("\">");
            sb.append(speaker).append("</a>").append("</span>").append(":");
        }
        return sb.toString();
    }

    /**
     * Builds the prefix of a line sent privately: fixed white wording, then a recipient link using
     * channel prvte and the pin, then fixed wording and a colon.
     */
    public static String formatPrivateLine(int pin, String speaker) {
        if (speaker.equals("") || speaker == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("<span style=\"color:#").append("ffffff").append("\">").append("您对").append("</span>").append(":");
        sb.append("<a href=\"").append("pn").append("(").append("prvte").append(",").append(pin).append(")").append("]").append("\">");
        sb.append(speaker).append("</a>").append("说").append(":");
        return sb.toString();
    }

    public static String channelTag(String channelName) {
        StringBuffer sb = new StringBuffer();
        // prsys is shown as the system channel, as in indexOfChannel.
        if ("prsys".equals(channelName)) {
            channelName = "systm";
        }
        if (channelName.equals("chall")) {
            sb.append("<span style=\"color:#").append("BBFFC8").append("\">");
        } else if (channelName.equals("world")) {
            sb.append("<span style=\"color:#").append("FEFF00").append("\">");
        } else if (channelName.equals("map")) {
            sb.append("<span style=\"color:#").append("FF99FF").append("\">");
        } else if (channelName.equals("systm")) {
            sb.append("<span style=\"color:#").append("FFFFFF").append("\">");
        } else if (channelName.equals("cntry")) {
            sb.append("<span style=\"color:#").append("AFC6FE").append("\">");
        } else if (channelName.equals("factn")) {
            sb.append("<span style=\"color:#").append("00FEFF").append("\">");
        } else if (channelName.equals("group")) {
            sb.append("<span style=\"color:#").append("7EFF00").append("\">");
        } else if (channelName.equals("ctask")) {
            sb.append("<span style=\"color:#").append("FEF789").append("\">");
        } else {
            sb.append("<span style=\"color:#").append("FFCC00").append("\">");
        }
        // The bracketed label is the channel's display name, so ChannelType.initTypes must have
        // run.
        sb.append("[").append(((ChannelType) ChannelType.globalType).getAttr(channelName, "name")).append("]").append("</span>");
        return sb.toString();
    }

    public static String phizImage(String channelId) {
        String imgName = null;
        // Linear search over the ids built by channelId. It returns null when nothing matches, for
        // example for "#00" or an id past the emote count.
        for (int i = 1; i <= phizNames.length; i++) {
            if (channelId.equals(channelId(i))) {
                imgName = phizNames[i - 1];
                break;
            }
        }
        if (imgName == null) {
            return imgName;
        }
        StringBuffer sb = new StringBuffer();
        // For a match on an emote named smile, this builds an img tag with src smile.cpng.
        sb.append("<img src=\"").append(imgName).append(".cpng").append("\"/>");
        return sb.toString();
    }

    public final void addToChannel(String ch, String text) {
        // With channelsEnabled off, nothing reaches the chat ticker. When it is on, group and
        // prvte always pass, while world, map, factn and cntry each need their show flag, and
        // prsys needs showSystem; chall never passes. systm and ctask bypass channelsEnabled, and
        // no channel feeds more than one queue.
        if ((channelsEnabled
                && (((ch.equals("world")) && (showWorld == true))
                || ((ch.equals("map")) && (showMap == true))
                || ((ch.equals("factn")) && (showFaction == true))
                || ((ch.equals("cntry")) && (showCountry == true))
                || ((ch.equals("group")) || (ch.equals("prvte")) || ((ch.equals("prsys")) && (showSystem == true)))))) {
            mainQueue.enqueue(text);
        }
        if (ch.equals("systm")) {
            systemQueue.enqueue(text);
        }
        if (ch.equals("ctask")) {
            taskQueue.enqueue(text);
        }
    }

    // Selects the recipient in the recent list, adding it if new; keeps at most 10 entries.
    public final void addRecent(String recip) {
        if (recip == null || recip.equals("")) {
            return;
        }
        boolean found = false;
        RecordList lst;
        // Selection is exclusive: every existing entry with a different name gets csel false.
        if ((lst = getCell("sptn")) != null) {
            for (Node node = lst.getFirst(); node != null; node = node.getNext()) {
                DataProvider prof;
                if ((prof = (DataProvider) node).getValue("name").equals(recip)) {
                    found = true;
                    prof.setBoolean("csel", true);
                } else {
                    prof.setBoolean("csel", false);
                }
            }
        }
        if (!found) {
            DataProvider prof;
            (prof = new DataProvider()).setBoolean("csel", true);
            prof.setValue("name", recip);
            bindCell("sptn", prof);
            RecordList lst2;
            // The new entry is bound last, so adding an eleventh entry removes the first one, the
            // oldest.
            if ((lst2 = getCell("sptn")).size() > 10) {
                lst2.remove(lst2.getFirst());
            }
        }
    }

    public final void setCaption(String text) {
        caption = text;
    }

    public final void paintCaption(Graphics g) {
        // Drawn at y 64, centred horizontally: anchor 17 is HCENTER|TOP.
        if (!"".equals(caption)) {
            g.setColor(786687);
            g.drawString(caption, MainMIDlet.screenWidth >> 1, 64, 17);
        }
    }

    public final void paintBottomScroll(Graphics g) {
        // Draws only while the ticker is running and a batch is on screen.
        switch (bottomScrollState) {
            case 1:
                if (bottomScrollPhase == 2) {
                    if (bottomTile == null) {
                        return;
                    }
                    // The caller's clip is saved and restored afterwards, so later drawing is not
                    // cut to the strip.
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipW = g.getClipWidth();
                    int clipH = g.getClipHeight();

                    int sw = ((Canvas) Game.getInstance()).getWidth();
                    // The strip is three font lines tall and sits directly above the command bar.
                    int sh = 3 * font.getHeight();
                    int ny = ((Canvas) Game.getInstance()).getHeight() - Game.getInstance().getCommandBar().getHeight2() - sh;

                    g.setClip(0, ny, sw, sh);
                    // sw/30+1 columns cover the width with a partial tile at the end; for example,
                    // width 240 gives 9 tiles over 270 pixels. There are sh/font-height rows,
                    // which is 3.
                    for (int x = 0; x < sw / 30 + 1; x++) {
                        for (int y = 0; y < sh / font.getHeight(); y++) {
                            bottomTile.draw(g, x * 30, ny + y * font.getHeight(), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    bottomText.render(g);
                    g.setClip(clipX, clipY, clipW, clipH);
                    return;
                }
                return;
            case 0:
                return;
        }
    }

    public final void paintSideScroll(Graphics g) {
        switch (sideScrollState) {
            case 1:
                if (sideScrollPhase == 2) {
                    if (sideTile == null) {
                        return;
                    }
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipW = g.getClipWidth();
                    int clipH = g.getClipHeight();
                    // A strip one font line tall, starting three font lines above the screen
                    // bottom. updateSideScroll places the text at the same y.
                    g.setClip(0, ((Canvas) Game.getInstance()).getHeight() - 3 * font.getHeight(), ((Canvas) Game.getInstance()).getWidth(), font.getHeight());
                    for (int x = 0; x < ((Canvas) Game.getInstance()).getWidth() / 30 + 1; x++) {
                        sideTile.draw(g, x * 30, ((Canvas) Game.getInstance()).getHeight() - 3 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                    sideText.render(g);
                    g.setClip(clipX, clipY, clipW, clipH);
                    return;
                }
                return;
            case 0:
                return;
        }
    }

    // Shows queued task messages for 20 frames, then takes the next batch.
    public final void updateSideScroll() {
        switch (sideScrollState) {
            case 1:
                if (taskQueue == null) {
                    return;
                }
                if (sideScrollPhase == 1) {
                    // With an empty queue the strip goes idle until startScrolls runs again.
                    if (taskQueue.size() <= 0) {
                        idleFrames = 0;
                        sideScrollState = 0;
                    } else {
                        StringBuffer sb = new StringBuffer();
                        // Everything queued so far is taken as one batch, removed item by item and
                        // concatenated in queue order.
                        Object[] lst = taskQueue.snapshot();
                        for (int i = 0; i < lst.length; i++) {
                            taskQueue.remove(lst[i]);
                            sb.append(lst[i].toString());
                        }
                        String text = sb.toString();
                        sideText.setName(text);
                        int sw = ((Canvas) Game.getInstance()).getWidth();
                        int ny = ((Canvas) Game.getInstance()).getHeight() - 3 * font.getHeight();
                        // Allows a layout up to twenty screen widths wide.
                        LayoutNode size = sideText.computeSize(sw * 20);
                        sideText.setBounds(0, ny, size.width, size.height);
                        idleFrames = 0;
                        sideScrollPhase = 2;
                    }
                } else if (sideScrollPhase == 2) {
                    // This counts update calls, so the limit of 20 below is measured in calls, not
                    // in time.
                    idleFrames++;
                }
                // Returning to phase 1 lets the next call load the next batch, or set the strip
                // idle if there is none.
                if (idleFrames >= 20) {
                    sideScrollPhase = 1;
                    return;
                }
                return;
            case 0:
                return;
        }
    }

    public final void paintTopScroll(Graphics g) {
        switch (topScrollState) {
            case 1:
                if (topScrollPhase == 2) {
                    if (topTile == null) {
                        return;
                    }
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipW = g.getClipWidth();
                    int clipH = g.getClipHeight();
                    // A one-line strip at y 49, the same y that updateTopScroll gives the text.
                    g.setClip(0, 49, ((Canvas) Game.getInstance()).getWidth(), font.getHeight());
                    for (int x = 0; x < ((Canvas) Game.getInstance()).getWidth() / 30 + 1; x++) {
                        topTile.draw(g, x * 30, 49, Graphics.TOP | Graphics.LEFT);
                    }
                    topText.render(g);
                    g.setClip(clipX, clipY, clipW, clipH);
                    return;
                }
                return;
            case 0:
                return;
        }
    }

    // Scrolls system messages leftwards from the right screen edge until they are fully out of view.
    public final void updateTopScroll() {
        switch (topScrollState) {
            case 1:
                if (systemQueue == null) {
                    return;
                }
                if (topScrollPhase == 1) {
                    if (systemQueue.size() <= 0) {
                        topScrollState = 0;
                    } else {
                        StringBuffer sb = new StringBuffer();
                        Object[] lst = systemQueue.snapshot();
                        for (int i = 0; i < lst.length; i++) {
                            systemQueue.remove(lst[i]);
                            sb.append(lst[i].toString());
                        }
                        String text = sb.toString();
                        int sw = ((Canvas) Game.getInstance()).getWidth();
                        topText.setName(text);
                        LayoutNode size = topText.computeSize(sw * 20);
                        // Starts at x equal to the screen width, just past the right edge, so the
                        // text slides in.
                        topText.setBounds(sw, 49, size.width, size.height);
                        topScrollPhase = 2;
                    }
                } else if (topScrollPhase == 2) {
                    if (topText != null) {
                        // Moves 6 pixels per update.
                        topText.posX -= 6;
                    }
                }
                // Ends once the right edge passes x 0. With screen width 240 and text width 300,
                // posX runs 240, 234, ..., and the check first holds at -306, after 91 updates.
                if (topText.posX + topText.width < 0) {
                    topScrollPhase = 1;
                    return;
                }
                return;
            case 0:
                return;
        }
    }

    // Scrolls chat messages upwards above the command bar until they leave the three-line area.
    public final void updateBottomScroll() {
        switch (bottomScrollState) {
            case 1:
                if (mainQueue == null) {
                    return;
                }
                if (bottomScrollPhase == 1) {
                    if (mainQueue.size() <= 0) {
                        bottomScrollState = 0;
                    } else {
                        StringBuffer sb = new StringBuffer();
                        Object[] lst = mainQueue.snapshot();
                        for (int i = 0; i < lst.length; i++) {
                            mainQueue.remove(lst[i]);
                            sb.append(lst[i].toString());
                        }
                        String text = sb.toString();
                        int sw = ((Canvas) Game.getInstance()).getWidth();
                        // sh is the top of the command bar. The text starts there, just below the
                        // visible strip, and rises into it.
                        int sh = ((Canvas) Game.getInstance()).getHeight() - Game.getInstance().getCommandBar().getHeight2();
                        bottomText.setName(text);
                        // Wrapped to the screen width, unlike the other two tickers.
                        LayoutNode size = bottomText.computeSize(sw);
                        bottomText.setBounds(0, sh, sw, size.height);
                        bottomScrollPhase = 2;
                    }
                } else if (bottomScrollPhase == 2) {
                    if (bottomText != null) {
                        // Moves up 6 pixels per update.
                        bottomText.posY -= 6;
                    }
                }
                // Ends when the text's bottom edge is above the strip top. With screen 320, bar 20
                // and font 12 the strip top is 264; text 24 tall starting at 300 clears it once
                // posY is below 240, after 11 updates.
                if (bottomText.posY + bottomText.getHeight2() < ((Canvas) Game.getInstance()).getHeight() - Game.getInstance().getCommandBar().getHeight2() - 3 * font.getHeight()) {
                    bottomScrollPhase = 1;
                    return;
                }
                return;
            case 0:
                return;
        }
    }

    public static int indexOfChannel(String channel) {
        // prsys shares the systm slot. An unknown name gives -1.
        if ("prsys".equals(channel)) {
            channel = "systm";
        }
        for (int i = 0; i < channelNames.length; i++) {
            if (channelNames[i].equals(channel)) {
                return i;
            }
        }
        return -1;
    }

    public final void startScrolls(byte newState) {
        // Each ticker is in phase 1 here, so it loads its first batch on its next update.
        bottomScrollState = 1;
        topScrollState = 1;
        sideScrollState = 1;
    }

    public final String buildMessage(int charLimit) {
        // With no name in part 1, the body is returned unchanged and nothing is logged.
        String body = messageParts[2];
        if ((messageParts[1] == null) || (messageParts[1].equals(""))) {
            return body;
        }
        String suffix = new StringBuffer().append("[").append(messageParts[1]).append("]").toString();
        // For example, with limit 50, body length 40 and suffix "[Sword]" of length 7, the total
        // is 47 and the suffix is appended; with body length 45 the check fails and only the body
        // is returned.
        if (hasRoomFor(charLimit, body.length(), suffix.length())) {
            body = new StringBuffer().append(body).append(suffix).toString();
            String[] parts;
            (parts = new String[3])[0] = messageParts[0];
            parts[1] = messageParts[1];

            String displayStr;
            String userId;
            String userName = "";
            // Part 1 is already known to be non-empty here, so only an empty part 0 leaves the
            // logged link empty.
            if (messageParts[0].equals("") || messageParts[0] == null || messageParts[1].equals("") || messageParts[1] == null) {
                displayStr = "";
            } else {
                userId = messageParts[0];
                userName = messageParts[1];
                String charName = messageParts[3];
                StringBuffer sb = new StringBuffer();
                sb.append("<span class=\"").append("cg").append("\">");
                // The href carries parts 0 and 3; the visible text is part 1 in brackets.
                sb.append("<a href=\"").append("gn").append("(").append(userId).append(",").append(charName).append(")").append("\">");
                sb.append("[").append(userName).append("]");
                sb.append("</a>").append("</span>");
                displayStr = sb.toString();
            }
            parts[2] = displayStr;
            messageLog.enqueue(parts);
        }
        return body;
    }

    public static boolean hasRoomFor(int c, int s, int n) {
        // The text fits when the sum is at most the limit, so equality passes. A failure also
        // shows a dialog with the CHAT_DETECT_MSG text.
        if (s + n > c) {
            MainMIDlet.buildFirmDialog(Game.getString("CHAT_DETECT_MSG"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Removes every '<' and '>' character, so "a<b>c" becomes "abc" and the result cannot open a
     * markup tag.
     */
    public static String stripAngleBrackets(String text) {
        StringBuffer sb = new StringBuffer();
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (ch == '<' || ch == '>') {
                continue;
            }
            sb.append(ch);
        }
        return sb.toString();
    }

}
