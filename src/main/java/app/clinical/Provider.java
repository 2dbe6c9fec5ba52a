/*
 * Supplies a value of type T each time get is called.
 */
package app.clinical;

public interface Provider<T>
{
	T get();
}
