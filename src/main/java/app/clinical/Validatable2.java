package app.clinical;

/**
 * Defines a class as being able to validate itself.
 */
public interface Validatable2 {
    /**
     * Validates this object.
     * @return true if this object is deemed valid
     */
    boolean isValid();
}
