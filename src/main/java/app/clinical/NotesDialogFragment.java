package app.clinical;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import px.and.utils.views.PxTextView;
import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.util.AppContextHelper;

/**
 * An abstract dialog fragment with a notes text field, a title, an
 * optional message and Cancel and Confirm buttons, whose state can be
 * saved and restored.
 */
public abstract class NotesDialogFragment extends BaseDialogFragment 
implements TextView.OnEditorActionListener, Marker {

	/** The notes typed into the dialog. */
	private String notes = "";
	/** The message to show in the dialog. */
	private String message = "";
	/** The view that is this dialog. */
	private View dialogView = null;
	/** The listener that will be notified. */
	private ProgressListener listener = null;
	/** The title to display. */
	private String title = "";
	/** The height of the text field, preferablly. */
	private int lines = -1;
	/** The Confirm button. */
	private Button confirmButton = null;
	/** The Cancel button. */
	private Button cancelButton = null;

	/**
	 * A human-readable title for the given button
	 * from a confirmation dialog.
	 * 
	 * @param which
	 * @return
	 */
	private String getActionLabel(int which) {
		// Any value other than the two buttons is logged and labelled "Unknown".
		if (which == DialogInterface.BUTTON_POSITIVE) {
			return getString(R.string.pxnotesdialog_ok);
		}
		else if (which == DialogInterface.BUTTON_NEGATIVE) {
			return getString(R.string.pxnotesdialog_cancel);
		}
		AppLogger.logInfo("Unexpected action from confirmation dialog " + which);
		return "Unknown";
	}

	/**
	 * Shows another dialog whose notes string will be initialized with 
	 * <i>originalNotes</i> and whose result will be passed to 
	 * <i>listener</i>, without limiting the number of lines.
	 *  
	 * @param dialogTag
	 * @param message
	 * @param originalNotes
	 * @param listener
	 * @param titleResId
	 */
	public static void showWithoutLineLimit(String dialogTag, String message, String originalNotes, ProgressListener listener, int titleResId) {
		// A value of -1 means no line setting: createDialog then leaves the editor's lines and IME
		// options untouched.
		showWithLines(dialogTag, message, originalNotes, listener, titleResId, -1);
	}

	/**
	 * Displays a new dialog box.<br>
	 * <br>
	 * The dialogTag is used to differentiate between different notes 
	 * dialogs, and must be unique to avoid displaying the same dialog twice.
	 * 
	 * @param dialogTag
	 * @param message
	 * @param originalNotes
	 * @param listener
	 * @param titleResId
	 * @param lines
	 */
	public static void showWithLines(String dialogTag, String message, String originalNotes, ProgressListener listener, int titleResId, int lines) {
		StringEntryField dialog = new StringEntryField();
		dialog.setDialogTag(dialogTag);
		dialog.setListener(listener);
		dialog.setMessage(message);
		dialog.setNotes(originalNotes);
		dialog.setTitleId(titleResId);
		dialog.setLines(lines);
		showDialog(dialog);
	}

	/**
	 * Shows a simple string entry dialog without any message.
	 * 
	 * @param dialogTag
	 * @param listener
	 * @param titleResId
	 */
	public static void showSimple(String dialogTag, ProgressListener listener, int titleResId) {
		showWithoutLineLimit(dialogTag, "", "", listener, titleResId);
	}

	/**
	 * Displays an arbitrary dialog, unless it has no listener or a
	 * dialog with the same tag is already shown.
	 * 
	 * @param dialog
	 */
	public static void showDialog(final StringEntryField dialog) {
		// A dialog without a listener is reported and never shown, because onButtonClicked calls
		// the listener without a null check.
		if (dialog.getListener() == null) {
			AppLogger.reportMessage("Tried to create a notes dialog with " +
					"a null listener. Not showing dialog.");
			return;
		}
		String dialogTag = dialog.getDialogTag();
		FragmentManager fragmentManager = PxApplication.getCurrentActivity().getSupportFragmentManager();
		// If a fragment with this tag is already shown, the new dialog and its listener are
		// dropped.
		if (fragmentManager.findFragmentByTag(dialogTag) != null) {
			return;
		}
		dialog.show(fragmentManager, dialogTag);
	}

	/**
	 * Creates the dialog's view.
	 *  
	 * @return
	 */
	@Override
	protected Dialog createDialog() {
		Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(getLayoutResId(), /* no root */ null);
		// The view is kept because readNotesFromView and saveExtraState read the editor through
		// it.
		dialogView = view;
		EditText editor = (EditText) view.findViewById(R.id.pxnotesdialog_notes);
		bindEditText(editor);
		// Only the value 1 makes the field single-line and confirmable with the Done key. Other
		// values set the height only.
		if (lines != -1) {
			editor.setLines(lines);
			if (lines == 1) {
				editor.setSingleLine();
				editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
				editor.setOnEditorActionListener(this);
			}
		}
		// Set after bindEditText, so the stored notes replace any text the subclass puts in the
		// editor.
		editor.setText(notes);
		builder.setView(view);
		TextView titleView = (TextView) view.findViewById(R.id.pxstringentrydialog_title);
		titleView.setText(title);

		cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		confirmButton = (Button) view.findViewById(R.id.btn_confirm);
		// These buttons come from the layout, not from the AlertDialog builder, so dismissal
		// happens only through onButtonClicked.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClicked(DialogInterface.BUTTON_NEGATIVE);
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClicked(DialogInterface.BUTTON_POSITIVE);
			}
		});
		PxTextView message = (PxTextView) view.findViewById(R.id.pxstringentrydialog_message);
		message.setText(this.message);
		// The message view is hidden when the message is blank.
		ViewUtils.setVisibility(message, !StringUtils.isBlank(this.message));
		return builder.create();
	}

	/**
	 * Saves the dialog's state into <i>into</i>.
	 * 
	 * @param into
	 */
	@Override
	public void saveExtraState(Bundle into) {
		// The editor is read first so that text typed but not yet confirmed is saved. createDialog
		// must have run before this.
		readNotesFromView();
		into.putString("px.mw.android.dialog_notes_notes", notes);
		into.putString("px.mw.android.dialog_notes_message", message);
		AppContextHelper.putObjectInBundle("px.mw.android.dialog_notes_view", dialogView, into);
		AppContextHelper.putObjectInBundle("px.mw.android.dialog_notes_listener", listener, into);
		into.putString("px.mw.android.dialog_notes_title", title);
		into.putInt("px.mw.android.dialog_notes_lines", lines);
	}

	/**
	 * Runs whenever one of the buttons in the dialog is clicked. Updates
	 * the notes field and passes it to the listener.
	 */
	public void onButtonClicked(int which) {
		InteractionLogger.logMessage(getActionLabel(which));
		readNotesFromView();
		// Any button other than Confirm clears the notes, so a cancel passes an empty string.
		if (which != DialogInterface.BUTTON_POSITIVE) {
			setNotes("");
		}
		// The listener gets the tag, button and notes only when isCancelled returns true.
		// Otherwise it is reported, and the dialog is dismissed either way.
		if (listener.isCancelled()) {
			listener.onResult(getDialogTag(), which, getNotes());
		}
		else {
			AppLogger.reportMessage("Trying to set notes on a listener that is no " +
					"longer in a state to handle them. Listener class [" + listener + "]");
		}
		dismiss();
	}

	/**
	 * Returns the string of the focus text shown by this dialog.
	 * 
	 * @return
	 */
	@Override
	public String getDialogText() {
		// The message takes precedence over the title. When both are blank, an empty string is
		// returned.
		if (!StringUtils.isBlank(message)) {
			return message;
		}
		if (!StringUtils.isBlank(title)) {
			return title;
		}
		return "";
	}
	
	/**
	 * Returns the number of lines this dialog's text field should start 
	 * with.
	 * 
	 * @return
	 */
	public int getLines() {
		return lines;
	}
	
	/**
	 * Returns the listener for this dialog.
	 * 
	 * @return
	 */
	public ProgressListener getListener() {
		return listener;
	}
	
	/**
	 * Returns the prompt string for the notes field.
	 * 
	 * @return
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * Returns the notes from the notes field.
	 * 
	 * @return
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * Removes the window's background then allows the standard creation flow.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kill the background.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		final Dialog dialog = getDialog();
		// Both touching outside the dialog and pressing back cancel it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Confirms the dialog when the edit field's finished being typed into using
	 * the IME Done Key.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Done confirms as if Confirm were pressed. Other actions are logged and returned as
		// unhandled.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			onButtonClicked(DialogInterface.BUTTON_POSITIVE);
			return true;
		}
		Logger.logWarning("Unexpected onEditorAction event: TextView " + v + " ActionId " + actionId + " Event " + event);
		return false;
	}

	/**
	 * Restores all state to saved data supplied in <i>bundle</i>.
	 */
	@Override
	protected void restoreState(Bundle bundle) {
		// The view comes back from the bundle rather than being inflated again. These keys must
		// match the ones written by saveExtraState.
		dialogView = (View) AppContextHelper.getBundleValue("px.mw.android.dialog_notes_view", bundle);
		listener = (ProgressListener) AppContextHelper.getBundleValue("px.mw.android.dialog_notes_listener", bundle);
		message = bundle.getString("px.mw.android.dialog_notes_message");
		notes = bundle.getString("px.mw.android.dialog_notes_notes");
		EditText editor = (EditText) dialogView.findViewById(R.id.pxnotesdialog_notes);
		editor.setText(notes);
		title = bundle.getString("px.mw.android.dialog_notes_title");
		// Bundle.getInt returns 0 when the key is absent.
		lines = bundle.getInt("px.mw.android.dialog_notes_lines");
	}
	
	/**
	 * Sets the number of lines of the text field; 1 makes it a single
	 * line field that confirms on the IME Done key.
	 * 
	 * @param lines
	 */
	public void setLines(int lines) {
		// 1 gives a single-line field confirmed by Done, and -1 leaves the editor's line settings
		// alone.
		this.lines = lines;
	}
	
	/**
	 * Sets the dialog's listener.
	 * 
	 * @param listener
	 */
	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Sets the dialog's prompt.
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Sets the dialog's contents.
	 * 
	 * @param notes
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	/**
	 * Sets the title that appears at the top of the dialog.
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Finds the given String and sets it as the dialog's 
	 * title field.
	 * 
	 * @param resId
	 */
	public void setTitleId(int resId) {
		// The string is resolved now, so later resource changes do not affect this dialog's title.
		title = AppContextHelper.getStringById(resId);
	}
	
	/**
	 * Updates the notes field with whatever notes are typed in at the moment.
	 */
	private void readNotesFromView() {
		// dialogView must already be set by createDialog or restoreState.
		EditText editor = (EditText) dialogView.findViewById(R.id.pxnotesdialog_notes);
		notes = editor.getText().toString();
	}

	/**
	 * Returns the layout for the given dialog.<br>
	 * <br>
	 * This should contain the notes EditText, the title and message 
	 * TextViews, and the two buttons, btn_cancel and btn_confirm.
	 * 
	 * @return
	 */
	@LayoutRes
	protected abstract int getLayoutResId();

	/**
	 * Runs whenever the notes EditText ({@code R.id.pxnotesdialog_notes})
	 * is inflated, so that it can be set up.
	 * 
	 * @param editor
	 */
	protected abstract void bindEditText(EditText editor);
}
