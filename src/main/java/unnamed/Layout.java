/*
 * Contract each layout meets: measure a component's children into a result, or place them.
 */
package unnamed;

public interface Layout {
    public abstract void layoutChildren(Component component);

    public abstract void computeSize(Component component, int width, LayoutNode result);
}
