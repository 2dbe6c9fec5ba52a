/*
 * An SSL socket factory that wraps a platform factory built from an SSLContext for the subclass's
 * protocol, and applies the same settings to every socket it creates. Each createSocket overload
 * delegates to the wrapped factory and then calls configureSocket. That step limits cipher suites
 * to the subclass's preferred names that the wrapped factory supports, and sets protocols from
 * TlsSupport. When the constructor flag is set, the default trust manager is wrapped in a
 * ThumbprintTrustManager.
 */
package app.clinical;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public abstract class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Stays null if context creation throws, because the constructor logs the error instead of
     * rethrowing it.
     */
    private SSLSocketFactory factory = null;

    /**
     * createContext calls the abstract getProtocol during construction, before subclass fields are
     * initialised, so an override cannot rely on its own instance fields.
     */
    public TlsSocketFactory(boolean z) {
        try {
            this.factory = createContext(z).getSocketFactory();
        } catch (Throwable th) {
            Logger.logError(th);
        }
    }

    public void configureSocket(SSLSocket sSLSocket) throws SocketException {
        // Cipher suites come from getDefaultCipherSuites, so only suites that are both preferred
        // and supported are enabled.
        sSLSocket.setEnabledCipherSuites(getDefaultCipherSuites());
        sSLSocket.setTcpNoDelay(false);
        sSLSocket.setEnabledProtocols(TlsSupport.getProtocols(false));
    }

    @Override
    public Socket createSocket(Socket socket, String str, int i, boolean z) throws IOException {
        Socket socket2 = this.factory.createSocket(socket, str, i, z);
        // The cast relies on the wrapped factory returning SSLSocket instances; the other
        // overloads make the same cast.
        configureSocket((SSLSocket) socket2);
        return socket2;
    }

    public abstract String[] getCipherSuiteNames();

    @Override
    public String[] getDefaultCipherSuites() {
        // Keep only the preferred suites that the underlying factory supports
        SmartList ofAll = SmartList.ofAll(getCipherSuiteNames());
        // The result keeps the order of getCipherSuiteNames. For example, preferred [A, B, C] with
        // supported [C, A] gives [A, C].
        ArrayList arrayList = SmartList.ofAll(this.factory.getSupportedCipherSuites());
        SmartList smartList = new SmartList();
        for (int i = 0; i < ofAll.size(); i++) {
            String str = (String) ofAll.get(i);
            if (arrayList.contains(str)) {
                smartList.add(str);
            }
        }
        return smartList.toStringArray();
    }

    public abstract String getProtocol();

    @Override
    public String[] getSupportedCipherSuites() {
        // The supported and default lists are the same filtered preferred list.
        return getDefaultCipherSuites();
    }

    @Override
    public Socket createSocket(String str, int i) throws IOException, UnknownHostException {
        Socket socket = this.factory.createSocket(str, i);
        configureSocket((SSLSocket) socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        Socket socket = this.factory.createSocket(inetAddress, i);
        configureSocket((SSLSocket) socket);
        return socket;
    }

    @Override
    public Socket createSocket(String str, int i, InetAddress inetAddress, int i2) throws IOException, UnknownHostException {
        Socket socket = this.factory.createSocket(str, i, inetAddress, i2);
        configureSocket((SSLSocket) socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress2, int i2) throws IOException {
        Socket socket = this.factory.createSocket(inetAddress, i, inetAddress2, i2);
        configureSocket((SSLSocket) socket);
        return socket;
    }

    private SSLContext createContext(boolean z) throws Throwable {
        X509TrustManager x509TrustManager = TlsSupport.getInstance().getTrustManager();
        if (z) {
            x509TrustManager = new ThumbprintTrustManager(x509TrustManager);
        }
        Logger.log("Init RTM=" + z);
        // getProtocol names the SSLContext algorithm. An unknown name throws here, and the
        // constructor catches it.
        SSLContext sSLContext = SSLContext.getInstance(getProtocol());
        sSLContext.init(null, new TrustManager[]{x509TrustManager}, new SecureRandom());
        return sSLContext;
    }
}
