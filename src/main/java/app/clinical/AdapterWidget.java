/*
 * Widget contract that adds HTML content, given as a plain string or as HtmlText, and control over
 * whether its text can be selected.
 */
package app.clinical;

public interface AdapterWidget extends ViewItem, ItemActionListener {

	@Deprecated
	public void setHtml (String html);

	public void setHtml (HtmlText html);

	public void setTextIsSelectable (boolean b);
}
