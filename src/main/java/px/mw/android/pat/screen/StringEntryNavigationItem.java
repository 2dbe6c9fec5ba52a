/*
 * List item that, when tapped, opens a simple notes dialog with the given dialog id. When the
 * dialog reports result -1, the entered text goes to the subclass's onTextEntered.
 */
package px.mw.android.pat.screen;

import android.view.View;

import androidx.annotation.StringRes;

import app.clinical.ListItem;
import app.clinical.NotesDialogFragment;
import app.clinical.ProgressListener;

public abstract class StringEntryNavigationItem extends ListItem implements ProgressListener {
    protected abstract void onTextEntered(final String text);
    /**
     * Passed unchanged to the notes dialog on each click.
     */
    private int dialogId = -1;

    public StringEntryNavigationItem(@StringRes final int itemText,
                                     final int iconId,
                                     int dialogId) {
        super(itemText, iconId);
        this.dialogId = dialogId;
    }

    @Override
    public boolean isCancelled() {
        return true;
    }

    @Override
    public void onResult(final String tag,
                         final int result,
                         final String text) {
        // Any result other than -1 drops the text without a callback.
        if (result == -1) {
            onTextEntered(text);
        }
    }

    @Override
    protected void onItemClick(final View view) {
        NotesDialogFragment.showSimple("PxNavigationActionStringEntryDialog", this, dialogId);
    }
}
