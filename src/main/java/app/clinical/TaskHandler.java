package app.clinical;

/**
 * Runs work and hands its result to an action, either with a progress message or silently.
 */
public interface TaskHandler {
	
	
	/** Runs some work, with a title and a message text. */
	public <T> void runWithProgress(Provider<T> work, Consumer<T> action, String worktitle, String messageText);
	/**	Runs some work with a title. */
	public <T> void runSilently(Provider<T> work, Consumer<T> action, String worktitle);
	
	public void show(String debugLabel);
	
	public boolean isBusy();
	
	public boolean hasActiveTask();
}
