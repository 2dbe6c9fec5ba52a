/*
 * Converts a string to bytes in a named charset. When the charset is unsupported, it logs the
 * failure and returns null.
 */
package app.clinical;

import java.io.UnsupportedEncodingException;

public class CharsetEncoder
{
   public byte[] encode(String s, String charset)
   {
      try
      {
         return s.getBytes(charset);
      }
      catch (UnsupportedEncodingException e)
      {
         Logger.log("Failed to find charset '" + charset + "'");
         Logger.logError(e);
         return null;
      }
   }
}
