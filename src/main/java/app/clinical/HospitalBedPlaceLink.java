/*
 * Record linking a hospital bed uid to a location uid, with created and deleted context values. It
 * round-trips through XML under fixed attribute names. The static findByBedUid scans stored links
 * through the database service to resolve a bed to its location.
 */
package app.clinical;

import java.util.ArrayList;

public class HospitalBedPlaceLink extends SelectableItem {

    private String bedUid;
    private String locationUid;
    private ContextValue created;
    private ContextValue deleted;

    /**
     * Fetches records by bedId under key 86, the same number getRevision returns. It returns the
     * location uid of the first record that isn't marked deleted and whose bed uid equals bedId
     * exactly. With no match, or no records at all, it returns the empty string rather than null.
     */
    public static String findByBedUid(String bedId) {
        DatabaseService dbService = DatabaseService.getInstance();
        ArrayList links = dbService.findAllByKey(86, bedId);
        // A null result is replaced with an empty list, so the loop below runs zero times instead
        // of throwing.
        if (links == null) {
            links = new SmartList<>();
        }
        for (int i = 0; i < links.size(); ++i) {
            HospitalBedPlaceLink link = (HospitalBedPlaceLink) (links.get(i));
            String linkBedUid = link.getBedUid();
            // bedId.equals is called, not linkBedUid.equals, so a stored link with a null bed uid
            // is just skipped; a null bedId throws as soon as one record is scanned.
            if (link.isMarkedDeleted() || !bedId.equals(linkBedUid)) {
                continue;
            }
            return link.getLocationUid();
        }
        return "";
    }

    public HospitalBedPlaceLink() {
        this.bedUid = "";
        this.locationUid = "";
        this.created = ContextValue.ofNow();
        this.deleted = ContextValue.ofNow();
    }

    public String getTagName() {
        return "HospitalBedPlaceLink";
    }

    public int getRevision() {
        return 86;
    }

    public void readFields(XmlTag tag) {
        this.bedUid = tag.getAttribute("HospitalBedUid", "");
        this.locationUid = tag.getAttribute("LocationUniqueId", "");
        this.created.loadDefaulted(tag, "Created", DateTime.getDefault());
        this.deleted.loadDefaulted(tag, "deleted", DateTime.getDefault());
    }

    public void writeFields(XmlTag tag, boolean minimal) {
        tag.setAttribute("HospitalBedUid", this.bedUid);
        tag.setAttribute("LocationUniqueId", this.locationUid);
        this.created.saveWithPrefix(tag, "Created");
        this.deleted.saveWithPrefix(tag, "deleted");
    }

    public SmartList<String> getSearchFields() {
        return SmartList.singleton(this.bedUid);
    }

    public boolean hasPendingChanges() {
        // hasPendingChanges and isMarkedDeleted are exact opposites; both depend only on whether
        // deleted carries a date.
        return !this.deleted.hasDate();
    }

    public boolean isMarkedDeleted() {
        return this.deleted.hasDate();
    }

    public boolean isSelectable() {
        return ObsMode.isObsEnabled();
    }

    public String getStatusText() {
        return "Hospital Bed Place Link";
    }

    public int getValue() {
        return 209;
    }

    public String getBedUid() {
        return this.bedUid;
    }

    public String getLocationUid() {
        return this.locationUid;
    }

    public boolean isSynchronised() {
        return false;
    }

    public boolean isOnline() {
        return false;
    }
}
