package unnamed;

/**
 * How often a background image repeats across and down; 0 or less means no limit.
 */
public final class Repeat {

    /**
     * Set to 1 by no-repeat and repeat-y; repeat and repeat-x leave it 0.
     */
    public int countX;

    public int countY;

    public Repeat() {
    }
}
