package app.clinical;

import java.nio.charset.StandardCharsets;

/**
 * Writes text as ASCII: each UTF-8 byte of the text as '%' and two upper-case hex digits, so
 * "\u00e9" gives "%C3%A9". PasswordCipher puts non-ASCII password characters through this before
 * deriving a key, so the mapping must never change.
 */
public final class TextEncoder {

    private TextEncoder() {
    }

    public static String encode(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            sb.append('%');
            StringUtils.appendHexPadded(sb, bytes[i] & 0xFF, 2);
        }
        return sb.toString();
    }
}
