package app.clinical;

import java.util.HashMap;

/*
  Class for aggregating entities by whatever property comes out of the getKey method.
 */
public abstract class Grouper <T, E> {

  public abstract T getKey(E entity);

  /**
   * Each group keeps the input order of its items. Keys are compared by equals and hashCode, a
   * null key is allowed, and the map has no defined order.
   */
  public HashMap<T, SmartList<E>> groupBy(SmartList<? extends E> items) {
    HashMap<T, SmartList<E>> mapOfGroups = new HashMap<>();
    int len = items.size();
    for (int i = 0; i < len; i++) {
      E item = items.get(i);
      T key = getKey(item);
      SmartList<E> group = mapOfGroups.get(key);
      if (group == null) {
        group = new SmartList<>();
        mapOfGroups.put(key, group);
      }
      group.add(item);
    }
    return mapOfGroups;
  }
}
