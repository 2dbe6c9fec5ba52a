/*
 * Socket factory that fixes the protocol name to "TLS" and takes its cipher suites from
 * TlsSupport.
 */
package app.clinical;

public class TlsSettings extends TlsSocketFactory {
	public TlsSettings(boolean forServer) {
		super(forServer);
	}

	@Override
	public String[] getCipherSuiteNames() {
		return TlsSupport.getCipherSuites(true, true, false);
	}

	@Override
	public String getProtocol() {
		return "TLS";
	}
}
