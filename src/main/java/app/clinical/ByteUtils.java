package app.clinical;

import java.util.Arrays;

/**
 * Static helpers for big-endian byte arrays.
 */
public final class ByteUtils {

  /**
   * Reads four bytes big-endian starting at offset, and needs offset + 4 <= length. Only the first
   * byte keeps its sign; the rest are masked. For example, {0x00, 0x00, 0x01, 0x02} gives 258.
   */
  public static int readInt(byte[] bytes, int offset) {
    return (bytes[offset++] << 24) +
        ((bytes[offset++] & 0xff) << 16) +
        ((bytes[offset++] & 0xff) << 8) +
        ((bytes[offset++] & 0xff) << 0);
  }

  /**
   * Copies data1 into a larger array, then appends data2. A null argument throws.
   */
  public static byte[] concat(byte[] data1, byte[] data2) {
    int p1 = data1.length;
    int p2 = data2.length;
    byte[] result = Arrays.copyOf(data1, p1 + p2);
    System.arraycopy(data2, 0, result, p1, p2);
    return result;
  }

  /**
   * Creates a new byte array by concatenating the 3 arrays. The resulting bytes are copies in a new array rather than
   * the same references as the inputs, so modifications are isolated between them.
   *
   * @param data1 the first array
   * @param data2 the second array
   * @param data3 the third array
   * @return a newly allocated array containing all of the bytes in the inputs.
   */
  public static byte[] concat3(byte[] data1, byte[] data2, byte[] data3) {
    int p1 = data1.length;
    int p2 = data2.length;
    int p3 = data3.length;

    int p23 = p2 + p3;
    byte[] result = Arrays.copyOf(data1, p1 + p23);
    System.arraycopy(data2, 0, result, p1, p2);
    System.arraycopy(data3, 0, result, p1 + p2, p3);
    return result;
  }

  /**
   * Is the bytes given as raw binary data going to start with the given bytes. Useful for comparing magic numbers
   * without having to create strings all of the time.
   */
  public static boolean startsWith(byte[] bytes,
                                   byte[] withWhat) {
    return startsWithAt(bytes, withWhat, 0);
  }

  /**
   * Is the bytes given as raw binary data going to contain the given bytes, at the given offset.
   */
  public static boolean startsWithAt(byte[] bytes,
                                     byte[] withWhat,
                                     int offset) {
    // A null source yields false, but withWhat must not be null.
    if (bytes == null) {
      return false;
    }
    int p1len = withWhat.length;
    // This length check keeps the loop in bounds. An empty withWhat matches whenever offset <=
    // length.
    if (bytes.length < p1len + offset) {
      return false;
    }
    for (int i = 0; i < p1len; ++i) {
      if (bytes[i + offset] != withWhat[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * This is the inverse of readInt. For example, 258 becomes {0, 0, 1, 2}.
   */
  public static byte[] intToBytes(int val) {
    return new byte[]{
        (byte) ((val >>> 24) & 0xff),
        (byte) ((val >>> 16) & 0xff),
        (byte) ((val >>> 8) & 0xff),
        (byte) ((val >>> 0) & 0xff),
    };
  }
}
