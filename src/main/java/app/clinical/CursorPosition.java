package app.clinical;

/**
 * Holds an id and a status.
 */
public final class CursorPosition
{

    /**
     * Both values are -1 until set. The setters accept any value without range checks.
     */
    private long id = -1;
    private int status = -1;

    /**
     * Gets the status.
     *
     * @return the status, or -1 if not set
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * Gets the id.
     *
     * @return the id, or -1 if not set
     */
    public long getId()
    {
        return id;
    }

    /**
     * Sets the status.
     */
    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setId(long id)
    {
        this.id = id;
    }
}
