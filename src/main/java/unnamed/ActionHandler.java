/*
 * Callback contract: handle a numbered action with an argument, returning any result.
 */
package unnamed;

public interface ActionHandler {
    Object onAction(int action, Object arg);
}
