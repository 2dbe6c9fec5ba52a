/*
 * Wraps the JSON header of a JSON web token and checks signatures over its header and payload
 * segments. isValid accepts only the algorithms none, ES256, RS512 and RS256, and only the type
 * JWT. Verification turns the alg field into a Java signature algorithm name and checks the bytes
 * of "header.payload" against the given signature, with either a certificate or a public key. The
 * static thumbprint helper hashes a certificate's encoded bytes.
 */
package app.clinical;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

public final class JwtToken2 {
  /**
   * Starts as an empty object; setHeader stores the caller's object itself, so later setAlgorithm
   * or setType calls write into that same object.
   */
  private JsonObject header = new JsonObject();

  private JwtToken2() {
  }

  public static JwtToken2 fromHeader(JsonObject header) {
    JwtToken2 result = new JwtToken2();
    result.setHeader(header);
    return result;
  }

  public static JwtToken2 createDefault() {
    JwtToken2 result = new JwtToken2();
    // These defaults pass isValid, but "none" has no mapping in verifyWithAlgorithm, so a token
    // built here never verifies.
    result.setAlgorithm("none");
    result.setType("JWT");
    return result;
  }

  /**
   * Computes SHA-1 over the certificate's encoded bytes and turns the digest into hex text; any
   * failure is logged and yields null.
   */
  public static String thumbprint(X509Certificate cert) {
    try {
      byte[] encodedCert = cert.getEncoded();
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update(encodedCert);
      return StringUtils.toHexString(md.digest());
    }
    catch (Throwable t) {
      Logger.logError(t);
    }
    return null;
  }

  private boolean verifySignature(X509Certificate cert, PublicKey publicKey, String algorithm, String headerString, String payloadString, byte[] signature) {
    try {
      // The header and payload strings are joined as given, so they must be the exact text that
      // was signed; any change alters the bytes checked.
      String signed = headerString + "." + payloadString;

      byte[] signedData = signed.getBytes("UTF-8");

      // When a certificate is supplied the public key is ignored.
      if (cert != null) {
        return TlsSupport.getInstance().verifySignature(cert, algorithm, signedData, signature);
      }

      Signature verifier = Signature.getInstance(algorithm);
      verifier.initVerify(publicKey);
      verifier.update(signedData);
      return verifier. verify (signature);
    }
    catch (Exception ex) {
      Logger.logError(ex);
      return false;
    }
  }

  private boolean verifyWithAlgorithm(X509Certificate cert, PublicKey publicKey, String headerString, String payloadString, byte[] signature) {
    if (cert != null && publicKey != null) {
      Logger.logWarning("certificate and public key both passed in - going to use the certificate");
    }

    // ES256 maps to SHA256withECDSA, RS512 to SHA512withRSA and RS256 to SHA256withRSA; any other
    // value, including "none", is logged and returns false.
    String algorithm = this.getAlgorithm();

    if (algorithm.equals("ES256")) {
      return verifySignature(cert, publicKey, "SHA256withECDSA", headerString, payloadString, signature);
    }
    else if (algorithm.equals("RS512")) {
      return verifySignature(cert, publicKey, "SHA512withRSA", headerString, payloadString, signature);
    }
    else if (algorithm.equals("RS256")) {
      return verifySignature(cert, publicKey, "SHA256withRSA", headerString, payloadString, signature);
    }
    
    Logger.logWarning("Unexpected signatureAlgorithm " + algorithm);
    return false;
  }

  public String getAlgorithm() {
    return this.header.getString("alg");
  }

  public String getType() {
    return this.header.getString("typ");
  }

  public String getX5t() {
    return this.header.getString("x5t");
  }



  public boolean isValid() {
    String alg = getAlgorithm();
    String typ = getType();

    // Both fields are checked and logged separately before rejecting, so a header missing both
    // produces two log lines.
    if (StringUtils.isEmpty(alg) || StringUtils.isEmpty(typ)) {
      if (StringUtils.isEmpty(alg)) {
        Logger.log("JSON web token header 'Algorithm' is empty. Rejecting message.");
      }
      if (StringUtils.isEmpty(typ)) {
        Logger.log("JSON web token header 'Type' is empty. Rejecting message.");
      }
      return  false;
    }
    // Comparisons use equals and are case-sensitive, so "jwt" or "rs256" are rejected.
    if (alg.equals("none") || alg.equals("ES256") || alg.equals("RS512") || alg.equals("RS256")) {
      if (typ.equals("JWT")) {
        return true;
      }
      Logger.logWarning("Unexpected type: "+ typ);
      return false;
    }
    Logger.logWarning("Unexpected algorithm: "+ alg);
    return  false;
  }

  public void setHeader(JsonObject value) {
    this.header = value;
  }

  public void setAlgorithm(String value) {
    this.header.putString("alg", value);
  }

  public void setType(String value) {
    this.header.putString("typ", value);
  }

  public boolean verifyWithKey(PublicKey key, String headerS, String payloadS, byte[] sig)
  {
    // Passing a null certificate forces the public-key path in verifySignature.
    return verifyWithAlgorithm(null, key, headerS, payloadS, sig);
  }

  public boolean verifyWithCertificate(X509Certificate x509, String headerS, String payloadS, byte[] sig)
  {
    return verifyWithAlgorithm(x509, null, headerS, payloadS, sig);
  }

  public JsonObject getHeader() {
    return this.header;
  }

}
