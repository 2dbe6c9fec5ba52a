/*
 * Static helpers for joining byte and char arrays, null-aware equality and filling, and encoding
 * strings through a codec that setCodec must install before encode is called.
 */
package app.clinical;

import java.util.Arrays;

public final class ArrayUtils {


  public static byte[] concatBytes(byte[] firstBytes, byte[] secondBytes) {
    return ByteUtils.concat3(firstBytes, secondBytes, new byte[0]);
  }


  public static char[] concatChars(char[] firstChars, char[] secondChars) {
    int firstLength = firstChars.length;
    int secondLength = secondChars.length;
    // Copies the first array into one of the joint length, then the second fills the tail; lengths
    // 2 and 3 give 5 chars, with the second array at indexes 2 to 4.
    char[] out = Arrays.copyOf(firstChars, firstLength + secondLength);
    System.arraycopy(secondChars, 0, out, firstLength, secondLength);
    return out;
  }


  public static boolean equalsNullable(Object obj1, Object obj2) {
    if (obj2 != null) return obj2.equals(obj1);
    return obj1 == null;
  }


  public static void fillChars(char[] chars, char value) {
    if (chars != null) Arrays.fill(chars, value);
  }


  private static HandlerFactory codec = null;


  public static String encode(String s) {
    return codec.createHandler(s).toStringBuilder().toString();
  }



  public static void setCodec(HandlerFactory codec) {
    ArrayUtils.codec = codec;
  }

}
