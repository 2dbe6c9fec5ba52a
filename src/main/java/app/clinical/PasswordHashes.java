/*
 * Password hashing helpers built on the file store's keyed hash and on SHA-1. hashWithKey first
 * hashes the password keyed by the environment id, then hashes that result again keyed by the
 * hashed username; verifyPassword computes this and passes it, with the stored hash, to
 * DatabaseQueries.wipeData and returns its result.
 */
package app.clinical;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing helpers used for passwords.
 */
public class PasswordHashes {

	public static boolean verifyPassword(String username, String password, String passwordHash)
	{
		String h = hashWithKey(username, password);
		return DatabaseQueries.wipeData(username, passwordHash, h, DatabaseQueries.localDatabaseDeletedEvent + FileStore2.getInstance().hashPassword(username));
	}
	
	public static String sha1Hex(String string)
	{
		MessageDigest sha1 = newSha1Digest();
	    // getBytes uses the platform's default charset.
	    byte[] buf = string.getBytes();
	    return digestToHex(buf, sha1);
	}

	public static String digestToHex(byte[] buf, MessageDigest sha1)
	{
	    byte[] hash=sha1.digest(buf);
	    return StringUtils.toHex(hash);
	}
	
	public static String hashWithDeviceKey(String password)
	{
		return FileUtils2.getFileStore().hash(password, "" + AppState.getEnvironmentId());		
	}
	
	public static String hashWithKey(String username, String password)
	{
		String keyFilename = FileStore2.getInstance().hashPassword(username);
			
		return FileUtils2.getFileStore().hash(hashWithDeviceKey(password), keyFilename);
	}

	public static MessageDigest newSha1Digest() {
		try {
			return MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			AppLogger.logThrowable(e);
			// Rethrown unchecked so callers need not handle the checked exception.
			throw new RuntimeException(e);
		}
	}

}
