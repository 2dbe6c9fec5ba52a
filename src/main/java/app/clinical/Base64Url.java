package app.clinical;

import java.nio.charset.StandardCharsets;

/**
 * The URL-safe Base64 of JSON Web Tokens (RFC 7515): '-' and '_' and no padding.
 */
public final class Base64Url {

    private Base64Url() {
    }

    /** The UTF-8 bytes of the text, encoded. */
    public static String encode(String text) {
        return Base64Utils.encode(StringUtils.toBytes(text), true, false);
    }

    public static byte[] decodeToBytes(String encoded) {
        return Base64Utils.decode(encoded);
    }

    /** The decoded bytes read as UTF-8. */
    public static String decodeToString(String encoded) {
        return new String(Base64Utils.decode(encoded), StandardCharsets.UTF_8);
    }
}
