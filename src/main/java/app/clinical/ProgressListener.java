/*
 * Callback that receives progress per screen and reports whether the work was cancelled.
 */
package app.clinical;

public interface ProgressListener {
	boolean isCancelled();

	void onResult(String screenName, int progress, String message);
}
