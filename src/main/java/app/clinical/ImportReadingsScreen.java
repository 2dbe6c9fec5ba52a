/*
 * Shows fitness readings fetched through FitnessPoller and lets the user import the selected ones
 * into the background patient. The refresh cycle calls fetchRefreshData; onRefreshResult then
 * stores the readings and their date and refills the adapter. The Save action imports the
 * selection, and once the patient save completes, the readings date is recorded and the screen
 * closes.
 */
package app.clinical;

import java.util.HashSet;

public class ImportReadingsScreen extends SearchableListScreen<ReadingsImportScreen> {

    private SmartList<PendingAutoEntry> readings = new SmartList<PendingAutoEntry>();
    private DateTime readingsDate = null;

    public ImportReadingsScreen() {
        setTitleFormatted("Import Readings");
    }

    private Object getDataSource() {
        FitnessPoller fp = FitnessPoller.getInstance();
        return fp.buildFitnessRequest();
    }

    private void updateAdapter() {
        // Sorting then reversing lists the readings in descending order of their natural ordering.
        readings.sortCaseInsensitive();
        readings.reverse();

        getListAdapter().setItems(readings);
        getListAdapter().notifyListChanged();
    }

    private void importReadings() {
        HashSet selectedReadings = getListAdapter().getSelectedItems();

        // Checks run in order: no readings at all, then no selection. Each stops with a message
        // before the patient is touched.
        if (SmartList.isNullOrEmpty(readings)) {
            Dialogs.showMessage("There are no readings to import");
            return;
        }

        if (selectedReadings.isEmpty()) {
            Dialogs.showMessage("Select some readings to import");
            return;
        }

        // The background patient is promoted before the selected entries are applied, and the date
        // is saved only when the patient save runs its callback.
        Patient patient = Session.promoteBackgroundPatient();
        SmartList<PendingAutoEntry> toImport = new SmartList<PendingAutoEntry>(selectedReadings);

        PendingAutoEntry.applyAll(patient, toImport);

        Session.savePatientThenRun(patient, true, new Runnable() {

            @Override
            public void run() {
                // Remember the readings date so the same readings are not imported again
                FitnessPoller.saveFitness(readingsDate);

                popOrFinish();
            }

        }, null);
    }

    @Override
    public Object fetchRefreshData() {
        return getDataSource();
    }

    @Override
    protected ReadingsImportScreen createAdapter() {
        return new ReadingsImportScreen(this);
    }

    @Override
    protected boolean isSearchEnabled() {
        return false;
    }

    @Override
    public boolean handleUnknownAction(String actionCommand) {
        if (actionCommand.equals("Save")) {
            importReadings();
            return true;
        }
        return false;
    }

    @Override
    public void onLeave() {
        reloadScreen();
    }

    @Override
    public ViewItem createLayout() {
        showSnackbarTx("Save", "fab_save");
        return super.createLayout();
    }

    @Override
    public void onRefreshResult(Object result) {
        Pair<SmartList<PendingAutoEntry>, DateTime> readingsAndDate = (Pair<SmartList<PendingAutoEntry>, DateTime>) result;

        // On a null result the previous readings and date stay in place, and the adapter is
        // refilled with them.
        if (readingsAndDate == null) {
            showErrorDialog("Error", "There was a problem accessing your fitness data.");
        } else {
            readings = readingsAndDate.getFirst();
            readingsDate = readingsAndDate.getSecond();
        }

        updateAdapter();
    }

    @Override
    public boolean getRefreshable() {
        return true;
    }

}
