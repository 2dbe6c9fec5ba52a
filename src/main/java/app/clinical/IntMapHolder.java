/*
 * Mutable holder for an integer-to-integer map. It starts null, and the getter returns the stored
 * map object itself.
 */
package app.clinical;

import java.util.HashMap;

public final class IntMapHolder {
  private HashMap<Integer, Integer> map = null;

  public HashMap<Integer, Integer> getMap() {
    return map;
  }

  public void setMap(HashMap<Integer, Integer> map) {
    this.map = map;
  }
}
