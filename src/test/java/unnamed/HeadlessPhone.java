package unnamed;

import java.io.InputStream;
import java.util.Vector;

import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.Color;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

import com.ea.product.MainMIDlet;

/** A headless MicroEmulator display and font manager standing in for the phone in the tests. */
final class HeadlessPhone {

    /** A connection whose writer is off: sent commands stay queued, replies are fed in by hand. */
    static class Wire extends PacketConnection {
        Wire(int netType) {
            super(netType);
        }

        Wire() {
            this(2);
        }

        /**
         * start is left empty, so sent() and last() can read what was queued.
         */
        protected void start() {
        }

        void arrive(Command2 reply) {
            // The reply is handled as if it had been read from the connection.
            received(reply);
        }

        Vector sent() {
            return outgoing;
        }

        Command2 last() throws Exception {
            // The queued command is re-read through incoming so that its payload can be read the
            // way the other side would see it.
            return incoming((Command2) outgoing.lastElement());
        }
    }

    /**
     * The phone with the game's properties, canvas, record definitions and channel types, the game
     * command source writing to a fresh wire, which is returned.
     */
    static Wire game() {
        install();
        MainMIDlet.gameProps = PropertyModel.load("game");
        // A Game is constructed only when getInstance has none, so repeated calls do not build a
        // second one.
        if (Game.getInstance() == null) {
            new Game();
        }
        DataModule.loader = ModelCache.INSTANCE.getPackage("mdata.pack");
        ModelCache.INSTANCE.getPackage("img.pack");
        ChannelType.initTypes();
        Wire wire = new Wire();
        // The game command source writes to this fresh wire, so each caller sees only the commands
        // sent after the call.
        MainMIDlet.gameMenu.setParent(wire);
        return wire;
    }

    static void install() {
        // The context must hand out the display, but the display is built from the context, so the
        // array is filled afterwards.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return null; }
            public boolean platformRequest(String url) { return false; }
        };
        // This is a 240x320 colour screen with 65536 colours and 256 alpha levels. The display
        // rectangle and the paintable rectangle are the same.
        J2SEDeviceDisplay d = new J2SEDeviceDisplay(context);
        d.setIsColor(true);
        d.setNumColors(65536);
        d.setNumAlphaLevels(256);
        d.setBackgroundColor(new Color(0xffffff));
        d.setForegroundColor(new Color(0));
        d.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        d.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
        display[0] = d;
        // The device returns the same display and fonts as the context, so both lookups agree.
        DeviceFactory.setDevice(new J2SEDevice() {
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getFontManager() { return fonts; }
        });
    }

    /** A role as the user's is held: a PlayerScreen over an empty "role" record. */
    static PlayerScreen role() {
        PetUnit state = new PetUnit();
        state.typeCode = "role";
        state.empty = false;
        state.props = new GroupSizes(new String[0]);
        PlayerScreen player = new PlayerScreen();
        player.setState(state);
        return player;
    }

    /** The map document ("risk") on screen with its menu key ("menu"). */
    static RootScreen mapWithMenu() {
        RootScreen map = new RootScreen();
        map.setAttribute(0, "risk");
        Component menu = new Container();
        menu.setAttribute(0, "menu");
        map.addChild(menu);
        // This needs a Game instance, as game() creates.
        Game.getInstance().show(map);
        return map;
    }

    /** A command as it comes off the wire, its payload readable. */
    static Command2 incoming(Command2 built) throws Exception {
        // The command is written out and read back, so its data input is positioned over the
        // payload.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        built.writeTo(new java.io.DataOutputStream(bytes));
        return new Command2(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
    }

    /** Fresh in-memory record stores (RMS) behind the MIDlet API. */
    static void installRms() {
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        // Every permission check returns 1, and every application property is null.
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public org.microemu.RecordStoreManager getRecordStoreManager() { return rms; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return null; }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
        // the model cache keeps its store open: let it open the fresh one
        try {
            java.lang.reflect.Field store = ModelCache.class.getDeclaredField("modelStore");
            store.setAccessible(true);
            // The field is static, so set takes no instance. Any failure here fails the test.
            store.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
