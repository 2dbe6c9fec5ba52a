package app.clinical;

/**
 * The value of a ThirdPartyCompressedData element: Base64 of the compressed bytes, which the
 * file store then decompresses.
 */
public final class CompressedDataDecoder {

    private CompressedDataDecoder() {
    }

    public static byte[] decode(String text) {
        return Base64Utils.decode(text);
    }
}
