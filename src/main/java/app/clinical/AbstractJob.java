package app.clinical;

/**
 * A job that loads something for a target on screen.
 */
public abstract class AbstractJob extends BaseJob {

    /** The group the job belongs to, or null. */
    public String getGroup() {
        return null;
    }

    /** Whether something on screen waits for the result. */
    public boolean hasTarget() {
        return false;
    }
}
