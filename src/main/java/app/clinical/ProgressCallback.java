/*
 * Receives progress for a task: a message, a current value against a maximum, and calls to show,
 * cancel or dismiss the display.
 */
package app.clinical;

/**
 * Receives progress updates.
 */
public interface ProgressCallback
{
    void showMessage(String message);

    void setProgress(long progress);

    void cancel();

    void show();

    void setMax(long max);

    void dismiss();
}
