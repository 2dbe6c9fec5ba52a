package app.clinical;

/**
 * The value of a GetBinaryDataReply attachment: Base64 of the file bytes.
 */
public final class BinaryDataDecoder {

    private BinaryDataDecoder() {
    }

    public static byte[] decode(String text) {
        return Base64Utils.decode(text);
    }
}
