/*
 * Lets a type give its title through a single getter.
 */
package app.clinical;

public interface HasTitle {

	public String getTitle();
}
