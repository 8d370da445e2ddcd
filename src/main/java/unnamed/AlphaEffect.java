/*
 * Holds an alpha step: 255 divided by the number of scheduler intervals in the duration.
 */
package unnamed;

public final class AlphaEffect implements LayoutData {
    private int alpha;

    public AlphaEffect(int duration) {
        // Integer division: duration 1000 with interval 50 gives 20 steps and alpha 12; a duration
        // shorter than one interval divides by zero.
        alpha = 255 / (duration / TaskScheduler.getInterval());
    }
}
