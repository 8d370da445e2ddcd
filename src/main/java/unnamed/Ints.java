package unnamed;

/**
 * 16.16 fixed-point numbers for layout, scrolling and sliders: ONE (65536) is 1.0. Layout hints
 * from 0 to ONE are fractions of the available space, scroll positions and knob sizes run from 0
 * to RANGE and slider values from 0 to maxValue, all equal to ONE.
 */
public final class Ints {

    public static final int ONE = 1 << 16;

    public static final int RANGE = ONE;

    public static final int maxValue = ONE;

    private Ints() {
    }

    public static int toFixed(int n) {
        return n << 16;
    }

    /**
     * Drops the fraction (rounds towards minus infinity).
     */
    public static int toInt(int fixed) {
        return fixed >> 16;
    }

    /**
     * a * b, both fixed; a plain int times a fixed fraction gives a plain int, e.g. 200 px times
     * 0.5 gives 100 px.
     */
    public static int multiply(int a, int b) {
        // Widened to long because the product of two fixed values needs up to 48 bits before the
        // shift restores the scale.
        return (int) (((long) a * b) >> 16);
    }

    /**
     * The share of range that the fraction covers, kept within 0..range, e.g. 0.25 of 80 px is
     * 20 px.
     */
    public static int clamp(int fraction, int range) {
        int n = multiply(fraction, range);
        if (n > range) {
            n = range;
        }
        return n < 0 ? 0 : n;
    }

    /**
     * a / b as a fixed value: two plain ints give their ratio (50 / 16 is 3.125), and so do two
     * fixed values. b must not be 0.
     */
    public static int divide(int a, int b) {
        // a is widened before the shift, so plain ints above 32767 do not overflow.
        return (int) (((long) a << 16) / b);
    }

    /** a over the range b; an empty range (b == 0, e.g. content exactly as long as the view) is 0. */
    public static int proportion(int a, int b) {
        return b == 0 ? 0 : divide(a, b);
    }

    /**
     * Rounds up to a whole number, still fixed.
     */
    public static int ceil(int fixed) {
        // Adding just under ONE, then masking the fraction, e.g. 1.25 (81920) gives 2.0 (131072)
        // and -1.5 gives -1.0.
        return (fixed + ONE - 1) & ~(ONE - 1);
    }

    /**
     * Rounds to the nearest whole number, halves up, still fixed.
     */
    public static int round(int fixed) {
        // Adding one half, then masking, e.g. 2.5 gives 3.0 and -2.5 gives -2.0.
        return (fixed + (ONE >> 1)) & ~(ONE - 1);
    }

    /**
     * Reads a decimal such as "1.1", "-0.25" or "3" as a fixed value.
     */
    public static int parse(String text) {
        text = text.trim();
        boolean negative = text.startsWith("-");
        if (negative) {
            text = text.substring(1);
        }
        int dot = text.indexOf('.');
        String whole = dot == -1 ? text : text.substring(0, dot);
        int value = whole.length() == 0 ? 0 : toFixed(Integer.parseInt(whole));
        if (dot != -1) {
            // Each digit adds digit / 10^k; the sum is rounded once at the end.
            long fraction = 0;
            long scale = 1;
            // At most nine digits are read, so scale stays within 10^9 and fraction << 16 fits in
            // a long.
            for (int i = dot + 1; i < text.length() && scale < 1000000000L; ++i) {
                fraction = fraction * 10 + Character.digit(text.charAt(i), 10);
                scale *= 10;
            }
            // Adding scale / 2 rounds to the nearest; ".1" gives (65536 + 5) / 10 = 6554.
            value += (int) (((fraction << 16) + scale / 2) / scale);
        }
        // The sign is applied last, so "-0.25" is the negation of 0.25.
        return negative ? -value : value;
    }

    /**
     * The fixed value as a decimal with at most four fraction digits and no trailing zeros, e.g.
     * "0.5", "1.1" or "3".
     */
    public static String toText(int fixed) {
        // A long, so negating Integer.MIN_VALUE cannot overflow.
        long v = fixed;
        StringBuffer sb = new StringBuffer();
        if (v < 0) {
            sb.append('-');
            v = -v;
        }
        // The fraction as rounded ten-thousandths, e.g. 1.1 (72090) has 6554 * 10000 / 65536 =
        // 1000.
        long digits = ((v & (ONE - 1)) * 10000 + (ONE >> 1)) >> 16;
        long whole = v >> 16;
        // A fraction within half a ten-thousandth of 1 rounds to 10000 and is carried into the
        // whole part.
        if (digits == 10000) {
            ++whole;
            digits = 0;
        }
        sb.append(whole);
        if (digits != 0) {
            // Adding 10000 keeps leading zeros, e.g. 500 gives "0500", trimmed to "05".
            String text = String.valueOf(10000 + digits).substring(1);
            int end = text.length();
            while (text.charAt(end - 1) == '0') {
                --end;
            }
            sb.append('.').append(text.substring(0, end));
        }
        return sb.toString();
    }
}
