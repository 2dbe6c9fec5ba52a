package app.clinical;

/**
 * Checked exception carrying a message or a cause.
 */
public class ServiceException
    extends Exception
{
    public ServiceException(String message)
    {
        super(message);
    }

    /**
     * Chain backwards until reaching the root cause
     * @param th throwable to start from
     *
     * @return the innermost cause
     */
    public static Throwable getRootCause(Throwable th)
    {
        // Returns th itself when it has no cause. A null argument throws a NullPointerException.
        while (th.getCause() != null)
        {
            th = th.getCause();
        }
        return th;
    }

    public ServiceException(Throwable cause)
    {
        super(cause);
    }
}
