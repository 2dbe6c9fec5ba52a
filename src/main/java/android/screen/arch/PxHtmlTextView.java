/*
 * A selectable text view whose links respond to taps. Both setHtml overloads pass text to the
 * inherited trimmed-HTML setter, and the HtmlText overload passes only the object's summary.
 */
package android.screen.arch;

import android.content.Context;
import android.text.method.LinkMovementMethod;

import app.clinical.AdapterWidget;
import app.clinical.HtmlText;

public class PxHtmlTextView extends PxStyledTextView implements AdapterWidget
{
	public PxHtmlTextView(final Context context)
	{
		super(context);
		this.setTextIsSelectable(true);
		setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	@Deprecated
	/** This will accept HTML; use setHtml(HtmlText) instead. */
	public void setHtml(String html)
	{
		setTextFromHtmlTrimmed(html);
	}
	
	@Override
	public void setHtml(HtmlText html)
	{
		setTextFromHtmlTrimmed(html.getSummary());
	}
}
