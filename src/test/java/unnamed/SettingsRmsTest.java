/*
 * Checks MainMIDlet's user settings kept in RMS. The first load writes defaults, a saved change is
 * read by the next load, and the stored client version decides whether resources cached under
 * resor/ are kept. Nulling userProps before loadUserProperties mimics a new start; RMS is
 * installed once for the class, so both tests share it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;


import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.product.MainMIDlet;

/**
 * Settings kept in RMS: user.bprp is created with defaults, saved, and read back by the
 * next start; a client version change wipes the cached resources.
 */
public class SettingsRmsTest {

    @BeforeClass
    public static void phone() {
        HeadlessPhone.install();
        HeadlessPhone.installRms();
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
        // Stored under resor/, the key openRmsResource reads below.
        ModelCache.saveToRms("x.bprp", new byte[] {1, 2, 3});
        MainMIDlet.loadUserProperties();
        assertNotNull("same version keeps the cache", ModelCache.openRmsResource("resor/x.bprp"));

        // An older stored version makes the next load clear the cache and store the current
        // version.
        MainMIDlet.userProps.put("ocver", "0.9");
        MainMIDlet.saveProperties();
        MainMIDlet.userProps = null;
        MainMIDlet.loadUserProperties();
        assertNull(ModelCache.openRmsResource("resor/x.bprp"));
        assertEquals(MainMIDlet.clientVersion, MainMIDlet.userProps.getString("ocver"));
    }
}
