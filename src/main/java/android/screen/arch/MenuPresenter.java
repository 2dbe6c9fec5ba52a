/*
 * Shows a list of record actions as a choice dialog, wrapping each action in an ActivityGroupItem
 * and keeping the original order.
 */
package android.screen.arch;

import android.view.View;

import px.mw.android.screen.ListChoiceDialogFragment;

import app.clinical.ActivityGroupItem;
import app.clinical.ListItem;
import app.clinical.RecordAction;
import app.clinical.ResultCallback2;
import app.clinical.ViewItem;
import app.clinical.SmartList;
import app.clinical.Logger;

public class MenuPresenter implements ResultCallback2 {

  public static void showItems(SmartList<RecordAction> actions) {
    SmartList<ListItem> items = new SmartList<>(actions.size());
    for (int i = 0; i < actions.size(); i++) {
      RecordAction action = actions.get(i);
      ActivityGroupItem itemWrapper = new ActivityGroupItem(action);
      items.add(itemWrapper);
    }
    ListChoiceDialogFragment.showList(items);
  }

  @Override
  public void onResult(SmartList<RecordAction> actions, Object sourceObject) {
    // The anchor is used only for this type check. The dialog is shown whatever the anchor is, and
    // a non-ViewItem, non-View anchor only logs a warning.
    if (!(sourceObject instanceof ViewItem) && !(sourceObject instanceof View)) {
      Logger.logWarning("Trying to show a menu with an anchor component that is not a PxAppWidgetI/View, this will work fine on Android but break on iOS: " + sourceObject);
    }
    showItems(actions);
  }

}
