package unnamed;

import java.util.Vector;

/**
 * Keeps the latest messages up to a capacity; adding to a full buffer drops the oldest.
 */
public final class MessageBuffer {

    private final int capacity;

    private final Vector items = new Vector();

    public MessageBuffer(int capacity) {
        this.capacity = capacity;
    }

    public final synchronized void addElement(Object message) {
        if (items.size() >= capacity && items.size() > 0) {
            items.removeElementAt(0);
        }
        items.addElement(message);
    }

    /**
     * The messages, oldest first.
     */
    public final synchronized Object[] toArray() {
        Object[] copy = new Object[items.size()];
        items.copyInto(copy);
        return copy;
    }
}
