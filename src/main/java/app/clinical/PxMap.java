package app.clinical;

import java.util.HashMap;

/**
 * A HashMap with a lookup that gives null for a missing key.
 */
public class PxMap<K, V> extends HashMap<K, V> {

    public V lookup(K key) {
        return get(key);
    }
}
