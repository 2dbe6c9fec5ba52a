/*
 * An X509TrustManager that wraps another one and passes client checks and accepted issuers
 * straight through. For server checks it first runs the wrapped manager's validation. It then also
 * requires at least one certificate in the presented chain to have a SHA-1 thumbprint that
 * TlsSupport lists for the common name in that certificate's own subject.
 */
package app.clinical;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class ThumbprintTrustManager implements X509TrustManager {

  private X509TrustManager trustManager = null;

  public ThumbprintTrustManager(X509TrustManager x509TrustManager) {
    trustManager = x509TrustManager;
  }

  /**
   * Hashes the DER encoding with SHA-1 and hex-encodes the 20-byte digest; any failure is rethrown
   * as a CertificateException, so it fails the trust check.
   */
  public static String getThumbprint(X509Certificate cert) throws CertificateException {
    String hex;
    try {
      byte[] der = cert.getEncoded();
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update(der);
      byte[] digest = md.digest();
      hex = StringUtils.toHex(digest);
    } catch (Throwable e) {
      throw new CertificateException(e);
    }
    return hex;
  }

  /**
   * Splits the RFC 1779 subject on commas and returns the first trimmed part that starts with CN=,
   * minus those three characters: "CN=api, O=Org" gives "api". A subject with no CN gives an empty
   * string.
   */
  public String getCommonName(X509Certificate cert) {
    String result = "";
    String name = cert.getSubjectX500Principal().getName(X500Principal.RFC1779);
    ArrayList parts = StringUtils.tokenize(name, ",");
    int k = parts.size();
    for (int i = 0; i < k; i++) {
      String part = (String) parts.get(i);
      part = part.trim();
      if (part.startsWith("CN=")) {
        part = part.substring(3);
        result = part;
        break;
      }
    }
    return result;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] xcs, String string) throws CertificateException {
    trustManager.checkClientTrusted(xcs, string);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] certificates, String string) throws CertificateException {
    // If the wrapped check throws, the thumbprint loop is never reached.
    trustManager.checkServerTrusted(certificates, string);

    // Checks for thumprint
    boolean found = false;
    for (X509Certificate certificate : certificates) {
      String host = getCommonName(certificate);
      String thumbPrintFromCert = getThumbprint(certificate);
      java.util.HashSet<String> thumbsForHost = TlsSupport.getServerHashes(host);
      if (thumbsForHost.contains(thumbPrintFromCert)) {
        found = true;
        break;
      }
    }
    // Also throws when the chain is empty, because nothing could match.
    if (found == false) {
      throw new CertificateException("No valid certificate thumbprint found");
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return trustManager.getAcceptedIssuers();
  }
}
