/*
 * Checks RecordStore, a store of named entries over MIDP RMS, running on MicroEmulator's in-memory
 * stores. Keys with and without a leading slash name the same entry, and writing again replaces
 * the old bytes. Entries survive reopening, and deleting a directory entry removes only the keys
 * under it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MicroEmulator;

/**
 * The named-entry store over RMS, on MicroEmulator's in-memory record stores.
 */
public class ResourceRecordStoreTest {
    private RecordStore store;

    @Before
    public void freshRms() throws Exception {
        // Each test starts from empty RMS, which the following assert checks.
        HeadlessPhone.installRms();
        assertFalse(RecordStore.exists("modeldb"));
        store = RecordStore.create("modeldb");
    }

    @Test
    public void savedEntryIsFoundUnderLeadingSlashKey() throws Exception {
        // ModelCache.saveToRms writes "resor/"+n, openRmsStream reads "/resor/"+n.
        store.getOrCreate("resor/a.bprp").write(new byte[] {1, 2});
        // Writing the same key again replaces the two bytes, so the read below yields 7.
        store.getOrCreate("resor/a.bprp").write(new byte[] {7});
        assertTrue(store.contains("/resor/a.bprp"));
        assertEquals(7, store.get("/resor/a.bprp").openInputStream().read());
        assertNull(store.get("/resor/b.bprp"));
    }

    @Test
    public void entriesSurviveReopening() throws Exception {
        store.getOrCreate("user.bprp").write(new byte[] {5, 6});
        assertTrue(RecordStore.exists("modeldb"));
        InputStream in = RecordStore.open("modeldb").get("/user.bprp").openInputStream();
        assertEquals(5, in.read());
        assertEquals(6, in.read());
        // -1 after the two bytes shows the entry holds exactly what was written.
        assertEquals(-1, in.read());
    }

    @Test
    public void deletingDirectoryRemovesOnlyItsEntries() throws Exception {
        store.getOrCreate("resor/a.cxml").write(new byte[] {1});
        store.getOrCreate("resor/b.pack").write(new byte[] {2});
        // resorx shares the prefix but not the slash, so it must survive the delete.
        store.getOrCreate("resorx").write(new byte[] {3});
        store.getOrCreate("user.bprp").write(new byte[] {4});
        store.getOrCreate("/resor").delete();
        assertFalse(store.contains("resor/a.cxml"));
        // Reopening shows the deletion reached the stored data, not only this instance.
        assertFalse(RecordStore.open("modeldb").contains("/resor/b.pack"));
        assertTrue(store.contains("resorx"));
        assertTrue(store.contains("/user.bprp"));
    }
}
