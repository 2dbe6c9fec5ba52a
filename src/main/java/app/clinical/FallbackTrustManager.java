/*
 * Combines two X509 trust managers so that a chain rejected by the primary is checked again by the
 * fallback. Only the fallback's rejection reaches the caller.
 */
package app.clinical;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that allows a second trust manager to complete a certificate
 * trust chain when the first one rejects it.
 */
public class FallbackTrustManager implements X509TrustManager {
    
    private X509TrustManager primary;
    private X509TrustManager fallback;
    private boolean logFailures;
    
    public FallbackTrustManager(X509TrustManager primary, X509TrustManager fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }
    
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            primary.checkClientTrusted(chain, authType);
        }
        catch(CertificateException e) {
            // The primary's exception is dropped here; if the fallback also rejects the chain, the
            // fallback's exception propagates instead.
            fallback.checkClientTrusted(chain, authType);
        }
    }
    
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            primary.checkServerTrusted(chain, authType);
        }
        catch(CertificateException e) {
            try {
                fallback.checkServerTrusted(chain, authType);
            }
            catch(CertificateException e2) {
                // When logging is enabled, it records the primary's exception just before the
                // fallback's exception is rethrown.
                if(logFailures) {
                    Logger.logError(e);
                }
                throw e2;
            }
        }
    }
    
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Advertises issuers from both managers, the primary's first, since either manager may end
        // up accepting a chain.
        return CollectionUtils.concat(primary.getAcceptedIssuers(), fallback.getAcceptedIssuers());
    }

}
