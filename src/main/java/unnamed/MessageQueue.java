package unnamed;

import java.util.Vector;

/**
 * A first-in first-out list of messages (strings or string arrays). With a capacity it keeps the
 * latest messages only: adding to a full queue drops the oldest.
 */
public final class MessageQueue {

    private final int capacity;

    private final Vector items = new Vector();

    public MessageQueue() {
        this(0);
    }

    public MessageQueue(int capacity) {
        this.capacity = capacity;
    }

    public final synchronized void enqueue(Object message) {
        // A capacity of 0 or less never drops anything. With capacity 3, a fourth message removes
        // the first.
        if (capacity > 0 && items.size() >= capacity) {
            items.removeElementAt(0);
        }
        items.addElement(message);
    }

    public final int size() {
        return items.size();
    }

    public final Object get(int index) {
        return items.elementAt(index);
    }

    public final boolean remove(Object message) {
        return items.removeElement(message);
    }

    /**
     * A copy of the messages, oldest first, that stays valid while the queue changes.
     */
    public final synchronized Object[] snapshot() {
        // Copied under the queue's lock, so no enqueue lands halfway through the copy.
        Object[] copy = new Object[items.size()];
        items.copyInto(copy);
        return copy;
    }
}
