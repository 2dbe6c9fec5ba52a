package app.clinical;

/**
 * Thrown when a value read from a message or entered by the user is not valid.
 */
public class ValidationException extends Exception
{
    public ValidationException(String message)
    {
        super(message);
    }
}
