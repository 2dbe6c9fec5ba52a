/*
 * Hosts a notification and reacts to button actions on it. The acknowledge action is matched
 * against its localized string; it removes the held notification from the shared EventBus and then
 * calls clear on the shared DrawableResolver. Any other action is only logged to Analytics.
 * setNotification must run before acknowledging, because acknowledge passes along whatever is
 * held, including the initial null.
 */
package px.mw.android.screen.notification;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import px.mw.android.aihealth.patient.chnlive.production.R;

import tpp.ActionListener;
import tpp.Analytics;
import tpp.DrawableResolver;
import tpp.EventBus;
import tpp.Notification;

public final class PxNotificationViewGroup extends LinearLayout implements ActionListener {
  // State
  private Notification notification = null;

  public PxNotificationViewGroup(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  @Override
  public void onAction(String action) {
    // The action string must equal the resource text exactly, since the comparison is
    // case-sensitive.
    if (action.equals(this.getContext().getString(R.string.pxnotificationviewgroup_button_acknowledge))) {
      this.acknowledge();
    } else {
      Analytics.log("Unexpected button pressed " + action);
    }
  }

  private void acknowledge() {
    EventBus.getInstance().removeNotification(this.notification);
    DrawableResolver.getInstance().clear();
  }

  /**
   * Gets the notification.
   *
   * @return the notification
   */
  public Notification getNotification() {
    return this.notification;
  }

  /**
   * Sets the notification.
   *
   * @param notification the notification
   */
  public void setNotification(Notification notification) {
    this.notification = notification;
  }
}
