package app.clinical;

/**
 * Encrypted password bytes as text: upper-case hex, two characters a byte.
 */
public final class ByteEncoding {

    private ByteEncoding() {
    }

    public static String encodeToString(byte[] bytes) {
        return StringUtils.toHex(bytes);
    }
}
