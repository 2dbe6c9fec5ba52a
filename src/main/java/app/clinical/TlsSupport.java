package app.clinical;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.X509TrustManager;

/**
 * Abstract TLS support providing various client specific methods.
 */
public abstract class TlsSupport {

	/**
	 * Platform implementation registered through setInstance; stays null until that call is made.
	 */
	private static TlsSupport instance;
	/**
	 * Guards the lazy one-time build of serverCertHashes in getServerHashes.
	 */
	private static final AtomicBoolean serverHashesLoaded = new AtomicBoolean(false);
	private static final ConcurrentHashMap<String, HashSet<String>> serverCertHashes = new ConcurrentHashMap<String, HashSet<String>>();
	/**
	 * Once set, isUnlimitedKeyLength returns the cached aesUnlimited without probing again,
	 * including after a failed probe.
	 */
	private static final AtomicBoolean keyLengthChecked = new AtomicBoolean(false);
	private static boolean aesUnlimited = false;
	
	/**
	 * Adds a SHA-1 hash to the set of hashes held for the given host.
	 */
	private static void addHash(HashMap<String, HashSet<String>> map, String host, String sha1Hash){
		// The first hash for a host creates its set. Later calls for the same host, even
		// non-adjacent ones, add to that one set, and a repeated hash is stored once.
		HashSet<String> hashes = map.get(host);
		if(hashes == null){
			hashes = new HashSet<String>();
			map.put(host, hashes);
		}
		hashes.add(sha1Hash);
	}
	
	/**
	 * Fetches the server hashes for the given server host which is the hashes for the server certificate.
	 * 
	 * @param server
	 * @return the set of hashes for the given server or null if none.
	 */
	public static HashSet<String> getServerHashes(String server){
		if(!serverHashesLoaded.get()){
			// The table is built in a local map and copied in with one putAll before the flag is
			// set, so the flag only turns true once every host is present.
			HashMap<String, HashSet<String>> temp = new HashMap<String, HashSet<String>>();
			addHash(temp, "Sample Build Machine", "C2E659DFFE3A5A00ED9DEA9B714A28562A9AA9CA");
			addHash(temp, "Sample Build Machine Two", "X");
			addHash(temp, "host01.example", "D87D7B5FCE0E6D126E7F40131EE87912F2486397");
			addHash(temp, "host02.example", "3F2B8BC804E69336ED91F60CC4785FD16552C5FB");
			addHash(temp, "host02.example", "F1F2AF5022BB1B76CF5B4927885552560F90EF16");
			addHash(temp, "host02.example", "0CE22648F2A0587D4E89CF5BEFE0533E786AD752");
			addHash(temp, "host02.example", "5BE4DA33111DC0599E2E0747CE26D813E258AC83");
			addHash(temp, "host02.example", "BD301CCFFE045DD6C0CC2ECB3025C5B644FFC7E2");
			addHash(temp, "host03.example", "FF8046C5147EFE6C396F4E8499830A0AF4C0E294");
			addHash(temp, "host03.example", "455262D05B2FE7FAD20BCCDE3CA6C2B15346D638");
			addHash(temp, "host03.example", "D2253E3B3DD9297C795B091B361081591992FE68");
			addHash(temp, "host03.example", "5B6A79C8200E9011C4A9B228DFDB6E35E22C572B");
			addHash(temp, "host04.example", "F922103CBAB1FC182B14B564CFF3C7E9C07BE4FF");
			addHash(temp, "host05.example", "674F2DE29BC0613C38979C21BA0FCE22BBA934D2");
			addHash(temp, "host06.example", "9648C8FF1C3E97393B510DC4D49AF889D7485B8E");
			addHash(temp, "host06.example", "7D9056EF1F035CE93E8B557F6A9B3C90D851E9E2");
			addHash(temp, "host07.example", "41E28922AC7C96E35646327E7E2D0E2E445E9FAA");
			addHash(temp, "host08.example", "D3D42F77B780AE9995E6D5CE8948503DE2DDD995");
			addHash(temp, "host09.example", "ADD9D6DD67FC70F24316F4F84D1E2FFBA5A96141");
			addHash(temp, "host10.example", "A5EF8F0C8A5EA7EE16BFBBC3A0D9915291F4C41C");
			addHash(temp, "host11.example", "C5C3F70B65859FED03D13825F5007AB3D5A0F853");
			addHash(temp, "host12.example", "B87921872B757795BD0BF002BDB2199081F81E49");
			addHash(temp, "host13.example", "ACB97CC164ACE7DC4B81D0F783A489E4CC712933");
			addHash(temp, "host14.example", "16E368BA68892C63239510039AD10CF63A62ABA2");
			addHash(temp, "host14.example", "5C01BC61C73CF8962AD20A8EC3ACB4FF4FD31656");
			addHash(temp, "host15.example", "2A1390ABF0DAFD14E28D73BA93AF89794E9E8CFA");
			addHash(temp, "host16.example", "E2CC1D24E1816BC1CD60DBFA7453C3A504ADA611");
			addHash(temp, "host17.example", "FBE2EEC1267076F657F061A12E352D299125B444");
			addHash(temp, "host10.example", "DEC78DF357463A862B03BD994F1FCA63D2BD43DC");
			addHash(temp, "host18.example", "03EA59B3AEE0FC9E9ABBCC0E76C571E1DD6BAB49");
			addHash(temp, "host19.example", "C510B24D67C3330B7B8005F0F55AD0DA97DC9D2E");
			addHash(temp, "host17.example", "EADE74A229AA1D81EB4A57A4CE8D1FA5AE405EDA");
			addHash(temp, "host16.example", "853BC522FC37CB78FA63E6334FD47820C3474713");
			addHash(temp, "host15.example", "798CA4805BB7B44456D883CEE0576580575ACF87");
			addHash(temp, "host03.example", "4D3675BC69A091D953D76602701A1FAD76AFF550");
			addHash(temp, "host12.example", "50BFC74809BE4EB1CDDA06D9A1DADE562086C269");
			addHash(temp, "host02.example", "97E224789F0A86A981DECA32E5BD460D57274463");
			addHash(temp, "host11.example", "C8E4F69F78CCE612CEBAC04F7D965A60AB0DD87F");
			addHash(temp, "host06.example", "242179B77E27AB69461FB391AF9676985AA0D8D4");
			addHash(temp, "host11.example", "1A023B1D150AEB14BC29AEF341D5D3738D3EF57C");
			addHash(temp, "host12.example", "B135A97D5430797F0438F06A09B61C2E44E9E814");
			addHash(temp, "host03.example", "B61473CF3AE6CF92896DA28985391F34688E68D0");			
			serverCertHashes.putAll(temp);
			serverHashesLoaded.set(true);
		}
		// Lookup is an exact, case-sensitive match on the host string. An unknown host gives null,
		// not an empty set.
		return serverCertHashes.get(server);
	}

	public abstract X509TrustManager getTrustManager() throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException;

	/**
	 * Returns a <code>String</code> array of cipher suite names that are supported for TLS.
	 * 
	 * @param allowSha1CipherSuites if false then only SHA2 or later cipher suites will be returned (sha384 etc)
	 * @param allowNonPerfectForwardSecrecyCipherSuites if false then cipher suites without perfect forward secrecy are not included
	 * @param removeECDHESuites if true then all cipher suites involving elliptic curve will be removed from the returned string array.
	 * @return the correctly formatted cipher suite string array
	 */
	public static final String[] getCipherSuites(boolean allowSha1CipherSuites, boolean allowNonPerfectForwardSecrecyCipherSuites, boolean removeECDHESuites){
		
		// Suites are added ECDHE first, then GCM before CBC, then SHA2 before SHA-1. With
		// removeECDHESuites true and allowNonPerfectForwardSecrecyCipherSuites false, nothing is
		// added.
		SmartList<String> cipherSuites = new SmartList<String>();
		
		/*
		 * Only ECDHE cipher suites are PFS.
		 */
		if(!removeECDHESuites){
			cipherSuites.add("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
			cipherSuites.add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
			cipherSuites.add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384");
			cipherSuites.add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
			if(allowSha1CipherSuites){
				cipherSuites.add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA");
				cipherSuites.add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
			}
		}

		if(allowNonPerfectForwardSecrecyCipherSuites){
			cipherSuites.add("TLS_RSA_WITH_AES_256_CBC_SHA256");
			cipherSuites.add("TLS_RSA_WITH_AES_128_CBC_SHA256");
			if(allowSha1CipherSuites){
				cipherSuites.add("TLS_RSA_WITH_AES_256_CBC_SHA");
				cipherSuites.add("TLS_RSA_WITH_AES_128_CBC_SHA");
			}
		}

		// The filters run after every suite has been added and may empty the list. For example,
		// with all three flags allowing suites on Java 8 and limited AES, 10 suites are added and
		// the 5 AES_256 ones are dropped, leaving 5.
		removeAes256Suites(cipherSuites);
		removeUnsupportedSuites(cipherSuites, allowSha1CipherSuites, allowNonPerfectForwardSecrecyCipherSuites);
		removeGcmSuites(cipherSuites);
		return cipherSuites.toStringArray();
	}
	
	/**
	 * Returns the platform specific TLS support instance registered with setInstance(TlsSupport).
	 * 
	 * @return the TlsSupport instance, or null if none has been registered.
	 */
	public static TlsSupport getInstance(){
		return instance;
	}
	
	/**
	 * Returns the TLS support protocols in order of preference that are supported by Java.
	 * 
	 * @param isV12Only if true then only TLSv1.2 is returned.
	 * @return the correctly formatted set of protocols.
	 */
	public static final String[] getProtocols(boolean isV12Only){
		// Returns TLSv1.2 alone, with no Java version check.
		if(isV12Only){
			return new String[] {"TLSv1.2"};
		}
		// Ordered newest first. Below Java 7, only TLSv1 is offered.
		if(PlatformUtil.isJavaVersionAtLeast(7)){
			return new String[] {"TLSv1.2","TLSv1.1","TLSv1"};
		}
		return new String[] {"TLSv1"};
	}
	
	/**
	 * Unlimited AES policy reports Integer.MAX_VALUE for getMaxAllowedKeyLength. Any failure
	 * leaves aesUnlimited false, so AES_256 suites get removed.
	 */
	private static boolean isUnlimitedKeyLength(){
		if(keyLengthChecked.get()){
			return aesUnlimited;
		}
		try {
			final Class<?> cipher = Class.forName("javax.crypto.Cipher");
			final Method getMaxAllowedKeyLength = cipher.getMethod("getMaxAllowedKeyLength", String.class);
			// getMaxAllowedKeyLength is static, so the target passed to invoke is ignored.
			aesUnlimited = ((Integer)getMaxAllowedKeyLength.invoke(cipher, "AES")) == Integer.MAX_VALUE;
		}catch(Throwable ex){
			// A wrapped NoSuchAlgorithmException means AES itself is unavailable. It is not
			// logged, and the result stays false.
			if(ex instanceof InvocationTargetException){
				final Throwable cause = ((InvocationTargetException) ex).getCause();
				if(cause == null || !(cause instanceof NoSuchAlgorithmException)){
					Logger.logError(ex);
				}
			}else{
				Logger.logError(ex);
			}
		}
		// Set even after a failure, so the probe runs at most once per successful pass.
		keyLengthChecked.set(true);
		return aesUnlimited;
	}
	
	/*
	 * Sets the appropriate instance of TlsSupport for the current target platform.
	 */
	public static void setInstance(TlsSupport tlsSupport){
		instance = tlsSupport;
	}
	
	/**
	 * Removes GCM cipher suites below java 8.
	 */
	private static void removeGcmSuites(List<String> cipherSuites){
		if(!PlatformUtil.isJavaVersionAtLeast(8)){
			// Iterates backwards so remove(i) never shifts an entry that has not been checked yet.
			for(int i = cipherSuites.size()-1; i >= 0; --i){
				String cs = cipherSuites.get(i);
				if(cs.contains("GCM")){
					cipherSuites.remove(i);
				}
			}
		}
	}
	
	/**
	 * Removes SHA2 and ECDHE cipher suites below java 7.
	 */
	private static void removeUnsupportedSuites(List<String> cipherSuites, boolean allowSha1CipherSuites, boolean allowNonPerfectForwardSecrecyCipherSuites){
		// Below Java 7, SHA2 and ECDHE suites are dropped. If either flag is false, every suite
		// that flag allowed is affected, and the list can end up empty.
		if(!PlatformUtil.isJavaVersionAtLeast(7)){
			if(!allowSha1CipherSuites){
				Logger.log("Removing SHA2 cipher suites as not supported below java 7, this will break as allowSha1CipherSuites is false.");
			}
			if(!allowNonPerfectForwardSecrecyCipherSuites){
				Logger.log("Removing ECDHE cipher suites as not supported below java 7, this will break as allowNonPerfectForwardSecrecyCipherSuites is false.");
			}
			for(int i = cipherSuites.size()-1; i>=0; --i){
				String cs = cipherSuites.get(i);
				// SHA-1 suites end in "_SHA", so none of these suffixes match them.
				if(cs.endsWith("SHA224") || cs.endsWith("SHA256") || cs.endsWith("SHA384") || cs.endsWith("SHA512") || cs.contains("ECDHE")){
					cipherSuites.remove(i);
				}
			}
		}
	}
	
	/**
	 * Removes AES256 suites if unlimited AES key lengths are not available.
	 */
	private static void removeAes256Suites(List<String> cipherSuites){
		if(!isUnlimitedKeyLength()){
			for(int i = cipherSuites.size()-1; i >= 0; --i){
				String cs = cipherSuites.get(i);
				if(cs.contains("AES_256")){
					cipherSuites.remove(i);
				}
			}
		}
	}
	
	/**
	 * Verifies that the certificates signature is for the given data and matches the given signature.
	 * 
	 * @return true if the data matches the signature and was signed by the given certificate.
	 */
	public boolean verifySignature(final X509Certificate certificate, final String sigAlgName, byte[] data, byte[] signature){
		// Any exception, such as an unknown algorithm name or a malformed signature, is logged and
		// returns false. A false result therefore does not tell a mismatch apart from an error.
		try{
			final PublicKey publicKey = certificate.getPublicKey();	  
			final Signature sig = Signature.getInstance(sigAlgName);
			sig.initVerify(publicKey);
			sig.update(data);
			return sig.verify(signature);
		}catch(Exception e){
			Logger.logError(e);
			return false;
		}
	}
	
}
