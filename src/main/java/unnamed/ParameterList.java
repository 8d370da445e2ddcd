/*
 * Groups parameters under a ResourcePath key in a RecordList. putParam replaces any entry with the
 * same name, findParam searches the entries by name, and copy duplicates both the list and its
 * parameters. Lists are nodes themselves, so several lists can be chained.
 */
package unnamed;

public final class ParameterList
    implements Node {

    private final RecordList params;

    private final ResourcePath key;

    private ParameterList prev;

    private ParameterList next;

    public ParameterList(ResourcePath key) {
        this.key = key;
        params = new RecordList();
    }

    public final Node getNext() {
        return next;
    }

    public final Node getPrev() {
        return prev;
    }

    public final void setNext(Node node) {
        next = (ParameterList) node;
    }

    public final void setPrev(Node node) {
        prev = (ParameterList) node;
    }

    public final ResourcePath getKey() {
        return key;
    }

    public final RecordList getParams() {
        return params;
    }

    /**
     * Linear search from the first parameter that returns the first exact name match, or null if
     * none matches.
     */
    public final Parameter findParam(String name) {
        if (params.getFirst() != null) {
            for (Parameter parameter = (Parameter) params.getFirst(); parameter != null; parameter = (Parameter) parameter
                    .getNext()) {
                if (parameter.getName().equals(name)) {
                    return parameter;
                }
            }
        }
        return null;
    }

    /**
     * Removes the first parameter with the same name and then appends the new one, so a replaced
     * parameter moves to the end of the list.
     */
    public final void putParam(Parameter parameter) {
        Parameter existing;
        for (existing = (Parameter) params.getFirst(); existing != null; existing = (Parameter) existing
                .getNext()) {
            if (existing.getName().equals(parameter.getName())) {
                params.remove(existing);
                break;
            }
        }

        params.add(parameter);
    }

    /**
     * Lists the key and the parameter names; values are not read, so no resolution is triggered.
     */
    public final String toString() {
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer("")).append(key.toString());
        if (params.getFirst() != null) {
            for (Parameter parameter = (Parameter) params.getFirst(); parameter != null; parameter = (Parameter) parameter
                    .getNext()) {
                stringbuffer.append("  pname:" + parameter.getName());
            }
        }
        return stringbuffer.toString();
    }

    /**
     * The copy shares the key but holds its own Parameter copies, so resolving a parameter in one
     * list leaves the other list untouched.
     */
    public final ParameterList copy() {
        ParameterList parameterlist = new ParameterList(key);
        for (Parameter parameter = (Parameter) params.getFirst(); parameter != null; parameter = (Parameter) parameter
                .getNext()) {
            parameterlist.putParam(parameter.copy());
        }
        return parameterlist;
    }
}
