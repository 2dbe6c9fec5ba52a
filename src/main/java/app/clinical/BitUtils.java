/*
 * Static helpers that read and change single bits in int and long flag fields, turn a nullable
 * Boolean or a string into a boolean, and format a boolean as ON or OFF.
 */
package app.clinical;

public final class BitUtils {

   public static boolean isTrue(Boolean value) {
      boolean dataOn = value != null && value.booleanValue();
      return dataOn;
   }

   public static boolean isBitSet(int bitField, int bitPosition) {
      // The mask is built with Math.pow(2, bitPosition), so position 3 gives mask 8; with bitField
      // 12 the AND is 8, which is above zero, so the result is true.
      boolean set = (bitField & ((int) Math.pow(2, bitPosition))) > 0;
      return set;
   }

   public static boolean parseBoolean(String stringValue) {
      return Boolean.valueOf(stringValue);
   }

   public static int setIntBit(int flags, int bitPosition, boolean enable) {
      int bit = (int) Math.pow(2, bitPosition);
      flags = enable ? (flags | bit) : (flags & ~bit);
      return flags;
   }
   
   public static boolean hasLongBits(long value, long mask) {
      return (value & mask) > 0;
   }

   public static String toOnOff(boolean on) {
      return on ? "ON" : "OFF";
   }

   public static long setLongBit(long originalFlags, long flag, boolean isOn) {
      // flag is a mask rather than a position, so one call can set or clear several bits at once.
      long flags = isOn ? (originalFlags | flag) : (originalFlags & ~flag);
      return flags;
   }
}
