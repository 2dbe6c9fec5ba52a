package app.clinical;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager source backed by a BKS KeyStore loaded from a stream, combined with the platform default.
 *
 */
public class KeyStoreTrustManager extends TlsSupport {

    private KeyStore keyStore = null;


    /**
     * Any failure while creating or loading the KeyStore is logged and swallowed. keyStore then
     * stays null if getInstance failed, or holds an unloaded store if load failed.
     */
    public KeyStoreTrustManager(InputStream in, String password)  {
        try {
            keyStore = KeyStore.getInstance("bks");
            keyStore.load(in, password.toCharArray());
        } catch (Throwable t) {
            Logger.logError(t);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }


    /** Get the platform's default TrustManager
     *
     * @return                                          X509TrustManager instance
     * @throws NoSuchAlgorithmException                 No Such Algorithm
     * @throws KeyStoreException                        Key Store exceptions
     */
    private X509TrustManager defaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust anchors.
        trustManagerFactory.init((KeyStore)null);

        // Only the first trust manager is used, and it is cast to X509TrustManager.
        return (X509TrustManager)trustManagerFactory.getTrustManagers()[0];
    }



    /** Get the TrustManager backed by this instance's KeyStore
     *
     * @return                                          X509TrustManager instance
     * @throws NoSuchAlgorithmException                 No Such Algorithm
     * @throws KeyStoreException                        Key Store exceptions
     */
    private X509TrustManager keyStoreTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
        // If the constructor failed before a KeyStore was created, keyStore is null here, and the
        // factory treats that as a request for the default anchors.
        trustManagerFactory.init(keyStore);

        return (X509TrustManager)trustManagerFactory.getTrustManagers()[0];
    }


    /** Combine this instance's TrustManager with the default TrustManager.
     *
     * @return                                          X509TrustManager instance consisting of 2 instances of other X509TrustManager objects
     * @throws KeyStoreException                        Key Store exceptions
     * @throws CertificateException                     Certificate exceptions
     * @throws NoSuchProviderException                  No such provider exception
     * @throws NoSuchAlgorithmException                 No Such Algorithm
     * @throws IOException                              IOException
     */
    @Override
    public X509TrustManager getTrustManager() throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {
        // Both managers are built afresh on every call. The KeyStore-backed one is passed first
        // and the platform default second.
        return new FallbackTrustManager(keyStoreTrustManager(), defaultTrustManager());
    }



}
