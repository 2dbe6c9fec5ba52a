/*
 * Implements the UiActions dialog and message calls by delegating to ViewUtils, DialogHelper,
 * SingleChoiceDialog and a ClearableDatePickerDialog, converting between plain strings and
 * HtmlText along the way. Several entry points funnel into showRecordWithAction, which wraps a
 * Startable in a DialogDismissListener. Runnable-based callers reach it through toStartable, so
 * their runnable runs only on the positive button. Choice dialogs pass the dismissal result to a
 * Consumer through a listener that filters on the dialog tag. The date picker reports a DateTime,
 * or a null date when the date is cleared. The choice dialogs, the date picker and isShowing take
 * the current activity from PxApplication.
 */
package px.mw.android.screen.util;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.FragmentManager;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.ClearableDatePickerDialog;
import px.mw.android.util.AppContextHelper;
import px.mw.android.util.MainThreadRunner;

import app.clinical.ButtonHandler;
import app.clinical.Consumer;
import app.clinical.DateTime;
import app.clinical.DialogDismissListener;
import app.clinical.DialogHelper;
import app.clinical.HtmlEntities;
import app.clinical.HtmlText;
import app.clinical.SingleChoiceDialog;
import app.clinical.SmartList;
import app.clinical.Startable;
import app.clinical.UiActions;

public class PxErrorDialogService implements UiActions {

   /**
    * Adapts a Runnable to Startable. onStart posts the runnable to the main thread, so it runs
    * there whichever thread reports the dismissal. onStop does nothing, so the negative button
    * triggers nothing.
    */
   private Startable toStartable(final Runnable runnable) {
      return new Startable() {
         @Override
         public void onStart() {
            MainThreadRunner.postToMainThread(runnable);
         }

         @Override
         public void onStop() {
         }
      };
   }

   @Override
   public void showDialog(String tag, String title) {
      showDetails(HtmlText.ofText(tag), title);
   }

   @Override
   public void showRecordDialog(String title, Startable ok, String dialogTag, String message, String buttonText, String neutralText,
                                        String closeText, long duration) {
      showRecordWithAction(title, ok, dialogTag, HtmlText.ofText(message), buttonText, neutralText, closeText, duration);
   }

   @Override
   @Deprecated
   public void showMessage(String tag, String title) {
      ViewUtils.showInfoMessage(tag, title);
   }

   @Override
   public void showAction(HtmlText message, String tag, Runnable runnable) {
      showWithAction(AppContextHelper.getStringById(R.string.pxerrordialog_info_title), message, tag, runnable);
   }

   @Override
   @Deprecated
   public void showRecord(String title, final Startable startable, String buttonText, final String summary, final String closeText, final String neutralText,
                                 final String optionNeutral, long duration) {
      // Maps the pressed button onto the Startable: positive calls onStart, negative calls onStop,
      // and neutral calls onAction, which requires startable to also be a ButtonHandler. Any other
      // result returns false.
      DialogDismissListener dialogDismissListener = new DialogDismissListener() {
         @Override
         public boolean dialogDismissed(String dialogTag, int result) {
            if (result == DialogInterface.BUTTON_POSITIVE) {
               startable.onStart();
               return true;
            } else if (result == DialogInterface.BUTTON_NEGATIVE) {
               startable.onStop();
               return true;
            } else if (result == DialogInterface.BUTTON_NEUTRAL) {
               ((ButtonHandler)startable).onAction();
               return true;
            }
            return false;
         }
      };
      // The summary string is HTML-encoded here, whereas showRecordWithAction passes the HtmlText
      // summary through as it is.
      ViewUtils.showDialogFull(title, buttonText, HtmlEntities.encodeHtml(summary), closeText, optionNeutral, neutralText, duration, dialogDismissListener);
   }

   @Override
   @Deprecated
   public void showTitle(String title) {
      ViewUtils.showMessageText(title);
   }

   /**
    * Tells us if the current activity is alive and has a view to show on.
    * @return boolean true if they can see it
    */
   @Override
   public boolean isShowing() {
      // All three conditions must hold. There must be a current activity and a view from it or its
      // fragment, or the answer is false before the alive flag is read. Finally the activity must
      // report itself alive.
      BaseActivity currentActivity = PxApplication.getCurrentActivity();
      if (currentActivity == null) {
         return false;
      }
      final View view = currentActivity.getViewFromActivityOrFragment();
      if (view == null){
         return false;
      }
      return currentActivity.getIsAlive();
   }

   @Override
   @Deprecated
   public void showConfirm(String title, String message, Runnable runnable) {
      DialogHelper.showActionDialog(title, message, runnable);
   }

   @Override
   @Deprecated
   public void showToast(final String message) {
     ViewUtils.showLongToast(message);
   }

   @Override
   public void showFromSource(HtmlText message, String tag) {
      ViewUtils.showErrorMessage(message.getSummary(), tag);
   }

   @Override
   public void showWithAction(String title, HtmlText message, String tag, final Runnable runnable) {
      // Uses the localized OK text, empty neutral texts and a duration of -1, the same duration
      // the ViewUtils wrappers pass when they set none.
      showRecordWithAction(tag, toStartable(runnable), title, message, AppContextHelper.getStringById(R.string.pxerrordialog_ok), "",
              "", -1L);
   }

   @Override
   public void showDetails(HtmlText message, String tag) {
      ViewUtils.showInfoMessage(message.getSummary(), tag);
   }

   @Override
   public void dismiss() {
      // Uses the generic dialog tag that showLegacyMessage also targets.
      DialogHelper.showMessage("px.mw.core.message_util.generic_dialog");
   }

   @Override
   @Deprecated public void showNotice(String title, String tag) {
      ViewUtils.showErrorMessage(title, tag);
   }

   @Override public void showChoices(String title, SmartList<String> choices, String tag, Consumer<Integer> consumer) {
      showListChoices(HtmlText.ofText(title), choices, tag, consumer);
   }

   @Override
   @Deprecated public void showWarning(String toBeShown) {
      DialogHelper.showDialogByTag(toBeShown);
   }

   @Override public void showInfo(String toBeShown) {
      DialogHelper.showDialogByTag(toBeShown);
   }

   @Override
   @Deprecated public void showSelection(String title, SmartList<String> smartList, final String tag, final Consumer<Integer> choiceSelectedConsumer) {
      // Ignores dismissals that carry another tag. Otherwise it passes the result code straight to
      // the consumer.
      DialogDismissListener ddl = new DialogDismissListener() {
         @Override
         public boolean dialogDismissed(String dismissTag, int result) {
            if (!dismissTag.equals(tag)) {
               return false;
            }
            choiceSelectedConsumer.accept(result);
            return true;
         }
      };
      // Requires a current activity, since its fragment manager is read directly.
      final FragmentManager fragmentManager = PxApplication.getCurrentActivity().getSupportFragmentManager();
      final SingleChoiceDialog singleChoiceDialog = SingleChoiceDialog.newInstance(title, smartList.toStringArray(), ddl);
      // Non-cancelable, so a back press or an outside touch does not close the dialog without a
      // choice.
      singleChoiceDialog.setCancelable(false);
      // The dialog tag and the fragment tag are the same value, and the listener compares incoming
      // dismissal tags against it.
      singleChoiceDialog.setDialogTag(tag);
      // showNow adds the fragment immediately instead of in a later fragment transaction.
      singleChoiceDialog.showNow(fragmentManager, tag);
   }

   @Override public void showPrompt(String title, String text, String okLabel, Runnable respondToOk) {
      // The positive button gets the localized OK text. Through toStartable, respondToOk is posted
      // to the main thread only when that button is pressed.
      showRecordDialog(okLabel, toStartable(respondToOk), title, text,
            AppContextHelper.getStringById(R.string.pxerrordialog_ok),
            "",
            "", -1L);
   }

   @Override public void showOptions(String title, String text, Runnable choiceSelected) {
      // Goes through showLegacy and showRecord, so the text is HTML-encoded rather than wrapped as
      // HtmlText.
      showLegacy(AppContextHelper.getStringById(R.string.pxerrordialog_info_title), title, text, choiceSelected);
   }

   @Override public void showDialogWithCallback(String tag, String message, Runnable runnable) {
      showPrompt(AppContextHelper.getStringById(R.string.pxerrordialog_info_title), tag, message, runnable);
   }

   @Override
   public void showPair(String tag, String title) {
      showFromSource(HtmlText.ofText(tag), title);
   }

   @Override
   @Deprecated public void showLegacy(String title, String message, String positive, Runnable runnableOnRespondToOk) {
      showRecord(positive, toStartable(runnableOnRespondToOk), title, message, AppContextHelper.getStringById(R.string.pxerrordialog_ok),
      "", "", -1L);
   }

   @Deprecated @Override
   public void showLegacyMessage(String text) {
      // Targets the same generic dialog tag that dismiss uses.
      DialogHelper.updateDialogMessage("px.mw.core.message_util.generic_dialog", text);
   }

   @Override public void showDateRange(final Consumer<DateTime> dateSelected, DateTime defaultDateTime, DateTime minDateAllowed, DateTime maxDateAllowed) {
      // These values seed the picker's initial selection.
      final int year = defaultDateTime.getYear();
      final int month = defaultDateTime.getMonth();
      final int day = defaultDateTime.getDay();

      final BaseActivity currentActivity = PxApplication.getCurrentActivity();
      final DatePickerDialog datePickerDialog = new ClearableDatePickerDialog(currentActivity, new DatePickerDialog.OnDateSetListener() {
         @Override public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // A cleared date reaches the consumer as DateTime.nullDate(), not null. Otherwise
            // month + 1 converts DatePicker's 0 to 11 month, so picker month 0 becomes month 1.
            DateTime nullDate = DateTime.nullDate();
            // A year of -1 means the date was cleared.
            DateTime selectedDate = (year != -1) ? DateTime.of(year, month + 1, day) : nullDate;
            dateSelected.accept(selectedDate);
         }
      }, year, month, day, true);
      // Each bound is applied only when given, so null leaves that side open. setMinDate and
      // setMaxDate take milliseconds since the epoch, hence getMillis.
      DatePicker datePickerForRangeRestriction = datePickerDialog.getDatePicker();
      if (minDateAllowed != null) {
         datePickerForRangeRestriction.setMinDate(minDateAllowed.getMillis());
      }
      if (maxDateAllowed != null) {
         datePickerForRangeRestriction.setMaxDate(maxDateAllowed.getMillis());
      }
      // The bounds are set before show, so the picker opens already restricted.
      datePickerDialog.show();
   }

   @Override public void showRecordWithAction(String title, final Startable startable, String buttonText, HtmlText message, final String closeText,
                                                         final String neutralText, final String optionNeutral, long duration) {
      // Uses the same button mapping as in showRecord: positive calls onStart, negative calls
      // onStop, and neutral casts to ButtonHandler and calls onAction. Any other result returns
      // false.
      DialogDismissListener dialogDismissListener = new DialogDismissListener() {
         @Override
         public boolean dialogDismissed(String dialogTag, int result) {
            if (result == DialogInterface.BUTTON_POSITIVE) {
               startable.onStart();
               return true;
            } else if (result == DialogInterface.BUTTON_NEGATIVE) {
               startable.onStop();
               return true;
            } else if (result == DialogInterface.BUTTON_NEUTRAL) {
               ((ButtonHandler)startable).onAction();
               return true;
            }
            return false;
         }
      };
      // The HtmlText summary is passed without encoding, and the dismissal result then drives the
      // listener above.
      ViewUtils.showDialogFull(title, buttonText, message.getSummary(), closeText, optionNeutral, neutralText, duration, dialogDismissListener);
   }

   @Override public void showQuestion(String question, String onOk, Runnable onRespondToOk) {
      DialogHelper.showActionDialog(question, onOk, onRespondToOk);
   }

   /**
    * Built the same way as showSelection, but the dialog title is the HtmlText summary.
    * showChoices reaches here with its title wrapped by HtmlText.ofText.
    */
   @Override public void showListChoices(HtmlText message, SmartList<String> choices, final String tag, final Consumer<Integer> choiceSelectedConsumer) {
      DialogDismissListener ddl = new DialogDismissListener() {
         @Override
         public boolean dialogDismissed(String dismissTag, int result) {
            if (!dismissTag.equals(tag)) {
               return false;
            }
            choiceSelectedConsumer.accept(result);
            return true;
         }
      };
      // Requires a current activity, since its fragment manager is read directly.
      final FragmentManager fragmentManager = PxApplication.getCurrentActivity().getSupportFragmentManager();
      final SingleChoiceDialog singleChoiceDialog = SingleChoiceDialog.newInstance(message.getSummary(), choices.toStringArray(), ddl);
      // Non-cancelable, so only a choice closes the dialog.
      singleChoiceDialog.setCancelable(false);
      singleChoiceDialog.setDialogTag(tag);
      // The dialog tag and the fragment tag are the same value, and the listener filters
      // dismissals on it.
      singleChoiceDialog.showNow(fragmentManager, tag);
   }
}
