package app.clinical;

import java.nio.charset.StandardCharsets;

/**
 * Text as the bytes written to download files: UTF-8.
 */
public final class StringBytes {

    private StringBytes() {
    }

    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
