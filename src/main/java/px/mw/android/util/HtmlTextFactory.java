/*
 * Creates an HtmlText around each data string passed to createHandler.
 */
package px.mw.android.util;

import app.clinical.HandlerFactory;
import app.clinical.StringBuildable;

public final class HtmlTextFactory implements HandlerFactory
{

	@Override
	public StringBuildable createHandler(String data)
	{
		return new HtmlText(data);
	}

}
