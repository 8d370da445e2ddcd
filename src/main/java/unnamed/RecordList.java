package unnamed;

/**
 * An intrusive doubly linked list: the order lives in the nodes' own next/prev links, and the list
 * keeps the two ends and a count. A node can belong to one list at a time.
 */
public class RecordList {

    private Node head;

    private Node tail;

    private int count;

    public RecordList() {
    }

    /**
     * Appends the node at the end.
     */
    public final void add(Node node) {
        // The node must not be in a list, because its old links are overwritten without unlinking
        // it.
        node.setPrev(tail);
        node.setNext(null);
        if (tail == null) {
            head = node;
        } else {
            tail.setNext(node);
        }
        tail = node;
        ++count;
    }

    public final void add(Object node) {
        add((Node) node);
    }

    /**
     * Links the item next to the anchor, after it when after is true and before it otherwise. The
     * anchor must be in this list.
     */
    public final void insert(Node item, Node anchor, boolean after) {
        Node prev;
        Node next;
        if (after) {
            prev = anchor;
            next = anchor.getNext();
        } else {
            prev = anchor.getPrev();
            next = anchor;
        }
        item.setPrev(prev);
        item.setNext(next);
        // A null neighbour means the item is now the head or the tail. Inserting before the head
        // gives a new head.
        if (prev == null) {
            head = item;
        } else {
            prev.setNext(item);
        }
        if (next == null) {
            tail = item;
        } else {
            next.setPrev(item);
        }
        ++count;
    }

    public final void insertChild(Object item, Object anchor, boolean after) {
        insert((Node) item, (Node) anchor, after);
    }

    /**
     * Unlinks the node. A node that is not in this list is left alone and false is returned.
     */
    public final boolean remove(Node node) {
        Node n;
        // Walks from the head to make sure the node is in this list. Unlinking a node of another
        // list would corrupt this list's ends and count.
        for (n = head; n != null && n != node; n = n.getNext()) {
        }
        if (n == null) {
            return false;
        }
        Node prev = node.getPrev();
        Node next = node.getNext();
        if (prev == null) {
            head = next;
        } else {
            prev.setNext(next);
        }
        if (next == null) {
            tail = prev;
        } else {
            next.setPrev(prev);
        }
        // Cleared so the node can be added to a list again.
        node.setPrev(null);
        node.setNext(null);
        --count;
        return true;
    }

    public final Node getFirst() {
        return head;
    }

    public final Node getLast() {
        return tail;
    }

    /**
     * Returns the node at the index counted from the first, or null when the index is out of range.
     */
    public final Node get(int index) {
        if (index < 0) {
            return null;
        }
        Node n = head;
        // Stops early when the list runs out, so an index of size or more gives null.
        for (int i = 0; n != null && i < index; ++i) {
            n = n.getNext();
        }
        return n;
    }

    public final int size() {
        return count;
    }

    public final boolean isEmpty() {
        return count == 0;
    }

    /**
     * A cursor over the nodes the evaluator scores above 0, in list order; a null evaluator keeps
     * every node.
     */
    public final Event iterate(Evaluator evaluator) {
        return new Event(this, evaluator);
    }
}
