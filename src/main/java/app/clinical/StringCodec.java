package app.clinical;

import java.nio.charset.StandardCharsets;

/**
 * The login key of AuthenticateUserReply@Key (and RetrieveKey, and the password-reset key) comes
 * as Base64 of the UTF-8 key text; convert gives the key text the user database is opened with.
 * Keys of type 2 are used as sent and never reach here.
 */
public final class StringCodec {

    private StringCodec() {
    }

    public static String convert(String key) {
        return new String(Base64Utils.decode(key), StandardCharsets.UTF_8);
    }

    /** Standard padded Base64. */
    public static String encodeBytes(byte[] data) {
        return Base64Utils.encode(data);
    }
}
