/*
 * Exposes an item's source, title and unique id.
 */
package app.clinical;

public interface UniqueIdentified {

   EntityListSource getSource();

   String getTitle();

   String getUniqueId();
}
