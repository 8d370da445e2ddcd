/*
 * Holds a name and a value array that starts as one shared empty array; getValues returns the
 * stored array itself, and setValues stores whatever array it is given.
 */
package unnamed;

public final class Binding {
    private static final Object[] EMPTY = new Object[0];
    private final String name;
    private Object[] values;

    public Binding(String name) {
        this.name = name;
        this.values = EMPTY;
    }

    public final String getName() {
        return this.name;
    }

    public final Object[] getValues() {
        return this.values;
    }

    public final void setValues(Object[] values) {
        this.values = values;
    }
}
