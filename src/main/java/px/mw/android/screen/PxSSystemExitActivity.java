/*
 * Empty screen that finishes itself in onCreate; exitToRoot starts it through
 * startActivityNewTaskClearTop, and it closes at once.
 */
package px.mw.android.screen;

import android.app.Activity;
import android.os.Bundle;

public final class PxSSystemExitActivity extends android.app.Activity {
	
	public static void exitToRoot(BaseActivity activity) {
		activity.startActivityNewTaskClearTop(PxSSystemExitActivity.class);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
