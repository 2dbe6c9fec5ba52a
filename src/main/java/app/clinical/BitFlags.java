package app.clinical;

/**
 * Tests flag bits held in a long.
 */
public final class BitFlags {

    private BitFlags() {
    }

    /** True when every bit of mask is set in flags: isSet(12L, 8L) is true. */
    public static boolean isSet(long flags, long mask) {
        return (flags & mask) == mask;
    }
}
