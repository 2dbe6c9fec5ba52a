/*
 * Holds a JSON Web Token as a claims-set object built from its header, a JSON payload and
 * signature bytes, and checks its signature. parse splits the compact dot-separated form, then
 * Base64url-decodes and parses the header and payload. It keeps the original encoded text of both,
 * so verification checks exactly the bytes that were received. Tokens built with create, or
 * changed through the setters, drop that text, and verification then re-encodes the formatted
 * header and payload instead.
 */
package app.clinical;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

public final class JwtToken {

   /**
    * Built from the token header; it supplies the validity check and both verification calls.
    */
   private JwtToken2       claimsSet = null;
   private JsonObject      payload   = null;
   private byte[]          signature = null;
   private String          encodedHeader  = null;
   private String          encodedPayload = null;

   private JwtToken() {

   }

   public static JwtToken create(final JwtToken2  claimsSet,
                                 final JsonObject      payload) {

      final JwtToken    result = new JwtToken();

      result.setClaimsSet(claimsSet);
      result.setPayload(payload);

      return(result);
   }

   public static JwtToken createFromPayload(final JsonObject  payload) {

      // Uses the default claims set from JwtToken2.createDefault with the given payload.
      return(create(JwtToken2.createDefault(), payload));
   }

   public static JwtToken parse(final String  token,
                                final boolean logErrors) throws OperationException {

      String   tokenString = token;

      if(StringUtils.isNullOrEmpty(tokenString)) {

         // A null or empty token gives null without logging.
         return(null);
      }

      //
      //  An authentication header, for instance, will contain this as part of the string.  We need to remove it.
      //
      if(tokenString.startsWith("Bearer ")) {

         // Removes the 7-character "Bearer " prefix, so "Bearer aaa.bbb.ccc" becomes
         // "aaa.bbb.ccc".
         tokenString = tokenString.substring(7);
      }

      // Absent parts come back as empty strings: "aaa.bbb" gives an empty signature, and "aaa"
      // gives an empty payload.
      final SmartList<String>    parts     = StringUtils.split(tokenString, ".");
      final String               header    = parts.stringAtOrEmpty(0);
      final String               tokenData = parts.stringAtOrEmpty(1);
      final String               signature = parts.stringAtOrEmpty(2);

      // Returns null for a missing header or payload, logging a warning only when logErrors is
      // true.
      if(StringUtils.isNullOrEmpty(header)) {

         if(logErrors) {

            Logger.logWarning("Missing token header");
         }

         return(null);
      }

      if(StringUtils.isNullOrEmpty(tokenData)) {

         if(logErrors) {

            Logger.logWarning("Missing token payload");
         }

         return(null);
      }

      final String            headerString = Base64Url.decodeToString(header);
      final String            dataToken    = Base64Url.decodeToString(tokenData);
      final JsonObject               headerObject = JsonObject.parseString(headerString);
      final JsonObject               dataObject   = JsonObject.parseString(dataToken);
      final JwtToken2  claimsSet    = JwtToken2.fromHeader(headerObject);

      // Returns null, without logging, when the header does not yield a valid claims set.
      if(!claimsSet.isValid()) {

         return(null);
      }

      final JwtToken    result = new JwtToken();

      result.setClaimsSet(claimsSet);
      result.setPayload(dataObject);
      // Set after the setters run, because the setters clear these fields.
      result.encodedHeader  = header;
      result.encodedPayload = tokenData;

      // With no third part the signature stays null.
      if(!StringUtils.isNullOrEmpty(signature)) {

         result.setSignature(Base64Url.decodeToBytes(signature));
      }

      return(result);
   }

   /**
    * For a parsed token the signed input is the original encoded header and payload text;
    * otherwise it is rebuilt by formatting and encoding the header and payload.
    */
   private boolean verifySignature(final X509Certificate certificate,
                                   final PublicKey       key        ) {

      // When both are given, the certificate is used and the key is ignored.
      if(certificate != null && key != null) {

         Logger.logWarning("certificate and public key both passed in - going to use the certificate");
      }

      final String   headerDesc          = claimsSet.getHeader().toFormattedString(false);
      final String   payloadDesc         = payload.toFormattedString(false);
      final String   headerDescBase64    = encodedHeader  != null ? encodedHeader  : Base64Url.encode(headerDesc);
      final String   payloadDescBase64   = encodedPayload != null ? encodedPayload : Base64Url.encode(payloadDesc);

      if(certificate != null) {

         return(claimsSet.verifyWithCertificate(certificate, headerDescBase64, payloadDescBase64, signature));
      }

      return(claimsSet.verifyWithKey(key, headerDescBase64, payloadDescBase64, signature));
   }

   public JwtToken2 getClaimsSet() {

      return(claimsSet);
   }

   public JsonObject getPayload() {

      return(payload);
   }

   public void setClaimsSet(final JwtToken2 claimsSet) {

      this.claimsSet = claimsSet;
      // Clears the stored header text, so a replaced header is re-encoded instead of verified
      // against the old text.
      this.encodedHeader = null;
   }

   public void setPayload(final JsonObject payload) {

      this.payload = payload;
      // Clears the stored payload text for the same reason as setClaimsSet.
      this.encodedPayload = null;
   }

   public void setSignature(final byte[] signature) {

      this.signature = signature;
   }

   public boolean verifyWithCertificate(final X509Certificate certificate) {

      return(verifySignature(certificate, null));
   }
}
