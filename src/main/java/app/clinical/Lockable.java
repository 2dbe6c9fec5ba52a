package app.clinical;

/**
 * A control that checks its own value before a screen is saved.
 */
public interface Lockable
{
    /** Whether the value may be saved; an invalid control shows its error. */
    boolean isLocked();
}
