/*
 * Marks the absence of a result: reading its value or recorded flag logs a warning before
 * delegating to Score, and it reports itself as unavailable, not skipped, with an empty skipped
 * label.
 */
package app.clinical;

/**
 * A Score that represents the absence of a result.
 */
public final class NoResult extends Score {

    @Override
    public float getValue() {
        Logger.logWarning("Calling getScore() on no result: [" + this + "]");
        return super.getValue();
    }

    @Override
    public boolean isRecorded() {
        Logger.logWarning("Calling isRecorded() on no result: [" + this + "]");
        return super.isRecorded();
    }

    @Override
    public String getSkippedLabel() {
        return "";
    }

    @Override
    public boolean isNotAvailable() {
        return true;
    }

    @Override
    public boolean isSkipped() {
        return false;
    }
}
