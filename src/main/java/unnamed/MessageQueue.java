package unnamed;

import java.util.Vector;

/**
 * A first-in first-out list of messages (strings or string arrays).
 */
public final class MessageQueue {

    private final Vector items = new Vector();

    public MessageQueue() {
    }

    public final void enqueue(Object message) {
        items.addElement(message);
    }

    public final void add(Object message) {
        enqueue(message);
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
    public final Object[] snapshot() {
        Object[] copy = new Object[items.size()];
        items.copyInto(copy);
        return copy;
    }
}
