/*
 * Callback that accepts or rejects an item, given its key and some criteria.
 */
package app.clinical;

public interface ItemFilter2 {

	boolean accept(String key, AbstractEventLink item, Object criteria);
}
