package app.clinical;

/**
 * Holds pending text, timestamp and dirty flag for a specialty.
 */
class PendingSpecialty {

	/**
	 * 0 means no timestamp, so a timestamp of 0 does not count as a change in hasChanges.
	 */
	private long timestamp = 0;
	private boolean dirty = false;
	private String text = "";
	private PrunitChoice specialty = null;

	PendingSpecialty(PrunitChoice choice) {
		this.specialty = choice;
	}

	/**
	 * Resets the timestamp, dirty flag and text of this instance.
	 */
	public void reset() {
		// The specialty is kept; only pending values are cleared.
		timestamp = 0;
		dirty = false;
		text = "";
	}

	/**
	 * Flag indicating whether the pending value has a filled in value.
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Returns the name of the specialty.
	 */
	public String getSpecialtyName() {
		// Throws NullPointerException if the instance was built with a null choice.
		return specialty.getName();
	}

	/**
	 * Returns the raw, unformatted text saved to this object.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Returns the specialty for this object.
	 */
	public PrunitChoice getSpecialty() {
		return specialty;
	}

	/**
	 * Returns the modification timestamp, or 0 if no timestamp has been specified.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Flag whether this instance has a timestamp, is dirty or has text.
	 */
	public boolean hasChanges() {
		// A null text counts as empty here.
		return timestamp != 0 || dirty || !StringUtils.isNullOrEmpty(text);
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Sets the modification text. This is saved as-is.
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Sets the modification timestamp. This timestamp is unvalidated.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
