package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

import com.ea.product.MainMIDlet;

/**
 * Settings kept in RMS (job 53): user.bprp is created with defaults, saved, and read back by the
 * next start; a client version change wipes the cached resources.
 */
public class SettingsRmsTest {

    @BeforeClass
    public static void phone() {
        HeadlessPhone.install();
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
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
    }

    @Test
    public void aSecondStartReadsTheSettingsOfTheFirst() {
        MainMIDlet.userProps = null;
        MainMIDlet.loadUserProperties();
        assertEquals("httpa", MainMIDlet.userProps.getString("netset"));
        MainMIDlet.userProps.put("netset", "httpd");
        MainMIDlet.saveProperties();

        MainMIDlet.userProps = null;
        MainMIDlet.loadUserProperties();
        assertEquals("httpd", MainMIDlet.userProps.getString("netset"));
        assertEquals(MainMIDlet.clientVersion, MainMIDlet.userProps.getString("ocver"));
    }

    @Test
    public void aNewClientVersionWipesTheCachedResources() {
        MainMIDlet.userProps = null;
        MainMIDlet.loadUserProperties();
        ModelCache.saveToRms("x.bprp", new byte[] {1, 2, 3});
        MainMIDlet.loadUserProperties();
        assertNotNull("same version keeps the cache", ModelCache.openRmsResource("resor/x.bprp"));

        MainMIDlet.userProps.put("ocver", "0.9");
        MainMIDlet.saveProperties();
        MainMIDlet.userProps = null;
        MainMIDlet.loadUserProperties();
        assertNull(ModelCache.openRmsResource("resor/x.bprp"));
        assertEquals(MainMIDlet.clientVersion, MainMIDlet.userProps.getString("ocver"));
    }
}
