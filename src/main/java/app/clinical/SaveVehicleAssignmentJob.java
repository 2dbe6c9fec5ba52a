/*
 * Upload job that sends a vehicle assignment flag for one vehicle, found by unique ID in the
 * cached vehicle list, and then reinitialises Vehicle. Its state survives in XML through saveState
 * and restoreState.
 */
package app.clinical;

public class SaveVehicleAssignmentJob extends UploadTask implements LookupConstants {

    private boolean vehicleAssignment = false;
    private String vehicleUniqueId = "";

    public static String jobUniqueId() {
        // Each device has one fixed ID, so every vehicle assignment job from this device shares
        // the same unique ID.
        return "JOB_TYPE_SAVE_VEHICLE_ASSIGNMENT_" + AppState.getDeviceIdForEncryption();
    }

    @Override
    public int runJob() {
        SmartList<Vehicle> vehicles = StorableCache.getVrItems();
        Vehicle vehicle = ClinicalEntity.findByUniqueId(vehicleUniqueId, vehicles);
        SaveVehicleAssignmentRequest req = new SaveVehicleAssignmentRequest(vehicle, vehicleAssignment);
        req.setName(getJobUniqueId());
        int response = ApiClient.send(req).getResultCode();
        // On result 5 the user gets a dialog and a stored notification, but the job still reaches
        // Vehicle.init and returns 0.
        if (response == 5) {
            String translatedMessageText = "An error occured communicating with the server.  Vehicle assigment may not have been saved.";
            Dialogs.showLegacyDefault("An error occured communicating with the server.  Vehicle assigment may not have been saved.");
            Notification2 not = Notification2.createNew();
            not.setMessage("An error occured communicating with the server.  Vehicle assigment may not have been saved.");
            if (!DatabaseService.getInstance().saveStorable(not)) {
                AppLogger.reportMessage("Failed to save user error message: " + translatedMessageText);
            }
        } else if (response != 0) {
            return 1;
        }
        Vehicle.init();
        return 0;
    }

    @Override
    public String getUniqueId() {
        return jobUniqueId();
    }

    @Override
    public void restoreState(XmlTag rootTag) {
        vehicleAssignment = rootTag.getBooleanAttr("VehicleAssignment");
        vehicleUniqueId = rootTag.getAttributeValue("VehicleUniqueId");
    }

    @Override
    public void saveState(XmlTag rootTag) {
        rootTag.setYesFlag("VehicleAssignment", vehicleAssignment);
        // The vehicle ID is written only when it is non-empty.
        rootTag.setStringIfNotEmpty("VehicleUniqueId", vehicleUniqueId);
    }

    @Override
    public String getDescription() {
        return "Saving vehicle assignment";
    }

    @Override
    public int getJobId() {
        return 246;
    }
}
