package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine facade and the one Canvas of the application. It owns the desktop (RootContainer),
 * whose current RootScreen is the document on screen and whose pages sit in that document's page
 * layer; it paints the desktop on every frame, turns keys and pointer events into engine events
 * for the current focus manager, loads documents, pages and the style sheet, looks up texts, and
 * dispatches named actions (Bindings) to the registered handlers (Game.loop()).
 * <p>
 * The accessors: the canvas itself (getInstance), the desktop (getDesktop), the current document
 * (getRoot), the top page (getDialog) and the current focus manager (getPanel).
 */
public final class Game extends Canvas implements Task {
    /** Which key code (32 or 64) is the "select" side of the root screen's soft keys. */
    public static boolean swapSoftKeys = false;
    /** Which key code (32 or 64) is the left soft key of a page. */
    public static boolean alternateKeys = false;

    /**
     * Set by the constructor. getDesktop, getRoot and getPanel dereference it, so they need a Game
     * to exist first.
     */
    private static Game instance;

    /** Name of the string table resource behind getString. */
    private static final String STRINGS = "strs.bprp";
    /**
     * Loaded on first use by getString. It stays null, and is looked up again, while the resource
     * is missing.
     */
    private static PropertyModel strings;

    private final RootContainer desktop = new RootContainer();
    private final FrameManager frames = new FrameManager();
    private String deviceId;

    /**
     * Overlay shown above everything (e.g. the wait screen), how long it may stay, when it goes
     * (-1 while it is off the screen; the time restarts when it is shown again) and its reserved
     * area.
     */
    private Component overlay;
    private int overlayTimeout;
    private long overlayDeadline;
    /**
     * x, y, width, height.
     */
    private int[] overlayArea;

    /** Component the current pointer gesture started on. */
    private Component pointerTarget;

    /** Tutorial highlight: the tracked component and the ticks left to show it. */
    private Component trackTarget;
    /**
     * Integer.MAX_VALUE means no countdown, so the highlight stays.
     */
    private int trackTime = Integer.MAX_VALUE;

    /** Set by a reply that filled a fetched model; the next frame lays the open page out again first. */
    static volatile boolean refreshPage;

    public Game() {
        // Set first, so the static accessors work while the rest of the constructor runs.
        instance = this;
        setFullScreenMode(true);
        // Full-screen mode can change the canvas size, so paint and sizeChanged set these bounds
        // again.
        desktop.setBounds(0, 0, getWidth(), getHeight());
        // A delay of 0 makes execute run on every tick of the scheduler.
        TaskScheduler.main.schedule(this, 0);
    }

    //---- the canvas ----
    public static Game getInstance() { return instance; }

    //---- the desktop ----
    public static RootContainer getDesktop() { return instance.desktop; }

    //---- the current document ----
    public static RootScreen getRoot() { return instance.desktop.getCurrent(); }

    /** Makes the document current, as RootScreen.showDisplay does. */
    public final void show(RootScreen screen) {
        desktop.setCurrent(screen);
        // Repaints so the new document shows on the next frame.
        flush();
    }

    //---- the top page and the top layer ----
    public final PageView getDialog() {
        RootScreen root = getRoot();
        // Null when no document is current.
        return root == null ? null : root.getCurrentPage();
    }

    /** The top page, or the document itself when no page is open. */
    public static Component getTopLayer() {
        PageView page = instance.getDialog();
        // Null only when there is neither a page nor a document.
        return page != null ? (Component) page : getRoot();
    }

    /** The soft key bar of the current document. */
    public final Component getCommandBar() { return getRoot().childAt(32); }

    //---- the current focus manager ----
    public static FocusManager getPanel() { return instance.desktop.getCurrentManager(); }

    //---- device ----
    /** The device id: the JAD/manifest "DeviceId" property, else the platform name. */
    public final String getDeviceId() {
        if (deviceId == null) {
            // The id is cached. Each source is read once, and a missing id becomes "", which is
            // not looked up again.
            String id = MidletHolder.getMidlet() != null ? MidletHolder.getMidlet().getAppProperty("DeviceId") : null;
            if (id == null) id = System.getProperty("microedition.platform");
            deviceId = id == null ? "" : id;
        }
        return deviceId;
    }

    /** Reserves an area of the screen for the overlay (e.g. the wait icon in a corner); an overlay shown at a point keeps it. */
    public final void setBounds(int x, int y, int w, int h) {
        // Only the first reservation counts. Later calls are ignored until showOverlay or
        // closeOverlay clears the area.
        if (overlayArea == null) overlayArea = new int[] { x, y, w, h };
        flush();
    }

    //---- frame loop and painting ----
    public static FrameManager loop() { return instance.frames; }

    /** Asks for a new frame: the desktop is laid out again and painted. */
    public static void flush() {
        // Does nothing before the canvas exists.
        if (instance != null) instance.repaint();
    }

    /** The frame task on TaskScheduler.main: overlay timeout, highlight time, repaint. */
    public final boolean execute(int taskHash) {
        // A timeout of 0 or less never closes the overlay here.
        if (overlay != null && overlayTimeout > 0) {
            long now = System.currentTimeMillis();
            if (!overlay.isShown()) {
                // While the overlay is hidden the deadline is dropped, so showing it again grants
                // the full timeout.
                overlayDeadline = -1;
            } else if (overlayDeadline == -1) {
                // The clock starts on the first tick the overlay is shown. For example, a 3000 ms
                // timeout first seen at t=10000 closes on the first tick after 13000.
                overlayDeadline = now + overlayTimeout;
            } else if (now > overlayDeadline) {
                closeOverlay();
            }
        }
        // Counts down only a positive, finite time. For example, setTrackTime(3) clears the target
        // on the third tick. A value of 0 or less never clears it.
        if (trackTime != Integer.MAX_VALUE && trackTime > 0 && --trackTime == 0) trackTarget = null;
        // every tick is a frame: maps and animations change without invalidating components
        repaint();
        // Returning false keeps the frame task scheduled for good.
        return false;
    }

    public final void onRemoved(int taskHash) {
    }

    protected final void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        // The desktop is resized to the canvas on every frame, so it matches even when sizeChanged
        // is not called.
        desktop.setBounds(0, 0, getWidth(), getHeight());
        // The flag is cleared before the refresh, so a reply that sets it during the refresh is
        // seen on the next frame.
        if (refreshPage) { refreshPage = false; getTopLayer().refresh(); }
        // Layout runs before the overlay is placed, so the reserved area overrides wherever layout
        // put the overlay.
        if (desktop.isInvalid()) desktop.layout();
        if (overlay != null && overlayArea != null && overlay.isShown()) {
            overlay.setBounds(overlayArea[0], overlayArea[1], overlayArea[2], overlayArea[3]);
        }
        desktop.render(g);
        // The highlight blinks: runCount values 0-3 draw it and 4-7 do not, so it is 4 frames on
        // and 4 off.
        if (trackTarget != null && trackTarget.isShown() && (TaskScheduler.main.runCount & 4) == 0) {
            // Render may leave a narrower clip behind, and the highlight must not be cut by it.
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xffff00);
            // drawRect covers width+1 by height+1 pixels, so the -1 keeps the frame inside the
            // component.
            g.drawRect(trackTarget.getAbsoluteX(), trackTarget.getAbsoluteY(), trackTarget.getWidth2() - 1, trackTarget.getHeight2() - 1);
        }
    }

    protected final void sizeChanged(int w, int h) {
        desktop.setBounds(0, 0, w, h);
        flush();
    }

    //---- keys ----
    /**
     * Engine key code of a device key: 1 up, 2 down, 4 left, 8 right, 16 select, 32 left soft
     * key, 64 right soft key; 0 for keys the engine does not use.
     */
    public final int toEngineKey(int keyCode) {
        // The soft key codes are checked before getGameAction, which throws
        // IllegalArgumentException for a code it does not know. That is caught below and gives 0.
        if (keyCode == -6) return 32;
        if (keyCode == -7) return 64;
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 4;
            case RIGHT: return 8;
            case FIRE: return 16;
        }
        return 0;
    }

    /**
     * Sends a key event (10 press, 11 release, 12 repeat) to the current focus manager.
     * @return true if it was used
     */
    public final boolean dispatchKey(byte type, int code) {
        // Code 0 is an unused key. It goes nowhere and causes no repaint.
        if (code == 0) return false;
        // A manager is asked only while a document is current.
        FocusManager fm = desktop.getCurrent() == null ? null : desktop.getCurrentManager();
        boolean used = fm != null && fm.dispatchKey(type, code);
        // Repaints after every key, whether it was used or not.
        flush();
        return used;
    }

    /**
     * The keypad keys 0-9, '*' and '#' go first with their own codes (48-57, 42, 35), for text
     * input; when nothing uses them they go on as the engine key of their game action.
     */
    private void key(byte type, int keyCode) {
        // A keypad key is tried twice: first as its character code, then as its game action. On a
        // phone where '2' is also UP, an unused '2' moves focus.
        boolean raw = (keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35;
        if (!(raw && dispatchKey(type, keyCode))) dispatchKey(type, toEngineKey(keyCode));
    }

    protected final void keyPressed(int keyCode) { key((byte) 10, keyCode); }
    protected final void keyReleased(int keyCode) { key((byte) 11, keyCode); }
    protected final void keyRepeated(int keyCode) { key((byte) 12, keyCode); }

    /** Forgets the pointer gesture in progress, so a stopped action gets no further events. */
    public static void reset() {
        // Does nothing before the canvas exists.
        if (instance != null) instance.pointerTarget = null;
    }

    //---- pointer ----
    /** The topmost component under the absolute point: the overlay, the top page, the document. */
    public final Component hitTest(int x, int y) {
        Component c = null;
        // Hits are tried from the top down: overlay, open pages, document. The first hit wins.
        if (overlay != null && overlay.isShown()) c = hit(overlay, x, y);
        RootScreen root = getRoot();
        if (c == null && root != null) c = root.hitPageLayer(x, y);
        if (c == null) c = hit(root, x, y);
        return c;
    }

    private static Component hit(Component c, int x, int y) {
        if (c == null) return null;
        // hitTestSelf takes the point in the parent's coordinates. A component with no parent gets
        // the absolute point.
        int px = c.parent != null ? c.parent.getAbsoluteX() : 0;
        int py = c.parent != null ? c.parent.getAbsoluteY() : 0;
        return c.hitTestSelf(x - px, y - py);
    }

    protected final void pointerPressed(int x, int y) {
        // The press target keeps every drag and the release, even when the pointer leaves it.
        pointerTarget = hitTest(x, y);
        if (pointerTarget != null) pointerTarget.dispatchByteInt((byte) 20, x, y);
        flush();
    }

    protected final void pointerDragged(int x, int y) {
        if (pointerTarget != null) pointerTarget.dispatchByteInt((byte) 22, x, y);
        flush();
    }

    protected final void pointerReleased(int x, int y) {
        Component target = pointerTarget;
        // The target is cleared before the release is sent, so the gesture ends even if the
        // handler throws.
        pointerTarget = null;
        if (target != null) target.dispatchByteInt((byte) 21, x, y);
        // a dragged item is dropped on whatever lies under the release point
        Component dropOn;
        // The drop target is found by a fresh hit test after the release event, and only while a
        // drag item exists.
        if (desktop.getDragItem() != null && (dropOn = hitTest(x, y)) != null) dropOn.dispatchByteInt((byte) 23, x, y);
        flush();
    }

    //---- tutorial highlight ----
    public final Component getTrackTarget() { return trackTarget; }
    public final void setTrackTarget(Component c) { trackTarget = c; flush(); }
    /** How many frames the highlight stays; Integer.MAX_VALUE keeps it. */
    public final void setTrackTime(int frames) { trackTime = frames; }

    //---- overlay ----
    /**
     * Shows c above everything for at most timeout ms (0 or less: until closed).
     * @return c
     */
    public static Component showOverlay(int timeout, Component c, Object unused) {
        Game g = instance;
        // Showing the current overlay again keeps it in place. A different one replaces and
        // removes the old one.
        if (g.overlay != null && g.overlay != c) g.overlay.removeFromParent();
        g.overlay = c;
        // The reserved area is cleared. showOverlay at a point sets it again after this call.
        g.overlayArea = null;
        g.overlayTimeout = timeout;
        // A deadline of -1 lets execute start the clock on the first tick the overlay is shown.
        g.overlayDeadline = -1;
        // an AnimatedWidget without a parent counts as shown: whether it is in the tree is what counts
        if (c.parent == null) RootContainer.getRootLayerOf(g.desktop).addChild(c);
        flush();
        return c;
    }

    /** Shows a widget as overlay at a point of the screen. */
    public final void showOverlay(Component c, int x, int y) {
        showOverlay(0, c, null);
        // The area is sized to the widget's preferred size at the screen width. There is no
        // timeout, so the overlay stays until it is closed.
        overlayArea = new int[] { x, y, c.computeSize(getWidth()).width, c.computeSize(getWidth()).height };
    }

    /** The overlay while it is shown, else null. */
    public static Component getOverlay() {
        Component c = instance.overlay;
        // An overlay that is removed or hidden counts as none.
        return c != null && c.isShown() ? c : null;
    }

    public final boolean hasOverlay() { return getOverlay() != null; }

    public final void closeOverlay() {
        if (overlay != null) overlay.removeFromParent();
        overlay = null;
        overlayArea = null;
        flush();
    }

    /** Key input goes to a control only while no overlay covers it. */
    public final boolean accepts(Control c) {
        Component o = getOverlay();
        // Input is accepted when c is the overlay itself, or when c passes isAncestorOf for it,
        // the test FocusManager uses for lying under a container.
        return o == null || c == o || c.isAncestorOf(o);
    }

    //---- documents and pages ----
    /** Reads a component tree from a .bxml resource, bound to data. */
    public static Component openPage(String name, DataProvider data) {
        return MarkupStreamReader.read(openStream(name), data);
    }

    public static RootScreen openDocument(String name, DataProvider data) {
        // The resource's root must be a RootScreen, or the cast throws.
        return (RootScreen) openPage(name, data);
    }

    /** Opens a page and shows it above the current document. */
    public static PageView openResult(String name, DataProvider data) {
        PageView page = (PageView) openPage(name, data);
        // A document must be current, or getRoot returns null here.
        getRoot().addItem(page);
        return page;
    }

    /** Reads a serialized item template (ListContainer attribute 37). */
    public static Component loadItem(InputStream in, DataProvider data) {
        return MarkupStreamReader.read(in, data);
    }

    /** An included component (attribute 1): a .bxml resource read without data. */
    public final Component loadComponent(String name) { return openPage(name, null); }

    /** The raw bytes of a binary resource, e.g. touch data blocks. */
    public final byte[] loadData(String name) {
        DataInputStream in = openStream(name);
        try {
            byte[] data = new byte[in.available()];
            in.readFully(data);
            return data;
        } catch (java.io.IOException e) {
            DebugConsole.logError("loadData " + name, e);
            // The caller gets null when the read fails, not a partial array.
            return null;
        }
    }

    public final Image getImage(String name) { return ModelCache.INSTANCE.getImage(name); }

    private static DataInputStream openStream(String name) {
        // The model under name must be a BinaryResource, or the cast throws.
        return ((BinaryResource) ModelCache.INSTANCE.getModel(name)).openStream();
    }

    /** Shows a dialog page of the given style with content, closed after timeout ms if positive. */
    public static PageView showDialog(String style, int timeout, Component content, Object a, Object b, Object c,
            Object d, Object e, boolean modal) {
        PageView page = new PageView();
        page.setStyleClass(style);
        page.setContent(content);
        getRoot().addItem(page);
        // A positive timeout also makes the page the overlay. It is already in the tree, so it
        // stays there, and the page is removed when the time runs out.
        if (timeout > 0) showOverlay(timeout, page, null);
        return page;
    }

    //---- style ----
    public static void applyStyle(String name) {
        StyleParser.loadSheet(openStream(name));
    }

    public static Vector findRules(Component c) { return StyleParser.findRules(c); }

    public final Object resolveParameter(String name, String value) { return StyleParser.parseValue(name, value); }

    public static ScrollContainer findScrollContainer(Component c) {
        // The search starts at the parent, so c itself is never returned, even when it is a
        // ScrollContainer.
        for (Component p = c == null ? null : c.parent; p != null; p = p.parent) {
            if (p instanceof ScrollContainer) return (ScrollContainer) p;
        }
        return null;
    }

    //---- texts ----
    /** The text of a string id from the string table, or the id itself when there is none. */
    public static String getString(String key) {
        if (strings == null) strings = (PropertyModel) ModelCache.INSTANCE.lookupModel(STRINGS);
        String text = strings == null ? null : strings.getString(key);
        // An id missing from the table is shown as the id itself.
        return text == null ? key : text;
    }

    /** The text of a string id with {0}, {1}, ... replaced by args. */
    public static String formatText(String key, String[] args) {
        String text = getString(key);
        for (int i = 0; args != null && i < args.length; ++i) {
            String mark = "{" + i + "}";
            int at = 0;
            // Only an exact "{i}" mark is replaced. For example, "{0}-{0}" with "a" gives "a-a".
            while ((at = text.indexOf(mark, at)) >= 0) {
                text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
                // The search moves past the inserted text, so an argument that itself contains
                // "{0}" is not replaced again.
                at += String.valueOf(args[i]).length();
            }
        }
        return text;
    }

    /** The text of a string id with the handler values of c filled in ({name}). */
    public static String formatTextFor(String key, Component c) {
        String text = getString(key);
        DataProvider data = c == null ? null : c.getHandler();
        int at;
        int end;
        // Each pass replaces the first {name} up to its closing brace. For example, "Hi {name}"
        // with name "Ann" gives "Hi Ann". Without a handler the text is returned unchanged.
        while (data != null && (at = text.indexOf('{')) >= 0 && (end = text.indexOf('}', at)) > at) {
            Object v = data.getValue(text.substring(at + 1, end));
            // A name with no value becomes empty text.
            text = text.substring(0, at) + (v == null ? "" : v.toString()) + text.substring(end + 1);
        }
        return text;
    }

    /** Shows a message in a dialog page. */
    public static void showMessage(String text) {
        com.ea.product.MainMIDlet.buildFirmDialog(text);
    }

    /** Plays a sound resource; devices without sound support ignore it. */
    public static void playSound(String name) {
        try {
            final InputStream in = ModelCache.openResource(name);
            if (in != null) {
                // The content type comes from the extension: ".mid" is played as MIDI, anything
                // else as WAV.
                javax.microedition.media.Player p = javax.microedition.media.Manager.createPlayer(in, name.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
                p.addPlayerListener(new javax.microedition.media.PlayerListener() {
                    public void playerUpdate(javax.microedition.media.Player pl, String event, Object data) {
                        // The player and the stream are closed once playback ends or fails. The
                        // stream is final so the listener can reach it.
                        if (END_OF_MEDIA.equals(event) || ERROR.equals(event)) {
                            pl.close();
                            try {
                                in.close();
                            } catch (java.io.IOException e) {
                            }
                        }
                    }
                });
                p.start();
            }
        } catch (Exception e) {
            DebugConsole.logError("playSound", e);
        }
    }

    //---- events and actions ----
    /** Parses an action text "name(arg,arg)" into a Binding. */
    public static Binding createEvent(String text, Object source) {
        int open = text.indexOf('(');
        // "(name,arg,...)" (option rows of 1547/1548) is the same as "name(arg,...)"
        if (open == 0 && text.indexOf(',') > 0) return createEvent(text.substring(1, text.indexOf(',')) + "(" + text.substring(text.indexOf(',') + 1), source);
        // text after the closing parenthesis is not part of the call: chat name links are
        // written "pn(channel,pin)]" (ChatPanel.formatChatLine)
        int close = text.lastIndexOf(')');
        // Without a '(' before the last ')', the whole text is the name and no values are set.
        if (open < 0 || close < open) return new Binding(text);
        Binding b = new Binding(text.substring(0, open));
        Vector args = new Vector();
        String rest = text.substring(open + 1, close);
        int comma;
        while ((comma = rest.indexOf(',')) >= 0) {
            args.addElement(argument(rest.substring(0, comma), source));
            rest = rest.substring(comma + 1);
        }
        // "name()" gives no arguments, while "name(a,)" gives "a" and an empty string.
        if (rest.length() > 0 || args.size() > 0) args.addElement(argument(rest, source));
        Object[] values = new Object[args.size()];
        args.copyInto(values);
        b.setValues(values);
        return b;
    }

    /** "#" is the source component, "#id.text" the text of component id on the top layer; others stay as written. */
    private static Object argument(String arg, Object source) {
        if (!arg.startsWith("#")) return arg;
        // "#" alone is the source object itself.
        if (arg.length() == 1) return source;
        int dot = arg.indexOf('.');
        // Only the part between '#' and the first dot picks the component. Without a canvas,
        // nothing is looked up.
        Component c = instance == null ? null : getTopLayer().findByText(arg.substring(1, dot < 0 ? arg.length() : dot));
        // An unknown id leaves the argument as written.
        if (c == null) return arg;
        return c instanceof StyledComponent ? ((StyledComponent) c).getName() : c.getText();
    }

    /**
     * Runs an action: "!back" closes the top page (or returns to the previous document), "!exit"
     * ends the application, anything else goes to the registered handlers in order.
     * @return true if a handler stopped the dispatch
     */
    public static boolean run(Binding b) {
        if (b == null) return false;
        String name = b.getName();
        if ("!back".equals(name)) {
            // "!back" always counts as stopped, even when there is no page and no history.
            instance.back();
            // The handlers never see "!back"; the tutorial guide's last pet hint waits for it.
            TutorialGuide.INSTANCE.handle(name, b.getValues());
            return true;
        }
        if ("!exit".equals(name)) {
            MidletHolder.getMidlet().exit();
            return true;
        }
        // Every other action goes to the handlers, and the screen is repainted afterwards.
        boolean stopped = instance.frames.dispatch(name, b.getValues());
        flush();
        return stopped;
    }

    /** Sends an event to the handlers; returns false when one of them stopped it. */
    public final boolean handle(Object event, Object[] data) { return !frames.dispatch(event, data); }

    /** Closes the top page, or goes back to the previous document when no page is open. */
    public final void back() {
        PageView page = getDialog();
        if (page != null) {
            // Only the top page closes. The document changes only when no page is open.
            page.removeFromParent();
        } else if (desktop.hasHistory()) {
            desktop.setCurrent(desktop.peekHistory());
        }
        flush();
    }

    //---- script runners ----
    public final void addRunner(ScriptRunner runner) { frames.addFrame(runner); }
    public final void removeRunner(ScriptRunner runner) { frames.removeFrame(runner); }

    //---- choice selections kept in the record store ----
    /** "name=label" for the selected item of a choice group (its attribute 12). */
    public static String encodeSelection(String name, ChoiceGroup group) {
        Object label = group.getAttribute(12);
        // A group with no label under attribute 12 gives "name=".
        return name + "=" + (label == null ? "" : label.toString());
    }

    /** Keeps a selection in the user properties, saved at once. */
    public static void saveSelection(String entry) {
        // entry must contain '='. The name ends at the first one, so "a=b=c" stores "b=c" under
        // "a".
        int eq = entry.indexOf('=');
        com.ea.product.MainMIDlet.userProps.put(entry.substring(0, eq), entry.substring(eq + 1));
        // Written to the store on every call.
        com.ea.product.MainMIDlet.saveProperties();
    }
}
