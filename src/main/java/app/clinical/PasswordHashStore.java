package app.clinical;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The hash each password gives for its user: the user key the password unlocks, as text. Reading
 * the key file is slow, so each user and password is read once and kept until the user's entries
 * are cleared.
 */
public final class PasswordHashStore
{
    private static final HashMap<String, String> hashes = new HashMap<String, String>();

    private static String prefix(String userName)
    {
        return userName + ":";
    }

    /**
     * Null when the password unlocks no key for the user.
     */
    public static synchronized String computeHash(String userName, char[] password)
    {
        String cacheKey = prefix(userName) + PasswordHashes.sha1Hex(new String(password));
        String hash = hashes.get(cacheKey);
        if (hash == null)
        {
            byte[] key = DatabaseService.getInstance().readUserKey(userName, new String(password));
            if (key != null)
            {
                hash = new String(key);
                hashes.put(cacheKey, hash);
            }
        }
        return hash;
    }

    public static synchronized void clear(String userName)
    {
        Iterator<String> keys = hashes.keySet().iterator();
        while (keys.hasNext())
        {
            if (keys.next().startsWith(prefix(userName)))
            {
                keys.remove();
            }
        }
    }
}
