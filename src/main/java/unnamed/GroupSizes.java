package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A small named value store: numbers are kept as Integer, text and objects as given. It holds a
 * module's field values, a command's state and ModelCache's group sizes. A missing number reads as
 * 0 and a missing string or object as null.
 */
public final class GroupSizes {

    private final Hashtable values;

    public GroupSizes() {
        values = new Hashtable();
    }

    /**
     * Sized for the given field names, e.g. a definition's row keys.
     */
    public GroupSizes(String[] keys) {
        // Capacity matches the key count; with null or no keys it falls back to 11, the Hashtable
        // default.
        values = new Hashtable(keys != null && keys.length > 0 ? keys.length : 11);
    }

    public final void setInt(String key, int value) {
        values.put(key, new Integer(value));
    }

    public final void setValue(String key, Object value) {
        // Hashtable takes no null values, so storing null removes the key and it reads back as
        // missing (0 or null).
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public final int getInt(String key) {
        Object value = values.get(key);
        // A value stored as something other than an Integer, such as text, also reads as 0.
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        return 0;
    }

    /**
     * Numbers come back as their decimal text.
     */
    public final String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public final Object getObject(String key) {
        return values.get(key);
    }

    public final void clear() {
        values.clear();
    }

    /**
     * A shallow copy: the stored objects are shared.
     */
    public final Object copy() {
        GroupSizes copy = new GroupSizes();
        for (Enumeration e = values.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            copy.values.put(key, values.get(key));
        }
        return copy;
    }
}
