/*
 * Contract for objects that can be reset and report whether they are active.
 */
package app.clinical;

public interface Resettable {
  
  void reset();
  
  boolean isActive();
  
}
