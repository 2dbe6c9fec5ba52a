package app.clinical;

/**
 * Downloaded file data as the bytes written to the file: the chunks' text is Base64 (binary data
 * travels as Base64, as Base64Utils reads it).
 */
public final class StringBytes {

    private StringBytes() {
    }

    public static byte[] encode(String text) {
        return Base64Utils.decode(text);
    }
}
