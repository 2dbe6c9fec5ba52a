package app.clinical;

/**
 * Key bytes as a pass phrase: upper-case hex, two characters a byte.
 */
public final class ByteConversion {

    private ByteConversion() {
    }

    public static String toText(byte[] bytes) {
        return StringUtils.toHex(bytes);
    }
}
