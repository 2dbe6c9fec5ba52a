/*
 * Non-cancelable progress dialog fragment, keyed by tag and driven by QueuedDialog parameters.
 * showOrUpdate either updates the message of the fragment already shown under the tag or shows a
 * new one. Dismissal either dismisses that fragment and completes its queue entry, or removes a
 * still-queued entry and marks it dismissed. The message is kept in the parms, so a recreated
 * dialog shows the latest text.
 */
package app.clinical;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;

public class ProgressDialogFragment extends BaseDialogFragment
{
  public ProgressDialogFragment()
  {
    super((String) null);
  }

  public ProgressDialogFragment(final QueuedDialog parms)
  {
    super(parms);
  }

  /**
   * The else branch covers a dialog not yet shown. A progress request with this tag and an empty
   * message is built only to find and remove its queued entry.
   */
  public static void dismissFragment(final FragmentManager fm, final String tag)
  {
    final Fragment df = fm.findFragmentByTag(tag);
    if (df instanceof ProgressDialogFragment)
    {
      final BaseDialogFragment dlg = (BaseDialogFragment) df;
      dlg.dismissAllowingStateLoss();

      DialogQueue.completeDialog(dlg.getParms());
    }
    else
    {
      final QueuedDialog parms = (QueuedDialog) DialogQueue.removeDialog(QueuedDialog.createProgress(tag, ""));
      if (parms != null)
      {
        parms.setDismissed(true);
      }
    }
  }

  /**
   * Requires a current activity, whose support fragment manager is used.
   */
  public static void dismissByTag(final String tag)
  {
    BaseActivity ca = PxApplication.getCurrentActivity();
    FragmentManager fm = ca.getSupportFragmentManager();
    ProgressDialogFragment.dismissFragment(fm, tag);
  }

  private static ProgressDialogFragment newInstance(final QueuedDialog parms)
  {
    final ProgressDialogFragment fragment = new ProgressDialogFragment(parms);
    fragment.setCancelable(false);
    return fragment;
  }

  public static void showOrUpdate(final QueuedDialog parms)
  {
    final String tag = parms.getTag();

    final BaseActivity ca = PxApplication.getCurrentActivity();
    final FragmentManager fm = ca.getSupportFragmentManager();
    final Fragment df = ca.findFragmentByTag(tag);
    if (df instanceof ProgressDialogFragment)
    {
      final ProgressDialogFragment pdf = (ProgressDialogFragment) df;
      pdf.setMessage(parms.getMessage());
    }
    else
    {
      final ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(parms);
      fragment.show(fm, tag);
    }
  }

  private String getMessage()
  {
    return getParms().getMessage();
  }

  @Override
  protected Dialog createDialog()
  {
    final ProgressDialog pd = new ProgressDialog(getActivity(), R.style.ProgressDialogStyle);
    pd.setMessage(getMessage());
    return pd;
  }

  @Override
  protected void restoreState(Bundle savedInstanceState)
  {
    // No need to do anything
  }

  @Override
  public String getDialogText()
  {
    return getMessage();
  }

  /**
   * getDialog is null before the dialog is created or after it is gone, and then only the parms
   * change.
   */
  public void setMessage(String message)
  {
    // Update both the parms object, so that dialog recreations will show the latest message
    getParms().setMessage(message);

    final Dialog dlg = getDialog();
    final ProgressDialog pd = (ProgressDialog) dlg;
    if (pd != null)
    {
      pd.setMessage(message);
    }
  }

  @Override
  public void saveExtraState(final Bundle bundle)
  {
    // Nothing to do
  }
}
