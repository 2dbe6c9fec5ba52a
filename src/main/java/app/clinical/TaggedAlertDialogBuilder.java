package app.clinical;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import px.mw.android.aihealth.patient.chnlive.production.R;

/**
 * Dialog builder that tags the dialog's view with the owning fragment id, if one was given.
 */
public final class TaggedAlertDialogBuilder extends AlertDialog.Builder {
	private int fragmentId = -1;

	public TaggedAlertDialogBuilder(Context context, int fragmentId) {
		super(context);
		this.fragmentId = fragmentId;
	}

	@Override
	public AlertDialog.Builder setView(View view) {
		// -1 means no fragment id was given, and then the view is left untagged.
		if (fragmentId != -1) {
			// The tag is set before super.setView, so the view the dialog shows already carries
			// it.
			view.setTag(R.integer.px_fragment_id, new Integer(fragmentId));
		}

		return super.setView(view);
	}

}
