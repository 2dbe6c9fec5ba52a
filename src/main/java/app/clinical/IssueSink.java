/*
 * Contract for a view that collects and shows warnings or errors, with a two-level severity enum.
 */
package app.clinical;

/**
 * Displays issues, such as warnings or errors.
 */
public interface IssueSink {

	public enum IssueLevel {
		WARNING, ERROR
	}

	public void addItem(int titleFormat, SmartList<String> messagesToDisplay, String titleParam, int count);

	public void clear();

	/**
	 * Severity here is an int, while setSeverity takes the enum.
	 */
	public void reportIssues(int severity, SmartList<String> issuesToShow);

	public void setSeverity(IssueLevel severity);

}
