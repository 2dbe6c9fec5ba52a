/*
 * Shows a queued error as a non-cancellable alert dialog fragment with an HTML message, a title
 * and one OK button. showOrRefresh finds any fragment under the queued dialog's tag. If that
 * fragment was built from the same queued dialog object, only its text is refreshed; otherwise a
 * new fragment is shown. Pressing OK tells the current activity, dismisses the dialog and marks
 * the queued dialog complete in DialogQueue.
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
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;

public class ErrorDialogFragment extends BaseDialogFragment {
  
  @Override
  protected void restoreState(final Bundle savedState) {
    // Nothing to do
  }
  
  /** Creates an ErrorDialogFragment, comparing the queued dialog to the ErrorDialogFragment currently displayed.
    * If the currently displayed ErrorDialogFragment displays the same dialog as q then that ErrorDialogFragment is updated,
    * otherwise a new ErrorDialogFragment is created. */
  public static void showOrRefresh(final QueuedDialog q) {
    final BaseActivity currentActivity = PxApplication.getCurrentActivity();
    final String tag = q.getTag();
    final FragmentManager fragmentManager = currentActivity.getSupportFragmentManager();
    // The queued dialog's tag is the lookup key, and it is also the tag under which a new fragment
    // is shown below.
    final Fragment displayedDialog = currentActivity.findFragmentByTag(tag);
    // Uses reference equality, so a different QueuedDialog object with the same text still gets a
    // new fragment.
    if ((displayedDialog instanceof ErrorDialogFragment) && ((ErrorDialogFragment)displayedDialog).getParms() == q) {
      // the queued dialog is still the current one being displayed: update it
      final ErrorDialogFragment errorDialog = (ErrorDialogFragment)displayedDialog;
      errorDialog.refreshContent();
    }
    else {
      final ErrorDialogFragment errorDialog = new ErrorDialogFragment(q);
      // Back and outside taps cannot dismiss the dialog, so the OK button is the only route that
      // reaches DialogQueue.completeDialog.
      errorDialog.setCancelable(false);
      errorDialog.show(fragmentManager, tag);
    }
  }
  
  /**
   * Android recreates fragments through this public no-argument constructor.
   */
  public ErrorDialogFragment() {
  }
  
  @Override
  public void saveExtraState(final Bundle bundle) {
  }
  
  private void refreshContent() {
    final AlertDialog dialog = (AlertDialog) getDialog();
    // The dialog is null until the fragment has created it, and in that case the refresh does
    // nothing.
    if (dialog != null) {
      dialog.setMessage(HtmlUtils.fromHtml(getMessage(), true));
      dialog.setTitle(getTitle());
    }
  }
  
  @Override
  protected Dialog createDialog() {
    final AlertDialog.Builder builder = new TaggedAlertDialogBuilder(getActivity(), getId());
    // The message is converted from HTML, so markup in the queued message shows as formatting
    // rather than as literal tags.
    builder.setMessage(HtmlUtils.fromHtml(getMessage(), true));
    builder.setTitle(getTitle());
    builder.setNegativeButton(
      getString(R.string.pxerrordialog_ok),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          final BaseActivity currentActivity = PxApplication.getCurrentActivity();
          // Notifies the activity first, then dismisses, then completes the queued dialog, using
          // the tag and parameters of this fragment.
          currentActivity.dialogDismissed(getDialogTag(), which);
          dialog.dismiss();
          DialogQueue.completeDialog(getParms());
        }
    });
    return builder.create();
  }
  
  @Override
  public String getDialogText() {
    return getMessage();
  }
  
  public ErrorDialogFragment(final QueuedDialog q) {
    super(q);
  }
  
  public String getMessage() {
    return getParms().getMessage();
  }
  
  public String getTitle() {
    return getParms().getTitle();
  }
}
