package app.clinical;

/** An interface implemented by a control which allows errors to be displayed. */
public abstract interface ErrorField {
	/** Set the text for the error. Indicate no error by an empty string. */
	public void setErrorText(String text);

	/** Return the current error of the control */
	public CharSequence getError();
}
