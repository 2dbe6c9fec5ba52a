/*
 * ViewItem whose text can be set either as a String value or as a CharSequence.
 */
package app.clinical;

public interface TextControl extends ViewItem
{
	public void setValueText(String text);
	
	public void setText(CharSequence text);
}
