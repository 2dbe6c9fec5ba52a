/*
 * Declares a single method that returns a Point2 on request.
 */
package px.mw.android.util;

import app.clinical.Point2;

public interface LocationProvider
{
	Point2 getLocation();
}
