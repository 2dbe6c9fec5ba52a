/*
 * Exposes whether an item is active and whether it is locked.
 */
package app.clinical;

public interface Toggleable {

   boolean isActive();

   boolean isLocked();

}
