/*
 * Cached-data message for one or more location points. buildXml writes each point as a record
 * under a LocationDataPoints root, and the view model is a task deleting those local points. The
 * first point is the cached item used for debug text, and the displayed id is the translated text
 * "Location Data". The message always reports itself as new.
 */
package app.clinical;

public class LocationDataSummary extends CachedDataSummary {
    private SmartList<LocationDataPoint> locations = null;

    public LocationDataSummary(LocationDataPoint location) {
        locations = SmartList.singleton(location);
    }

    @Override
    public ReplyMessage getViewModel() {
        return new DeleteLocalLocationDataTask(locations);
    }

    @Override
    public String getPatientId() {
        return Localizer.translateSimple("Location Data");
    }

    @Override
    public XmlTag buildXml() {
        XmlTag root = new XmlTag("LocationDataPoints");
        for (int i = 0; i < locations.size(); i++) {
            LocationDataPoint l = locations.get(i);
            XmlTag locationTag = l.toRecord(true);
            root.addChildTag(locationTag);
        }

        return root;
    }

    @Override
    public boolean isNew() {
        return true;
    }

    @Override
    public LocationDataPoint getCachedItem() {
        return locations.first();
    }

    public LocationDataSummary(SmartList<LocationDataPoint> locations) {
        this.locations = locations;
    }
}
