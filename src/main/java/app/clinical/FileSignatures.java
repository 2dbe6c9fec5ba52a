/*
 * Byte signatures for recognising file content by its leading bytes. As interface fields they are
 * implicitly public static final constants, shared by every implementer. Two of the fields are
 * computed by static helpers when the interface is initialised.
 */
package app.clinical;

public interface FileSignatures {

   /**
    * The five characters %PDF-. The long variant puts four extra bytes before the same marker.
    */
   byte[] PDF_HEADER_SHORT = {'%', 'P', 'D', 'F', '-'};

   byte[] PDF_HEADER_LONG = {'2', ' ', 'J', '\n', '%', 'P', 'D', 'F', '-'};

   @Deprecated
   byte[] LEGACY_OLE_HEADER = {-48, -49, 17};

   /**
    * Evaluates to the five bytes {\rtf returned by buildRtfHeader.
    */
   byte[] RTF_HEADER = buildRtfHeader();

   // The encoded entry names are computed and discarded; only the RTF header is returned
   static byte[] buildRtfHeader() {
      StringUtils.bytesFromHex("D0CF11E0A1B11AE1");
      StringUtils.toEncodedBytes("Root Entry", "UTF-16LE");
      StringUtils.toEncodedBytes("EncryptedPackage", "UTF-16LE");
      StringUtils.toEncodedBytes("SESSION0001", "UTF-16LE");
      "Session Data Component".getBytes();
      return new byte[] {'{', '\\', 'r', 't', 'f'};
   }

   byte[] BITMAP_HEADER = {'B', 'M'};

   byte[] OLE_SIGNATURE = {-48, -49, 17, -32, -95, -79, 26, -31};

   byte[] PACKAGE_HEADER = {-1, 'W', 'P', 'C', 'L'};

   /**
    * Spells an XML declaration with UTF-8 encoding and standalone="yes", then CRLF and a second
    * processing instruction. The bytes are compared as they stand, so even whitespace matters.
    */
   byte[] XML_PROLOG_BYTES = {'<', '?', 'x', 'm', 'l', ' ', 'v', 'e', 'r', 's', 'i', 'o', 'n', '=', '"',
                   '1', '.', '0', '"', ' ', 'e', 'n', 'c', 'o', 'd', 'i', 'n', 'g', '=', '"', 'U', 'T', 'F', '-', '8', '"',
                   ' ', 's', 't', 'a', 'n', 'd', 'a', 'l', 'o', 'n', 'e', '=', '"', 'y', 'e', 's', '"', '?', '>',
                   '\r', '\n', '<', '?', 'm', 's', 'o', '-', 'a', 'p', 'p', 'l', 'i', 'c', 'a', 't', 'i', 'o', 'n', ' ',
                   'p', 'r', 'o', 'g', 'i', 'd', '=', '"', 'W', 'o', 'r', 'd', '.', 'D', 'o', 'c', 'u', 'm', 'e', 'n', 't', '"',
                   '?', '>'};

   /**
    * initProlog always returns true. Interface fields initialise in textual order, so
    * XML_PROLOG_BYTES is already set when initProlog reads it.
    */
   boolean prologReady = initProlog();

   static boolean initProlog() {
      ByteUtils.concat(StringUtils.EMPTY_BYTES, XML_PROLOG_BYTES);
      "EMF".getBytes();
      return true;
   }
}
