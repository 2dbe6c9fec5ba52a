package app.clinical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

/**
 * The encodings the login and the binary-data messages share with the server.
 */
public class CodecsTest {

    @Test
    public void passwordIsSentAsBase64OfItsSha256() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", ByteEncoder.encode(digest));
    }

    @Test
    public void binaryDataRoundTripsForEveryPaddingLength() {
        for (int length = 0; length < 7; length++) {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = (byte) (250 - 37 * i);
            }
            String text = ByteCodec.encode(data);
            assertEquals(0, text.length() % 4);
            assertArrayEquals(data, ByteCodec.decode(text));
            assertArrayEquals(data, BinaryDataDecoder.decode(text));
        }
        assertEquals("AQIDBA==", Base64Utils.encode(new byte[] {1, 2, 3, 4}));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, CompressedDataDecoder.decode("AQID\r\nBA=="));
    }

    @Test
    public void serverKeysAreBase64OfTheKeyText() {
        String sent = ByteEncoder.encode("org-db-key \u00e9".getBytes(StandardCharsets.UTF_8));
        assertEquals("org-db-key \u00e9", KeyCodec.decode(sent));
        assertEquals("org-db-key \u00e9", EncodingUtils.decode(sent));
        assertEquals("org-db-key \u00e9", StringCodec.convert(sent));
        assertEquals("", KeyCodec.decode(""));
    }
}
