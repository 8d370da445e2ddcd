/*
 * Holds a table of named properties whose values are strings, integers or arrays of either.
 * readBody fills the lookup map together with ordered keys and values lists through readEntries,
 * put adds string entries, and writeTo serializes the single-valued entries back in keys order
 * using the same record layout. Lookups go through the map, while the keys list fixes the write
 * order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class PropertyModel extends AbstractModel {
    /**
     * Key to String, String[], Integer or int[], depending on the record type and how many '|'
     * parts its value has.
     */
    private Hashtable strings;
    private Vector keys;
    private Vector values;

    private PropertyModel() {
    }

    public PropertyModel(InputStream in, boolean hasMarker) {
        super(in, hasMarker);
    }

    /**
     * Appends the .bprp extension and goes through the full lookup, so an unknown name can end in
     * a server request.
     */
    public static PropertyModel load(String path) {
        return (PropertyModel) ModelCache.INSTANCE.getModel(path + ".bprp");
    }

    public static PropertyModel create(String path) {
        PropertyModel model = new PropertyModel();
        model.name = path;
        model.strings = new Hashtable();
        model.keys = new Vector();
        model.values = new Vector();
        return model;
    }

    public final int getStartMarker() {
        return 1397772880;
    }

    public final int getEndMarker() {
        return 1397050948;
    }

    protected final void readBody(DataInputStream stream) throws IOException {
        strings = new Hashtable();
        keys = new Vector();
        values = new Vector();
        readEntries(stream);
    }

    /**
     * Gives -1 for a missing key, so a stored -1 cannot be told apart from absence.
     */
    public final int getInt(String key) {
        Object value = strings.get(key);
        if (value == null) {
            return -1;
        }
        return ((Integer) value).intValue();
    }

    public final String getString(String key) {
        return (String) strings.get(key);
    }

    /**
     * Only multi-part string values are stored as arrays; a single value is a String and is read
     * with getString.
     */
    public final String[] getStrings(String key) {
        Object value = strings.get(key);
        if (value == null) {
            return null;
        }
        return (String[]) value;
    }

    public final Hashtable getMap() {
        return strings;
    }

    public final Vector getKeys() {
        return keys;
    }

    /**
     * A duplicate key overwrites the map entry and keeps its place in keys, so each key is
     * written out once.
     */
    public final Object put(String key, String value) {
        Object old = strings.put(key, value);
        if (old != null) {
            return old;
        }
        keys.addElement(key);
        values.addElement(value);
        return old;
    }

    private void readEntries(DataInputStream stream) throws IOException {
        // Each record is a key field, a type byte and a value field, both fields split on '|'.
        int count = stream.readInt();

        for (int i = 0; i < count; i++) {
            String keyEntry = stream.readUTF();
            byte type = stream.readByte();
            String valuesEntry = stream.readUTF();
            String[] keyParts = StringUtil.split(keyEntry, '|');
            String[] valueParts = StringUtil.split(valuesEntry, '|');
            // Every key part gets the whole value: key 'a|b' with value '1|2' and type 1 maps both
            // a and b to the array {1, 2}. Types other than 0 and 1 are read and dropped.
            for (int j = 0; j < keyParts.length; j++) {
                switch (type) {
                    case 0:
                        keys.addElement(keyParts[j]);
                        values.addElement(valueParts.length == 1 ? valueParts[0] : valueParts);
                        strings.put(
                                keyParts[j],
                                valueParts.length == 1 ? (Object) valueParts[0] : (Object) valueParts
                        );
                        break;
                    case 1:
                        int[] converted = new int[valueParts.length];
                        for (int k = 0; k < converted.length; k++) {
                            // A '0x' prefix means hex, so '0x1F' and '31' both give 31.
                            if (valueParts[k].startsWith("0x")) {
                                converted[k] = Integer.parseInt(valueParts[k].substring(2), 16);
                            } else {
                                converted[k] = Integer.parseInt(valueParts[k]);
                            }
                        }
                        keys.addElement(keyParts[j]);
                        values.addElement(converted.length == 1 ? (Object) new Integer(converted[0]) : (Object) converted);
                        strings.put(
                                keyParts[j],
                                converted.length == 1 ? (Object) new Integer(converted[0]) : (Object) converted
                        );
                        break;
                }
            }
        }
    }

    /**
     * The record is built in a buffer first so that the total length can be patched into bytes 4
     * to 7 afterwards. Only single String or Integer values are written, and the count written is
     * the number of records written. Keys that appear more than once in keys are written more than
     * once.
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        stream.writeInt(1397772880);
        // A placeholder: the real length is written over it once the buffer is complete.
        stream.writeInt(this.length);
        stream.writeUTF(this.name);
        stream.writeByte(this.flags);
        stream.writeByte(this.compressionFlags);
        stream.writeByte(this.extra);
        int count = 0;
        for (int i = 0; i < keys.size(); i++) {
            Object value = strings.get(keys.elementAt(i));
            // Arrays are skipped here and below, so multi-part values are not written back.
            if (value instanceof String || value instanceof Integer) {
                count++;
            }
        }
        stream.writeInt(count);

        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.elementAt(i);
            Object value = strings.get(key);
            if (value instanceof String) {
                stream.writeUTF(key);
                stream.writeByte(0);
                stream.writeUTF((String) value);
            } else if (value instanceof Integer) {
                stream.writeUTF(key);
                stream.writeByte(1);
                // Written as decimal text with type 1 so readEntries parses it back to the same
                // Integer.
                stream.writeUTF(value.toString());
            }
        }

        stream.writeInt(1397050948);

        byte[] data = buffer.toByteArray();
        // The stored length is the full record size; big-endian, 300 becomes the bytes 0, 0, 1,
        // 44.
        this.length = data.length;
        data[4] = (byte) (length >> 24);
        data[5] = (byte) (length >> 16);
        data[6] = (byte) (length >> 8);
        data[7] = (byte) length;
        out.write(data);
    }
}
