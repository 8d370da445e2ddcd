package unnamed;

import java.util.Random;

/**
 * Shared random numbers.
 */
public final class RandomUtil {

    private static final Random random = new Random();

    private RandomUtil() {
    }

    /**
     * Returns a value from 0 to n - 1; n must be positive.
     */
    public static int nextInt(int n) {
        // Random.nextInt throws IllegalArgumentException for n of 0 or less.
        return random.nextInt(n);
    }
}
