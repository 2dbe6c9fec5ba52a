/*
 * List entry that, when tapped, reads a location from the provider it was given and asks the
 * platform bridge to open a map labelled with the item's text.
 */
package px.mw.android.pat.screen;

import android.view.View;

import app.clinical.ListItem;
import app.clinical.Point2;
import px.mw.android.messaging.PxPlatformBridgeAndroid;
import px.mw.android.util.LocationProvider;

public class LocationMessageItem extends ListItem {
  @Override
    protected void onItemClick(final View v) {
    // The location is read at click time rather than at construction, so each tap uses the
    // provider's value at that moment.
    final Point2 location = locationProvider.getLocation();
    PxPlatformBridgeAndroid.openMap(label, location);
  }

  String label = "";
    private LocationProvider locationProvider = null;
    /**
     * The same text l goes to the parent and into label for the map call.
     */
    public LocationMessageItem(final String l, final int i, LocationProvider locationProvider) {
        super(l, i);
    label = l;
    this.locationProvider = locationProvider;
  }
}
