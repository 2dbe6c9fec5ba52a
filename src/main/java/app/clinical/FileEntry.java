/*
 * Holds a relative path and its CRC value; the noCompress argument is accepted but not stored.
 */
package app.clinical;

public final class FileEntry {
   private String relativePath;
   private long crc;

   public FileEntry(String relativePath, long crc, boolean noCompress) {
      this.relativePath = null;
      this.crc = -1L;
      this.relativePath = relativePath;
      this.crc = crc;
   }

   public long getCrc() {
      return this.crc;
   }

   /**
    * A null path prints as "null" because of string concatenation.
    */
   public String toString() {
      return "relativePath:" + this.relativePath + " crc:" + this.crc;
   }
}
