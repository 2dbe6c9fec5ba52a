/*
 * Developer action, enabled only in a development environment. It first runs the
 * referenced-reports cache job with fixed keys only in the background, then lists all reports
 * sorted by sort key for picking. The picked id is looked up again in the same list, and missing
 * or unsupported reports are rejected with a message. Otherwise the report runs against the
 * background patient, and a message says whether the patient met its criteria.
 */
package app.clinical;

/**
 * Lets the user pick a report and runs it against the current patient.
 */
public final class TestReportsScreen extends RecordAction {
    public TestReportsScreen() {
        super();
        setName("Test Reports");
    }

    private void loadReports() {
        // Final, so the picker callback can resolve the chosen unique id against this same list.
        final SmartList<Report> reports = Report.getAllReports();
        reports.sortBy(Report.SORT_KEY);
        SmartList<KeyValueItem<String, String>> listItems = new SmartList<KeyValueItem<String, String>>(reports.size());
        for (int i = 0; i < reports.size(); i++) {
            final Report report = reports.get(i);
            String uniqueId = report.getUniqueId();
            String name = report.getTitle();
            listItems.add(new KeyValueItem<String, String>(uniqueId, name));
        }

        AppFacade.getController().pickFromList("Reports", listItems, new Consumer<String>() {
            @Override
            public void accept(String selectedUid) {
                Report selected = ClinicalEntity.findByUniqueId(selectedUid, reports);
                if (selected == null) {
                    Dialogs.showLegacyText("Could not find the selected report. (UniqueID: " + selectedUid + ")");
                    return;
                }

                if (!ReportService.getInstance().isReportSupported(selected)) {
                    Dialogs.showLegacyText(selected.getTitle() + " cannot be run as it contains elements that are not supported.");
                    return;
                }

                // Runs with a new DateSelection and both flags false. A stopped result is read as
                // the patient meeting the criteria.
                ResultContext result = ReportService.runReport(Session.getBackgroundPatient(), selected, new DateSelection(), false, false);
                if (result.isStopped()) {
                    Dialogs.showLegacyDirect("Patient meets the report criteria.");
                } else {
                    Dialogs.showLegacyDirect("Patient does not meet the report criteria.");
                }
            }
        });
    }

    @Override
    protected void performActionImpl() {
        // loadReports runs in the completion callback, so the list is built only after the caching
        // job has finished.
        BackgroundTasks.execute(new Provider() {
            @Override
            public Object get() {
                CacheReferencedReportsJob job = new CacheReferencedReportsJob();
                job.setFixedKeysOnly(true);
                job.run();
                return null;
            }
        }, new Consumer() {
            @Override
            public void accept(Object param0) {
                loadReports();
            }
        }, "Test Reports");
    }

    @Override
    public boolean isEnabled() {
        return AppState.isDevEnvironment();
    }

    @Override
    public String getIdentifier() {
        return "patientrecord_settings";
    }

    @Override
    public int getActionType() {
        return -1;
    }
}
