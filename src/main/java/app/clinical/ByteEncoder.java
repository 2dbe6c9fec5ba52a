package app.clinical;

/**
 * Bytes as text for the server: standard padded Base64. The login sends the SHA-256 of the
 * password this way, and SaveBinaryData its payload.
 */
public final class ByteEncoder {

    private ByteEncoder() {
    }

    public static String encode(byte[] data) {
        return Base64Utils.encode(data);
    }
}
