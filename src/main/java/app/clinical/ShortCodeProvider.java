package app.clinical;

/**
 * Interface enforcing the ability to retrieve a short code.
 */
public interface ShortCodeProvider 
{
	/**
	 * Each implementer decides what its short code means.
	 */
	short getCode();
}
