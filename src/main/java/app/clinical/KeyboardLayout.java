package app.clinical;

/**
 * An indication of the kind of on-screen keyboard that should be shown for
 * text-based inputs.
 */
public enum KeyboardLayout {
	/**
	 * Declared order sets ordinal() and the order of values().
	 */
	QWERTY, NUMBERS_WITH_PUNCTUATION, EMAIL_ADDRESS, PHONE_NUMBER, URL, NUMBERS
}
