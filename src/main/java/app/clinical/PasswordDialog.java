/*
 * Text-entry dialog whose edit field is a password field; notes are read from and written to that
 * field. showPasswordDialog configures a non-cancelable instance and shows it through
 * NotesDialogFragment.
 */
package app.clinical;

import android.widget.EditText;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxPasswordField;

public class PasswordDialog extends StringEntryField{

    private PxPasswordField passwordField = null;

    public static void showPasswordDialog(String tag, String message, ProgressListener listener, int titleResId) {
        PasswordDialog pi = new PasswordDialog();
        pi.setDialogTag(tag);
        pi.setListener(listener);
        pi.setMessage(message);
        pi.setTitleId(titleResId);
        pi.setCancelable(false);
        NotesDialogFragment.showDialog(pi);
    }

    @Override
    protected void bindEditText(EditText edited) {
        // The layout must supply a PxPasswordField, or this cast throws.
        passwordField = (PxPasswordField) edited;
    }

    @Override
    public String getNotes() {
        // getNotes works only after bindEditText has set the field; before that, passwordField is
        // null.
        return String.valueOf(passwordField.getPassword());
    }

    @Override
    public void setNotes(String notes) {
        passwordField.setText(notes);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.pxpasswordentrydialog;
    }
}
