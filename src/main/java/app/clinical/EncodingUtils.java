package app.clinical;

import java.nio.charset.StandardCharsets;

/**
 * The organisation database key of RequestDbKeyReply@OrgEncKey comes as Base64 of the UTF-8 key text;
 * decode gives the key text. An absent key ("") stays "".
 */
public final class EncodingUtils {

    private EncodingUtils() {
    }

    public static String decode(String encoded) {
        return new String(Base64Utils.decode(encoded), StandardCharsets.UTF_8);
    }
}
