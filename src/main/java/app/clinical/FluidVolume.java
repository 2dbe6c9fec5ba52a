/*
 * Parses strings of the form name=volume, with an optional third =-separated flag for primary,
 * into a labelled code whose code value reads as "name (volumeml)".
 */
package app.clinical;

import java.util.ArrayList;

public class FluidVolume implements LabelledCode {
   private String name = "";
   private long volume = 0;
   private boolean primary = true;

   /**
    * For example, "Saline=500=1" gives Saline, 500 and primary; "Saline=abc" gives volume -1;
    * input with fewer than two parts keeps the defaults of "", 0 and primary true. Any third part
    * other than "1" clears primary.
    */
   public static FluidVolume parse(String value) {
      FluidVolume entry = new FluidVolume();

      ArrayList<String> parts = StringUtils.split(value, "=");
      if (parts.size() >= 2) {
         entry.setName(parts.get(0));
         entry.setVolume(LongUtil.parseLongOrDefault(parts.get(1), -1l));
      }
      if (parts.size() >= 3) {
         entry.setPrimary(parts.get(2).equals("1"));
      }
      return entry;
   }

   public boolean isPrimary() {
      return primary;
   }

   @Override
   public String getDisplayName() {
      // Logs the call as invalid and returns null.
      Logger.logInvalidMethod();
      return null;
   }

   public long getVolume() {
      return volume;
   }

   public void setPrimary(boolean primary) {
      this.primary = primary;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setVolume(long volume) {
      this.volume = volume;
   }

   @Override
   public String getCodeValue() {
      return getAlternateCode();
   }

   @Override
   public String getAlternateCode() {
      // For example, name "Saline" with volume 500 gives "Saline (500ml)".
      return name + " (" + volume + "ml)";
   }

   @Override
   public String getShortCode() {
      return null;
   }
}
