package app.clinical;

/**
 * A report filter could not read the record it was given.
 */
public class RecordException extends ServiceException
{
    public RecordException(String message)
    {
        super(message);
    }
}
