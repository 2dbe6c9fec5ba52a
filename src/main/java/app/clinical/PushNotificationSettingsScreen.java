/*
 * Builds a screen listing the patient's linked devices, with the current device under its own
 * heading and the others after it. When the settings cannot be shown, a single explanatory message
 * appears instead. The patient is fixed when the screen is constructed. The optional Continue
 * action stores a flag in app state and then leaves the screen.
 */
package app.clinical;

import app.clinical.LayoutContainer.Orientation;
import java.util.ArrayList;

public class PushNotificationSettingsScreen extends Screen {

  private Patient session = null;
  private boolean showContinue = false;

  public PushNotificationSettingsScreen(boolean showContinue) {
    this.setTitleFormatted("Push Notification Settings");
    this.showContinue = showContinue;

    // The background patient is captured once here, and createLayout reads both of its device
    // lists from it.
    this.session = Session.getBackgroundPatient();
  }

  @Override
  public Object fetchRefreshData() {
    // Nothing to do.
    return null;
  }

  @Override
  public boolean getRefreshable() {
    // No point refreshing this.
    return false;
  }

  @Override
  public void onRefreshResult(Object data) {
    // Nothing to do.
  }

  @Override
  public boolean handleUnknownAction(String command) {
    // Deal with command.
    if (command.equals("Continue")) {
      //  Leave the screen.
      MiscellaneousRecord infoRecord = AppState.findOrCreateInfo(21L);
      infoRecord.setBoolean(true);
      // The flag is saved before the screen is popped.
      AppState.saveInfo(infoRecord);
      this.popOrFinish();
    }
    else {
      // Returning false reports that the command was not handled here.
      return false;
    }

    return true;
  }

  @Override
  public ViewItem createLayout() {
    // Build the overall UI.
    LayoutContainer pageLayout = this.createHorizontalPanel(Orientation.VERTICAL);
    pageLayout.setTopGap(Spacing.NONE);
    pageLayout.setBottomGap(Spacing.NONE);

    // What devices are known?
    SmartList<DeviceContext> allDevices = this.session.getCarePlanAgreements();
    SmartList<DeviceContext> filteredDevices = this.session.getFilteredCarePlanAgreements();
    // Sorting by creation date fixes the order in which the loop below adds pages for other
    // devices.
    filteredDevices.sortAndMaybeReverse(DeviceContext.CREATED_DATE_EXTRACTOR, true);

    // Can the user actually view the settings?
    if (AppState.hasUsernameChanged()) {
      pageLayout.addChild(this.createTextLines("You cannot change these settings on behalf of another person.", 0));
    }
    else if (!AppState.getKeyStore().isAvailable() || SmartList.isNullOrEmpty(allDevices)) {
      // This is only checked when the username has not changed. An empty unfiltered list gets the
      // same message as an unavailable key store.
      pageLayout.addChild(this.createTextLines("You can only view and change these settings when you log into the app when online and are currently online.", 0));
    }
    else if (SmartList.isNullOrEmpty(filteredDevices)) {
      // Reached when devices exist but none are left after filtering.
      pageLayout.addChild(this.createTextLines("You have no linked devices which Airmid can send push nofications to.", 0));
    }
    else {
      pageLayout.addChild(this.createTextWithLines("The following devices are linked to your account. \nYou can choose whether to receive push notifications for each device.\nThe same device may appear more than once in the list due to uninstalling Airmid or restoring from a backup.", 0));

      // Show the list of known devices.
      PushNotificationsPage thisDevicePage = null;
      ArrayList<PushNotificationsPage> otherDevicePages = new SmartList<PushNotificationsPage>();
      for (int i = 0, n = filteredDevices.size(); i < n; ++i) {
        DeviceContext device = filteredDevices.get(i);
        PushNotificationsPage page = new PushNotificationsPage(this, device);
        // If more than one device reports itself as current, the last one in sorted order is kept
        // here and the earlier ones are shown nowhere.
        if (device.isCurrent()) {
          thisDevicePage = page;
        }
        else {
          otherDevicePages.add(page);
        }
      }

      // Create the overall UI layout.
      pageLayout.addChild(this.createBodyLabelTx("This Device:"));
      // The "This Device:" heading is added even when no device is current, in which case nothing
      // follows it.
      if (thisDevicePage != null) {
        pageLayout.addChild(thisDevicePage);
      }

      pageLayout.addChild(this.createBodyLabelTx("Other Devices:"));
      for (int i = 0, n = otherDevicePages.size(); i < n; ++i) {
        pageLayout.addChild(otherDevicePages.get(i));
      }
    }

    // Show the continue option if we're part of the welcome process.
    if (this.showContinue) {
      // The Continue button only appears in the welcome flow, and pressing it is handled by
      // handleUnknownAction.
      this.setFloatingActionButtonTx("Continue");
    }

    return pageLayout;
  }

}
