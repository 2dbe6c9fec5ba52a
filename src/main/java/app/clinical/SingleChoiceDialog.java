/*
 * Dialog fragment that asks one question and lists the options as tappable rows; a tap reports the
 * option's index to the listener under the dialog's tag and closes the dialog. The title, options
 * and listener are put in the state bundle and restored from it, so the dialog can be rebuilt
 * after it is recreated. newInstance sets all three.
 */
package app.clinical;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import px.and.utils.HtmlUtils;
import px.mw.android.aihealth.patient.chnlive.production.R;
import android.screen.arch.ViewUtils;
import px.mw.android.util.AppContextHelper;

/**
 * Allows the user to choose a single option from a list
 */
public final class SingleChoiceDialog extends BaseDialogFragment
{
public static SingleChoiceDialog newInstance(String title, String[] list, DialogDismissListener listener)
	{
	SingleChoiceDialog dialog = new SingleChoiceDialog();
	dialog.title = title;
	dialog.options = list;
	dialog.listener = listener;
	return (dialog);
	}

@Override
public String getDialogText()
	{
	return (title);
	}

@Override
public void saveExtraState(Bundle bundle)
	{
	AppContextHelper.putObjectInBundle(KEY_TITLE, title, bundle);
	AppContextHelper.putObjectInBundle(KEY_LIST, options, bundle);
	AppContextHelper.putObjectInBundle(KEY_LISTENER, listener, bundle);
	}

@Override
protected void restoreState(Bundle bundle)
	{
	title = (String) AppContextHelper.getBundleValue(KEY_TITLE, bundle);
	options = (String[]) AppContextHelper.getBundleValue(KEY_LIST, bundle);
	listener = (DialogDismissListener) AppContextHelper.getBundleValue(KEY_LISTENER, bundle);
	}

@Override
protected Dialog createDialog()
	{
	final Activity activity = getActivity();
	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

	// The title may hold HTML; it becomes the question text, while the dialog header is a fixed
	// string.
	Spanned spanned = HtmlUtils.toSpanned(title, false);

	dialogBuilder.setTitle("Question");
	// Inflate and set the layout for the dialog

	LayoutInflater inflater = activity.getLayoutInflater();
	View view = inflater.inflate(R.layout.pxselectiondialog, null);

	dialogBuilder.setView(view);
	TextView questionView = view.findViewById(R.id.pxselectiondialog_question);
	questionView.setText(spanned);

	// Back presses and outside taps don't cancel the dialog; the option rows dismiss it.
	dialogBuilder.setCancelable(false);

	// Needed to dismiss the dialog from list item click
	final AlertDialog dialog = dialogBuilder.create();

	LinearLayout layout = view.findViewById(R.id.pxselectiondialog_options);
	// One row per option in array order; each row keeps its own index, so tapping the third row
	// reports 2.
	for (int i = 0; i < options.length; i++)
		{
		// Each row is the platform's single-line list item, coloured with the app's primary
		// colour.
		final TextView item = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
		item.setTextColor(getResources().getColor(R.color.app_primary));
		item.setPaddingRelative(ViewUtils.dpToPx(24), 0, ViewUtils.dpToPx(24), 0);
		item.setText(options[i]);
		final int index = i;
		item.setOnClickListener(new View.OnClickListener()
		{
		@Override
		public void onClick(View v)
			{
			// The listener is told first, and then the dialog is dismissed.
			listener.dialogDismissed(getDialogTag(), index);
			dialog.dismiss();
			}
		});
		layout.addView(item);
		}

	return dialog;
	}

private String title = null;
private String[] options = null;
private DialogDismissListener listener = null;

/**
 * Bundle keys; restoreState must read the same keys that saveExtraState wrote.
 */
private static final String KEY_TITLE = "px.mw.android.dialog_pxselectiondialog_title";
private static final String KEY_LIST = "px.mw.android.dialog_pxselectiondialog_list";
private static final String KEY_LISTENER = "px.mw.android.dialog_pxselectiondialog_listener";
}
