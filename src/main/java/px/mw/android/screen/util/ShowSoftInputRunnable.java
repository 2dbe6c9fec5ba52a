/*
 * When run, this hands a ShowSoftInputPostRunnable holding this context and view to
 * ThreadUtils.executeInBackground, which then calls ViewUtils.showSoftInput with them.
 */
package px.mw.android.screen.util;

import android.content.Context;
import android.view.View;

import app.clinical.ThreadUtils;

final class ShowSoftInputRunnable implements Runnable {
	final Context context;
	final View view;

	ShowSoftInputRunnable(Context context, View view) {
		this.context = context;
		this.view = view;
	}

	@Override
	public void run() {
		ThreadUtils.executeInBackground(new ShowSoftInputPostRunnable(this));
	}
}
