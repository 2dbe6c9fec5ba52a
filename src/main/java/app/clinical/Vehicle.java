/*
 * Vehicle entity with seven string attributes that are read from and written to XML attributes.
 * findCurrent sorts the cached vehicles by name and registration and returns the first one whose
 * user id matches the current staff member. init deletes cached visits that have no pending
 * changes and are not cancelled, then removes refreshable 1 and queues the visit and case download
 * jobs.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Collections;

public class Vehicle extends BaseEntity implements LookupConstants {
    /**
     * The key is name and registration joined by an underscore, so name "Van 1" with registration
     * "REG1" gives "Van 1_REG1".
     */
    public static final SortKeyComparator<Vehicle> SORT_KEY = new SortKeyComparator<Vehicle>() {
        @Override
        public String primaryKey(Vehicle vehicle) {
            return Vehicle.buildKey(vehicle);
        }

    };
    private String name = "";
    private String make = "";
    private String model = "";
    private String registrationNumber = "";
    private String mobileNumber = "";
    private String contextUniqueId = "";
    private String userUniqueId = "";

    /**
     * Returns null when no staff member is signed in, which also keeps isCurrentUser from being
     * called without one. Collections.sort reorders the list it is given in place. When several
     * vehicles belong to the user, the first in SORT_KEY order is returned.
     */
    public static Vehicle findCurrent() {
        if (AppState.getCurrentStaffMember() == null) {
            return null;
        }
        ArrayList list = StorableCache.getVrItems();
        Collections.sort(list, SORT_KEY);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Vehicle vehicle = (Vehicle) list.get(i);
            if (vehicle.isCurrentUser()) {
                return vehicle;
            }
        }
        return null;
    }

    public static String currentUniqueId() {
        ClinicalEntity entity = findCurrent();
        if (entity != null) {
            return entity.getUniqueId();
        }
        return null;
    }

    private static String buildKey(Vehicle vehicle) {
        return vehicle.getName() + "_" + vehicle.getRegistrationNumber();
    }

    public static void init() {
        publishVehicles();
        RefreshableRecord.removeRefreshable(1);
        JobQueue queue = JobQueue.getInstance();
        queue.addIfNotQueued(new VisitDownloadTask());
        queue.addIfNotQueued(new CaseDownloadJob());
    }

    /**
     * Deletes, in a single deleteAll call, every cached visit that has no pending changes and is
     * not cancelled; visits with unsaved changes and cancelled visits are kept.
     */
    private static void publishVehicles() {
        ArrayList items = StorableCache.getWrItems();
        SmartList visits = new SmartList();
        for (int i = 0; i < items.size(); i++) {
            Visit visit = (Visit) items.get(i);
            boolean cancelled = visit.isCancelled();
            if (!visit.hasPendingChanges() && !cancelled) {
                visits.add(visit);
            }
        }
        DatabaseService.getInstance().deleteAll(visits);
    }

    @Override
    public void readFields(XmlTag tag) {
        // Absent attributes read as empty strings, and writeFields skips empty values, so empty
        // fields round-trip as missing attributes.
        this.name = tag.getAttributeOrEmpty("Name");
        this.make = tag.getAttributeOrEmpty("Make");
        this.model = tag.getAttributeOrEmpty("Model");
        this.registrationNumber = tag.getAttributeOrEmpty("RegistrationNumber");
        this.mobileNumber = tag.getAttributeOrEmpty("MobileNumber");
        this.contextUniqueId = tag.getAttributeOrEmpty("ContextUniqueId");
        this.userUniqueId = tag.getAttributeOrEmpty("UserUniqueId");
    }

    @Override
    public void writeFields(XmlTag tag, boolean complete) {
        tag.setStringIfNotEmpty("Name", this.name);
        tag.setStringIfNotEmpty("Make", this.make);
        tag.setStringIfNotEmpty("Model", this.model);
        tag.setStringIfNotEmpty("RegistrationNumber", this.registrationNumber);
        tag.setStringIfNotEmpty("MobileNumber", this.mobileNumber);
        tag.setStringIfNotEmpty("ContextUniqueId", this.contextUniqueId);
        tag.setStringIfNotEmpty("UserUniqueId", this.userUniqueId);
    }

    @Override
    public SmartList<String> getSearchFields() {
        return new SmartList<>();
    }

    @Override
    public void applyData(XmlTag xmlTag) {
        processXml(xmlTag);
    }

    @Override
    public XmlTag getData() {
        return toRecord(false);
    }

    /**
     * Falls back from name to registration, then to make and model when model is non-empty, and
     * finally to "Unknown Vehicle". An empty make with model "Van" gives " Van" with a leading
     * space.
     */
    public String getDisplayName() {
        String str = this.name;
        if (str.isEmpty()) {
            str = this.registrationNumber;
            if (str.isEmpty()) {
                if (!this.model.isEmpty()) {
                    str = this.make + " " + this.model;
                } else {
                    str = "Unknown Vehicle";
                }
            }
        }
        return str;
    }

    public String getName() {
        return this.name;
    }

    public String getRegistrationNumber() {
        return this.registrationNumber;
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new Vehicle();
    }

    /**
     * Requires a current staff member; it compares this vehicle's userUniqueId with that member's
     * id by exact string equality.
     */
    public boolean isCurrentUser() {
        String currentUser = AppState.getCurrentStaffMember().getUserUniqueId();
        return this.userUniqueId.equals(currentUser);
    }

    @Override
    public CachedDataSummary getQuery() {
        return null;
    }

    @Override
    public String getTagName() {
        return "Vehicle";
    }

    @Override
    public int getRevision() {
        return 61;
    }
}
