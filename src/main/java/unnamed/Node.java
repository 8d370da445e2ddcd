package unnamed;

/**
 * An element of a RecordList. The list keeps its order in the elements' own links.
 */
public interface Node {
    /**
     * Null at either end. RecordList sets these links on add, insert and remove.
     */
    Node getNext();

    void setNext(Node node);

    Node getPrev();

    void setPrev(Node node);
}
