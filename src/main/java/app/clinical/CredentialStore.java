/*
 * Stores and deletes passwords, each held as a char array under a string key.
 */
package app.clinical;

public interface CredentialStore {
    void setPassword(final String key, final char[] value);
    void deleteKey(final String key);
}
