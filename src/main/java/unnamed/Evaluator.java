/*
 * Contract for scoring an arbitrary value as an integer.
 */
package unnamed;

public interface Evaluator {
    int evaluate(Object value);
}
