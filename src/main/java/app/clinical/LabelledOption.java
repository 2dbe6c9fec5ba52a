/*
 * Base for options that pair display text and an enabled flag with the accept action that
 * subclasses supply from Consumer. New options start enabled, with empty text.
 */
package app.clinical;

public abstract class LabelledOption<T> implements Consumer<T> {
	private boolean isEnabled = true;
	private String text = "";

	public LabelledOption() {
	}

	public String getText() {
		return this.text;
	}

	public boolean isEnabled() {
		return this.isEnabled;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setEnabled(boolean enabled) {
		this.isEnabled = enabled;
	}
}
