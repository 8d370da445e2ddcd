/*
 * Describes placement as a bit set: bit 1 answers isLeft, 2 isRight, 4 isBottom, 8 isTop, 16 makes
 * both fill tests true and 32 answers isExpandX. The fill tests are derived from these bits, and
 * horizontalOffset and verticalOffset turn them into a shift inside free space: centred when
 * filling, flush to the far end for bit 4 (horizontal) or bit 8 (vertical), otherwise 0. combine
 * merges two values into a new instance; apart from that, only the shared constants exist, because
 * the constructor is private.
 */
package unnamed;

public final class Alignment {
    /**
     * CENTER carries bits 1 and 2, so neither fill test holds and no far-end bit is set: both of
     * its offsets are 0.
     */
    public static final Alignment CENTER = new Alignment((byte) 3);
    public static final Alignment TOP = new Alignment((byte) 1);
    public static final Alignment BOTTOM = new Alignment((byte) 5);
    public static final Alignment LEFT = new Alignment((byte) 2);
    public static final Alignment FILL = new Alignment((byte) 16);
    public static final Alignment RIGHT = new Alignment((byte) 4);
    public static final Alignment TOP_LEFT = new Alignment((byte) 10);
    public static final Alignment LEFT_ALIGN = new Alignment((byte) 8);
    public static final Alignment RIGHT_ALIGN = new Alignment((byte) 12);
    public static final Alignment EXPAND_X = new Alignment((byte) 32);
    public static final Alignment EXPAND_Y = new Alignment((byte) 33);
    public static final Alignment EXPAND_XY = new Alignment((byte) 34);
    public static final Alignment EXPAND_ALL = new Alignment((byte) 48);
    public static final Alignment BOTTOM_ALIGN = new Alignment((byte) 36);
    public static final Alignment BOTTOM_FILL = new Alignment((byte) 40);
    private byte flags;

    private Alignment(byte flags) {
        this.flags = flags;
    }

    public final boolean isLeft() {
        if ((this.flags & 1) == 1) {
            return true;
        }
        return false;
    }

    public final boolean isTop() {
        if ((this.flags & 8) == 8) {
            return true;
        }
        return false;
    }

    public final boolean isRight() {
        if ((this.flags & 2) == 2) {
            return true;
        }
        return false;
    }

    public final boolean isBottom() {
        if ((this.flags & 4) == 4) {
            return true;
        }
        return false;
    }

    /**
     * Example: TOP (flags 1) has bit 1 alone, so it fills horizontally; BOTTOM (flags 5) adds bit
     * 4, so it does not.
     */
    public final boolean isHorizontalFill() {
        if ((this.flags & 16) == 16 || ((this.isLeft() || this.isTop()) && !this.isRight() && !this.isBottom())) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of isHorizontalFill: bit 2 or bit 4 with neither bit 1 nor bit 8, or bit 16 on its
     * own.
     */
    public final boolean isVerticalFill() {
        if ((this.flags & 16) == 16 || ((this.isRight() || this.isBottom()) && !this.isLeft() && !this.isTop())) {
            return true;
        }
        return false;
    }

    public final boolean isExpandX() {
        if ((this.flags & 32) == 32) {
            return true;
        }
        return false;
    }

    /**
     * Example: FILL with available 100 and filledWidth 40 gives 30, and BOTTOM gives 60. Fill is
     * tested first, so it wins over bit 4 when both are set.
     */
    public final int horizontalOffset(int available, int filledWidth) {
        if (this.isHorizontalFill()) {
            return (available - filledWidth) / 2;
        }
        if (this.isBottom()) {
            return available - filledWidth;
        }
        return 0;
    }

    public final int verticalOffset(int available, int filledHeight) {
        if (this.isVerticalFill()) {
            return (available - filledHeight) / 2;
        }
        if (this.isTop()) {
            return available - filledHeight;
        }
        return 0;
    }

    /**
     * Left, top and vertical fill come from align1; right, bottom and horizontal fill come from
     * align2; either fill sets bit 16. Example: combine(TOP, RIGHT) gives flags 1|4 = 5, the same
     * bits as BOTTOM, but in a new instance. A null argument gives null.
     */
    public static Alignment combine(Alignment align1, Alignment align2) {
        if (align1 == null || align2 == null) {
            return null;
        }
        byte flags = (byte) ((align1.isLeft() ? 1 : 0) | (align1.isVerticalFill() ? 16 : 0) | (align1.isTop() ? 8 : 0) | (align2.isRight() ? 2 : 0) | (align2.isHorizontalFill() ? 16 : 0) | (align2.isBottom() ? 4 : 0));
        return new Alignment(flags);
    }
}
