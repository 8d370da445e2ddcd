/*
 * A named parameter whose value is resolved lazily. The first getValue hands the raw source to the
 * game's resolver and then drops it, so later calls return the cached result. Parameters chain
 * into lists through prev and next.
 */
package unnamed;

public final class Parameter
    implements Node {
    public Parameter(String name, String value) {
        this.name = name;
        source = value;
    }

    public final Node getNext() {
    	return next;
    }

    public final Node getPrev() {
    	return prev;
    }

    public final void setNext(Node node) {
    	next = (Parameter)node;
    }

    public final void setPrev(Node node) {
    	prev = (Parameter)node;
    }

    public final String getName() {
        return name;
    }

    // the raw source is resolved once, on first access
    public final Object getValue() {
        String source;
        if ((source = this.source) != null) {
            value = Game.getInstance().resolveParameter(name, source);
            this.source = null;
        }
        return value;
    }

    /**
     * An unresolved copy keeps the source and resolves on its own; a resolved copy carries over
     * the stored value.
     */
    public final Parameter copy() {
        Parameter copy;
        (copy = new Parameter(name, source)).value = value;
        return copy;
    }

    private final String name;

    private String source;

    private Object value;

    private Parameter prev;

    private Parameter next;
}
