package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * <pre>
 * Named-entry file store over one MIDP record store. Each RMS record holds one entry:
 * | path (UTF) | data bytes |
 * Paths use '/' for directories; a leading '/' is dropped, so "/resor/a" and "resor/a" are the
 * same entry. An instance is either the store root (path "") or a path inside it.
 * </pre>
 */
public final class RecordStore {
    private final javax.microedition.rms.RecordStore rms;
    /** path -> Integer record id, shared by the root and its path objects. */
    private final Hashtable index;
    private final String path;

    private RecordStore(javax.microedition.rms.RecordStore rms, Hashtable index, String path) {
        this.rms = rms;
        this.index = index;
        this.path = path;
    }

    public static boolean exists(String storeName) {
        // listRecordStores returns null when the MIDlet has no stores.
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(storeName)) {
                return true;
            }
        }
        return false;
    }

    public static RecordStore open(String storeName) throws RecordStoreException {
        return openStore(storeName, false);
    }

    public static RecordStore create(String storeName) throws RecordStoreException {
        return openStore(storeName, true);
    }

    /** Builds the path index by reading the path at the head of every record. */
    private static RecordStore openStore(String storeName, boolean create) throws RecordStoreException {
        javax.microedition.rms.RecordStore rms = javax.microedition.rms.RecordStore.openRecordStore(storeName, create);
        Hashtable index = new Hashtable();
        // RMS ids start at 1. Ids of deleted records throw and are skipped. Because the walk runs
        // downwards, a path held by two records maps to the lower id, which is put last.
        for (int id = rms.getNextRecordID() - 1; id > 0; id--) {
            try {
                byte[] data = rms.getRecord(id);
                index.put(new DataInputStream(new ByteArrayInputStream(data)).readUTF(), new Integer(id));
            } catch (Exception skipped) {
                // deleted or unreadable record
            }
        }
        return new RecordStore(rms, index, "");
    }

    private static String normalize(String path) {
        // Strips every leading slash: "//resor/a" becomes "resor/a".
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    public boolean contains(String entryPath) {
        return index.containsKey(normalize(entryPath));
    }

    /** The entry at the path, or null if nothing is stored there. */
    public RecordStore get(String entryPath) {
        String key = normalize(entryPath);
        return index.containsKey(key) ? new RecordStore(rms, index, key) : null;
    }

    /** The entry at the path; it is stored by its first write. */
    public RecordStore getOrCreate(String entryPath) {
        // Nothing is stored until write. Until then contains is false for this path.
        return new RecordStore(rms, index, normalize(entryPath));
    }

    /** Replaces the entry's data, adding the record on first write. */
    public synchronized void write(byte[] data) throws RecordStoreException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeUTF(path);
            out.write(data);
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
        byte[] record = buffer.toByteArray();
        // The index is shared, so the first write through any path object is seen by the root and
        // by every other path object.
        Integer id = (Integer) index.get(path);
        if (id != null) {
            rms.setRecord(id.intValue(), record, 0, record.length);
        } else {
            index.put(path, new Integer(rms.addRecord(record, 0, record.length)));
        }
    }

    /** The entry's data, positioned after the stored path. */
    public InputStream openInputStream() throws RecordStoreException {
        Integer id = (Integer) index.get(path);
        if (id == null) {
            throw new RecordStoreException("no entry " + path);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rms.getRecord(id.intValue())));
        try {
            // Skips the path so the caller reads only the data bytes.
            in.readUTF();
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
        return in;
    }

    /** Removes this entry and every entry below this path. */
    public synchronized void delete() throws RecordStoreException {
        // The '/' keeps "resor/a" from removing "resor/ab", while "resor/a/b" is still removed.
        // For the root the prefix is "/", which no normalized key starts with, so only an entry at
        // "" is removed.
        String prefix = path + "/";
        Vector found = new Vector();
        // Keys are collected first so the index is not changed while it is being enumerated.
        Enumeration keys = index.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.equals(path) || key.startsWith(prefix)) {
                found.addElement(key);
            }
        }
        for (int i = 0; i < found.size(); i++) {
            rms.deleteRecord(((Integer) index.remove(found.elementAt(i))).intValue());
        }
    }
}
