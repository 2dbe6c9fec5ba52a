package app.clinical;

/**
 * An event handler for when a change is made in a filter component.
 */
public interface FilterChangeListener {
	/**
	 * Receives the component whose value changed; implementations tell components apart by
	 * identity.
	 */
	public void onFilterChanged(DataConnectComponent dci);

}
