/*
 * Lists the background patient's appointments in a searchable list and keeps that list current.
 * hideFabButton registers this screen as a patient update listener and loads the items, each
 * onCompleted callback reloads them, and showFabButton unregisters the screen. The layout adds a
 * Book Appointment snackbar whose tag comes back through handleUnknownAction, which launches the
 * booking task. A refresh fetches a message from RecordMessages and passes it to openLink as the
 * result.
 */
package app.clinical;

public class AppointmentsScreen extends SearchableListScreen<AppointmentListAdapter> implements CompletionCallback {
    public AppointmentsScreen() {
        setTitleFormatted("Appointments");
    }

    /**
     * Joins the staff role's location, the branch name and the slot type with CRLF, so each one
     * sits on its own caption line.
     */
    private static String buildAppointmentText(AppointmentEvent event) {
        StaffRole role = StaffRole.findByUniqueId(event.getEventKey());

        String location = role.getLocation();
        String branch = event.getBranchName();
        String slotType = event.getSlotTypeName();

        String extraText = StringUtils.join("\r\n", location, branch, slotType);
        return extraText;
    }

    /**
     * Fills the given panel to show the given appointment.
     */
    public static void fillAppointmentPanel(CardPanel panel, AppointmentEvent event) {
        StaffRole role = StaffRole.findByUniqueId(event.getEventKey());
        role.fillPanel(panel);

        panel.setTitleText(event.getTimeRangeText());
        panel.setCaptionText(buildAppointmentText(event));
    }

    private void loadAppointments() {
        Patient backgroundPatient = Session.getBackgroundPatient();
        SmartList<AppointmentEvent> allAppointments = backgroundPatient.getMobileTasks();
        getListAdapter().setItems(allAppointments);
    }

    @Override
    public void hideFabButton() {
        super.hideFabButton();

        // This registration is undone in showFabButton, and the two must stay paired; otherwise
        // onCompleted keeps reloading the list while the listener stays registered.
        PatientUpdateListener.getInstance().addListener(this);

        loadAppointments();
    }

    @Override
    public Object fetchRefreshData() {
        return RecordMessages.getRefreshErrorMessage();
    }

    @Override
    protected AppointmentListAdapter createAdapter() {
        return new AppointmentListAdapter(this);
    }

    @Override
    public void showFabButton() {
        super.showFabButton();
        PatientUpdateListener.getInstance().removeListener(this);
    }

    @Override
    public void onCompleted() {
        loadAppointments();
    }

    @Override
    public boolean handleUnknownAction(String tag) {
        if (tag.equals("Book Appointment")) {
            BookAppointmentTask.launch();
            return true;
        }

        return false;
    }

    @Override
    public ViewItem createLayout() {
        showSnackbarTx("Book Appointment", "appointments");
        return super.createLayout();
    }

    @Override
    public void onRefreshResult(Object result) {
        RecordMessages.openLink(result);
    }

    @Override
    public boolean getRefreshable() {
        return true;
    }
}
