/*
 * A data record that can walk a chain of linked effect records. From a starting entry it follows
 * the "fjxg" link while that entry's "s1" byte is positive, and gathers each linked record into a
 * vector that it keeps.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class EffectEntry extends DataModule {
    private Vector children;

    public EffectEntry() {
        children = new Vector();
        this.clear();
    }

    public EffectEntry(InputStream stream, StringTable table) throws IOException {
        super(stream, table);
        // The vector is created after the superclass constructor has read the stream.
        children = new Vector();
    }

    /**
     * Adds to the same field vector that it returns. Example: A has "s1" 1 and links B, and B has
     * "s1" 0, so the result is [B]. The starting entry itself is never added.
     */
    public final Vector collectChildren(EffectEntry entry) {
        byte linkCount;
        // follow the "fjxg" chain while the entry reports a linked child
        while((linkCount = entry.getByte("s1")) > 0) {
            EffectEntry child = (EffectEntry) entry.getObject("fjxg");
            children.addElement(child);
            entry = child;
        }

        return children;
    }
}
