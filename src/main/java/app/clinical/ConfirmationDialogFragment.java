/*
 * Shows a non-cancelable alert dialog whose title, HTML message and button labels come from a
 * QueuedDialog, and reports the pressed button back to that dialog's listener. showIfNotShowing
 * picks a timed or a plain fragment, and does nothing when the fragment already under the same tag
 * holds the very same QueuedDialog object. On a click, the button label is logged and the listener
 * is resolved: a fragment listener is swapped for its active fragment, with the current activity
 * as the fallback. The listener is then notified, and DialogQueue.completeDialog runs last so the
 * queue advances even when the listener throws.
 */
package app.clinical;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import px.and.utils.HtmlUtils;
import px.mw.android.PxApplication;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.PxBaseFragment;

public class ConfirmationDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener
{
    /**
     * Maps a DialogInterface button constant to its label for interaction logging; any other value
     * is logged as unexpected and yields "Unknown".
     */
    private String getButtonLabel(int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
            return getPositiveText();
        else if (which == DialogInterface.BUTTON_NEGATIVE)
            return getNegativeText();
        else if (which == DialogInterface.BUTTON_NEUTRAL)
            return getNeutralText();
        else
        {
            AppLogger.logInfo("Unexpected action from confirmation dialog " + which);
            return "Unknown";
        }
    }

    public static void showIfNotShowing(QueuedDialog parms)
    {
        String tag = parms.getTag();
        BaseActivity activity = PxApplication.getCurrentActivity();
        FragmentManager sfm = activity.getSupportFragmentManager();
        Fragment existingNative = activity.findFragmentByTag(tag);

        ConfirmationDialogFragment existing = null;
        if (existingNative instanceof ConfirmationDialogFragment)
            existing = (ConfirmationDialogFragment)existingNative;

        // This is an identity check. A fragment with the same tag but a different QueuedDialog
        // object does not count as already showing, so a new fragment is shown under that tag.
        if (existing != null && existing.getParms() == parms)
            return;

        ConfirmationDialogFragment newFragment;
        // A timeout of -1 means no timeout; any other value, including 0, selects
        // TimedConfirmationDialog.
        if (parms.getTimeout() != -1L)
            newFragment = new TimedConfirmationDialog(parms);
        else
            newFragment = new ConfirmationDialogFragment(parms);
        // Back presses and outside touches cannot dismiss the dialog, so it closes only through a
        // button, which goes through onClick and completes the queue entry.
        newFragment.setCancelable(false);
        newFragment.show(sfm, tag);
    }

    public ConfirmationDialogFragment(QueuedDialog parms)
    {
        super(parms);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ConfirmationDialogFragment()
    {

    }

    @Override
    protected Dialog createDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getTitle());

        builder.setMessage(HtmlUtils.toSpanned(getMessage(), false));

        builder.setNegativeButton(getNegativeText(), this);
        builder.setPositiveButton(getPositiveText(), this);
        String neutralText = getNeutralText();
        // The neutral button is added only when its text is neither null nor blank; the negative
        // and positive buttons are always added.
        if(!StringUtils.isNullOrBlank(neutralText))
            builder.setNeutralButton(neutralText, this);
        return builder.create();
    }

    public String getNegativeText()
    {
        return getParms().getButtonNegative();
    }

    public String getNeutralText()
    {
        return getParms().getButtonNeutral();
    }

    public String getPositiveText()
    {
        return getParms().getButtonPositive();
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
    }

    @Override
    public String getDialogText()
    {
        return getParms().getMessage();
    }

    @Override
    public void saveExtraState(Bundle out)
    {
    }

    public String getMessage()
    {
        return getParms().getMessage();
    }

    public String getTitle()
    {
        return getParms().getTitle();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        InteractionLogger.logMessage(getButtonLabel(which));
        QueuedDialog parms = getParms();

        DialogDismissListener listener = parms.getListener();
        // A fragment listener is replaced by whatever PxBaseFragment.getActiveFragment returns for
        // it; if that is null, the check below falls back to the current activity.
        if (listener instanceof PxBaseFragment)
        {
            PxBaseFragment fragmentListener = (PxBaseFragment)listener;
            listener = (DialogDismissListener)PxBaseFragment.getActiveFragment(fragmentListener);
        }

        if (listener == null)
            listener = PxApplication.getCurrentActivity();

        // Listener exceptions are reported instead of propagated, so completeDialog below still
        // runs.
        try
        {
            listener.dialogDismissed(getDialogTag(), which);
        }
        catch (Throwable t)
        {
            Screen.reportUncaughtException(t, listener, "dialogDismissed");
        }

        DialogQueue.completeDialog(parms);
    }
}
