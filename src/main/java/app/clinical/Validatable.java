package app.clinical;

/**
 * Interface that can be implements by classes that can be validated.
 */
public interface Validatable {
	/**
	 * Returns the result of validation.
	 */
	boolean isValid();
	/**
	 * Runs validation without returning a result.
	 */
	void validate();
}
