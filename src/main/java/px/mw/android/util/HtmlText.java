/*
 * Holds an HTML string and, on each toStringBuilder call, parses it with Html.fromHtml and returns
 * the resulting plain characters.
 */
package px.mw.android.util;

import android.text.Html;
import android.text.Spanned;

import app.clinical.StringBuildable;

public final class HtmlText implements StringBuildable
{
	private String text = null;

	public HtmlText(String text)
	{
		this.text = text;
	}

	@Override
	public StringBuilder toStringBuilder()
	{
		Spanned result = Html.fromHtml(text);
		return new StringBuilder(result);
	}
}
