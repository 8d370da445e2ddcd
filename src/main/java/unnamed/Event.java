package unnamed;

import java.util.Vector;

/**
 * A cursor over the nodes of a RecordList that pass an Evaluator (a score above 0; no evaluator
 * passes all). The matching nodes are taken when the cursor is made and again on every reset, so
 * the size stays fixed between resets while nodes added to the list later show up after one.
 */
public final class Event {

    private final RecordList list;

    private final Evaluator evaluator;

    private final Vector nodes;

    private int position;

    public Event(RecordList list, Evaluator evaluator) {
        this.list = list;
        this.evaluator = evaluator;
        this.nodes = new Vector();
        // Filled here, so size() and next() work before any reset call.
        reset();
    }

    /**
     * Takes the matching nodes again and moves back to the first.
     */
    public final void reset() {
        nodes.removeAllElements();
        for (Node n = list.getFirst(); n != null; n = n.getNext()) {
            // A score of 0 or below drops the node. A null evaluator keeps every node.
            if (evaluator == null || evaluator.evaluate(n) > 0) {
                nodes.addElement(n);
            }
        }
        position = 0;
    }

    public final boolean hasNext() {
        return position < nodes.size();
    }

    /**
     * Returns the next matching node, or null past the end.
     */
    public final Node next() {
        // Past the end, next returns null rather than throwing, so it can be used without hasNext.
        if (position >= nodes.size()) {
            return null;
        }
        // Hands out the node at position, then steps past it.
        return (Node) nodes.elementAt(position++);
    }

    public final int size() {
        return nodes.size();
    }

    public final RecordList getList() {
        return list;
    }
}
