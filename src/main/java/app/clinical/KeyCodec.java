package app.clinical;

import java.nio.charset.StandardCharsets;

/**
 * The organisation database key of CompleteLogonReply@OrgEncKey comes as Base64 of the UTF-8 key text;
 * decode gives the key text. An absent key ("") stays "".
 */
public final class KeyCodec {

    private KeyCodec() {
    }

    public static String decode(String encoded) {
        return new String(Base64Utils.decode(encoded), StandardCharsets.UTF_8);
    }
}
