package app.clinical;

import java.util.Comparator;

/**
 * extension to MultiValueMap for frequency counts, with long values
 */
public class FrequencyMap<K> extends MultiValueMap<K, Long> {

  public SmartList<K> keysSortedByCount() {
    SmartList<K> out = keyList();
    out.sortBy(new Comparator<K>() {
      public int compare(K left, K right) {
        Long l0 = get(left);
        Long r0 = get(right);
        // Comparing right to left sorts counts in descending order, highest first.
        return r0.compareTo(l0); // into reverse
      }
    });
    return out;
  }

  public long increment(K key) {
    return incrementBy(key, 1L);
  }

  /** @return the previous count, 0 if the key was not present */
  public long incrementBy(K key, long delta) {
    // The previous count is returned, not the new one. With a stored 5 and a delta of 3, 8 is
    // stored and 5 is returned. A first call stores the delta and returns 0.
    Long current = get(key);
    long result = 0;
    if (current == null) {
      put(key, new Long(delta));
    } else {
      // increment with unboxing
      result = current;  // will auto-unbox to long
      Long updated = new Long(result + delta);
      put(key, updated);
    }
    return result;
  }
}
