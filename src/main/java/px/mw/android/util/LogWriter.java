/*
 * Passes each patient id and updated item XML pair straight to
 * BackgroundTaskFragment.resyncPatient.
 */
package px.mw.android.util;

import app.clinical.BackgroundTaskFragment;
import app.clinical.StringPairListener;

public final class LogWriter implements StringPairListener
{
	@Override
	public void onValues(String patientId, String updatedItemXml)
	{
		BackgroundTaskFragment.resyncPatient(patientId, updatedItemXml);
	}
}
