/*
 * Server request for StaffVehicle entities that sends the staff id and, when given, the vehicle
 * id. A previous retrieval is included only when it falls within the last week.
 */
package app.clinical;

import java.util.Calendar;

/**
 * Request for retrieving StaffVehicle entities from the server for a staff member and vehicle.
 */
public class StaffVehicleFilter extends EntityRequest {

    private static int daysBack = 7;

    private String staffUniqueId = "";
    private String vehicleUniqueId = "";

    public StaffVehicleFilter(String staffUniqueId, String vehicleUniqueId) {
        super(1, true);
        this.staffUniqueId = staffUniqueId;
        this.vehicleUniqueId = vehicleUniqueId;
    }

    @Override
    public boolean shouldIncludeLastRetrieve(DateTime timestamp) {
        // The cutoff is seven calendar days before now; for example, a retrieval three days ago is
        // included and one ten days ago is not.
        DateTime cutoff = DateTime.offset(-daysBack, Calendar.DATE);
        return timestamp.isOnOrAfter(cutoff);
    }

    @Override
    protected void addExtraFields(XmlTag body) {
        body.setAttribute("StaffUniqueId", staffUniqueId);
        // The staff id is always sent, while the vehicle id is left out when it is empty.
        body.setStringIfNotEmpty("VehicleUniqueId", vehicleUniqueId);
    }

}
