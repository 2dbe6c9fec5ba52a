/*
 * Declares checks for name validity, item acceptance and emptiness of a source.
 */
package app.clinical;

public interface ItemSource
{

    public boolean isValidName(String name);

    public boolean accepts(Named item);

    public boolean isEmpty();
}
