package app.clinical;

/**
 * 
 * A view for allowing users to choose a date
 *
 */

public interface DatePicker2 extends ViewItem, DataConnectComponent, ErrorField, Lockable {

	/**
	 * Selects whether the picker takes a date, a date and time, or only a time.
	 */
	public enum PickerMode {
		DATE,DATE_TIME,TIME}

	/**
	 * Sets whether the user should be allowed to choose a date in the future
	 * @param value
	 */
	public void setAllowFuture(boolean value);

	/**
	 * Sets whether the user should be allowed to choose a date in the past	
	 * @param value
	 */
	public void setAllowPast(boolean value);

	/**
	 * Sets the hint text to be displayed in the edit text
	 * @param value
	 */
	public void setHintText(String value);

	/**
	 * Whether this is mandatory or not
	 * @param value
	 */
	public void setMandatory(boolean value);

	/**
	 * Sets whether the year is picked first.
	 */
	public void setSelectYearFirst(boolean value);

}
