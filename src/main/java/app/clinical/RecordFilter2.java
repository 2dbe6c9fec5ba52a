/*
 * Predicate that decides whether a given Job record passes a filter.
 */
package app.clinical;

public interface RecordFilter2 {

	public boolean matches(Job record);

}
