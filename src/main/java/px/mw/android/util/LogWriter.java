package px.mw.android.util;

import app.clinical.BackgroundTaskFragment;
import app.clinical.StringPairListener;

public final class LogWriter implements StringPairListener
{
	@Override
	public void onValues(String location, String location2)
	{
		BackgroundTaskFragment.resyncPatient(location, location2);
	}
}
