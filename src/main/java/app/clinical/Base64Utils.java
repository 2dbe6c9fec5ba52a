package app.clinical;

/**
 * Base64 (RFC 4648) in plain Java, so it runs on every Android level and in tests. encode writes
 * the standard alphabet with '=' padding. The other codecs of the app (ByteEncoder, ByteCodec,
 * Base64Url, StringCodec, KeyCodec, ...) are built on the two package methods here.
 */
public final class Base64Utils {

    private static final char[] STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static final char[] URL_SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private Base64Utils() {
    }

    /** Standard alphabet, padded: {1, 2, 3, 4} gives "AQIDBA==". */
    public static String encode(byte[] data) {
        return encode(data, false, true);
    }

    /**
     * @param urlSafe '-' and '_' in place of '+' and '/'
     * @param pad '=' up to a multiple of four characters
     */
    static String encode(byte[] data, boolean urlSafe, boolean pad) {
        if (data == null) {
            return "";
        }
        char[] alphabet = urlSafe ? URL_SAFE : STANDARD;
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int remaining = Math.min(3, data.length - i);
            int block = (data[i] & 0xFF) << 16;
            if (remaining > 1) {
                block |= (data[i + 1] & 0xFF) << 8;
            }
            if (remaining > 2) {
                block |= data[i + 2] & 0xFF;
            }
            for (int j = 0; j < 4; j++) {
                if (j <= remaining) {
                    sb.append(alphabet[(block >> (18 - 6 * j)) & 0x3F]);
                } else if (pad) {
                    sb.append('=');
                }
            }
        }
        return sb.toString();
    }

    /**
     * Reads either alphabet, with or without padding; whitespace and line breaks are skipped. A
     * null or empty text gives no bytes. Throws IllegalArgumentException for any other
     * character.
     */
    static byte[] decode(String text) {
        if (text == null) {
            return new byte[0];
        }
        byte[] out = new byte[text.length() * 3 / 4 + 3];
        int count = 0;
        int block = 0;
        int chars = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int value = valueOf(c);
            if (value >= 0) {
                block = (block << 6) | value;
                chars++;
                if (chars == 4) {
                    out[count++] = (byte) (block >> 16);
                    out[count++] = (byte) (block >> 8);
                    out[count++] = (byte) block;
                    block = 0;
                    chars = 0;
                }
            } else if (c == '=') {
                break;
            } else if (!Character.isWhitespace(c)) {
                throw new IllegalArgumentException("Not Base64: '" + c + "'");
            }
        }
        if (chars == 1) {
            throw new IllegalArgumentException("Truncated Base64");
        } else if (chars == 2) {
            out[count++] = (byte) (block >> 4);
        } else if (chars == 3) {
            out[count++] = (byte) (block >> 10);
            out[count++] = (byte) (block >> 2);
        }
        byte[] result = new byte[count];
        System.arraycopy(out, 0, result, 0, count);
        return result;
    }

    private static int valueOf(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        } else if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        } else if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        } else if (c == '+' || c == '-') {
            return 62;
        } else if (c == '/' || c == '_') {
            return 63;
        }
        return -1;
    }
}
