package app.clinical;

/**
 * A single count. What is counted is left to the implementer.
 */
public interface Countable {

	/**	Returns the count. */
	public int getCount ();

}
