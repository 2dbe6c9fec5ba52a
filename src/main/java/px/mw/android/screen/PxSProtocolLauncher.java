/*
 * Root activity that hosts a CommandQueue. It takes the queue from the launching intent, binds
 * itself as the queue's session, and asks the queue to check its state whenever it resumes, a
 * dialog closes or a started activity returns. While it is starting a child activity it reports
 * itself as invalid. validate hands the queue back to the caller in the result and finishes. The
 * queue is saved and restored across recreation.
 */
package px.mw.android.screen;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.util.AppContextHelper;

import app.clinical.CommandQueue;
import app.clinical.Validatable;

public class PxSProtocolLauncher extends BaseActivity implements Validatable {

	private CommandQueue protocolQueue = null;

	/**
	 * True from startActivityForResult until onActivityResult; isValid is false during that time.
	 */
	private boolean launching = false;
	
	public PxSProtocolLauncher() {
		setRootScreen(true);
	}

	@Override
	public boolean isValid() {
		return getIsAlive() && !launching;
	}
	
	@Override
	public void validate() {
		Intent intent = new Intent();
		AppContextHelper.putObjectInIntent("px.mw.android.PxSProtocolActivity.PROTOCOLQUEUE", protocolQueue, intent);
		// Returns the queue to the caller in whatever state it has reached.
		setResult(65009, intent);
		finish();
	}
	
	@Override
	public boolean dialogDismissed(String tag, int button) {
		// The queue is checked before the base class handles the dismissal.
		protocolQueue.checkState();
		return super.dialogDismissed(tag, button);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		// Cleared before checkState runs, so isValid is already true again if it is consulted
		// then.
		launching = false;
		super.onActivityResult(requestCode, resultCode, data);
		protocolQueue.checkState();
	}

	@Override
	protected void onCreateBuildSpecific() {
	}

	@Override
	public void onCreateImpl(Bundle savedInstanceState) {
		// On recreation the queue comes from onRestoreInstanceState instead.
		if (savedInstanceState == null) {
			protocolQueue = (CommandQueue) AppContextHelper.getIntentValue("px.mw.android.PxSProtocolActivity.PROTOCOLQUEUE", getIntent());
			protocolQueue.setSession(this);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		protocolQueue = (CommandQueue) AppContextHelper.getActivityValue(this, savedInstanceState, "px.mw.android.PxSProtocolActivity.PROTOCOLQUEUE");
		// Binds the restored queue to this new activity instance.
		protocolQueue.setSession(this);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Needs protocolQueue to be set by onCreateImpl or onRestoreInstanceState, both of which
		// run before onResume.
		protocolQueue.checkState();
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		AppContextHelper.putActivityValue(this, outState, "px.mw.android.PxSProtocolActivity.PROTOCOLQUEUE", protocolQueue);
	}
	
	@Override
	public void savePatient(boolean questionnaire) {
		//Do nothing
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		// The platform's shorter startActivityForResult forms call this overload too, so every
		// launch for a result sets the flag.
		launching = true;
		super.startActivityForResult(intent, requestCode, options);
	}

	@Override
	protected boolean shouldAddToolbar() {
		return false;
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.pxprotocolactivity;
	}
}
