package app.clinical;

/**
 * The tag value of a stored attachment: its bytes in standard Base64.
 */
public final class ByteCodec {

    private ByteCodec() {
    }

    public static String encode(byte[] data) {
        return Base64Utils.encode(data);
    }

    /** An empty or null value gives no bytes. */
    public static byte[] decode(String text) {
        return Base64Utils.decode(text);
    }
}
