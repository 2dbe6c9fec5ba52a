/*
 * Lists the current patient followed by a labelled group of escalations and a labelled group of
 * scheduled observations, and rebuilds that list when related records change. hideFabButton takes
 * the current patient from Session, registers this page as an entity listener for three record
 * kinds and as a session listener, then fills the list; showFabButton removes those same
 * registrations. storablesUpdated and onValueChanged both end in refreshSections, which needs
 * overviewPanel from createLayout and a non-null patient.
 */
package app.clinical;

/**
 * A screen that shows a patient's escalations and scheduled observations.
 */
public class PatientOverviewPage extends Screen
        implements ValueReceiver, StorableListener
{
    private Patient patient = null;
    private ObservationListModel overviewPanel = null;

    public PatientOverviewPage()
    {
        setTitleFormatted("Patient Overview");
    }

    /**
     * Merges escalations fetched by the patient's id with those the patient holds with a status,
     * applies scoring group performs from the patient's values, sorts by created date and then
     * applies task scoring groups.
     */
    private SmartList<Escalation> buildEscalationItems()
    {
        SmartList<Escalation> escalations = Escalation.getEscalationsForPatient(patient.getUniqueId());
        escalations.addAll(patient.getEscalationsWithStatus());

        Escalation.applyScoringGroupPerforms(escalations, patient.getKqs());
        escalations.sortBy(Escalation.CREATED_DATE_COMPARATOR);
        Escalation.applyTaskScoringGroups(escalations);

        return escalations;
    }

    private SmartList<TermRecord> buildObservationItems()
    {
        SmartList<TermRecord> entries = ObservationUtil.getActionItems(patient);
        entries.sortBy(TermRecord.BY_NAME);
        return entries;
    }

    /**
     * The first item is the patient itself, followed by each label and its items, so the list
     * model receives mixed item types in one list.
     */
    private void refreshSections()
    {
        SmartList<Object> items = new SmartList<>();
        items.add(patient);
        items.addLabelWithItems("Escalations", buildEscalationItems());
        items.addLabelWithItems("Scheduled Observations", buildObservationItems());

        overviewPanel.setItems(items);
    }

    /**
     * Refreshes only when the ids match and the patient's escalation list is non-null; the
     * returned flag lets storablesUpdated stop scanning after the first refresh.
     */
    private boolean matchesPatient(String patientId, String itemPatientId)
    {
        boolean processed = false;

        if (patientId.equals(itemPatientId)
                && patient.getEscalations() != null)
        {
            refreshSections();
            processed = true;
        }

        return processed;
    }

    /**
     * Shows the observations screen if reference data has been downloaded.
     */
    public static void openChart(PxIdentifier webId, String name)
    {
        if (!DatabaseService.getInstance().isReferenceDataLoaded())
        {
            Dialogs.showLegacyLocalizedKeyed(
                    "You cannot view chart for a patient until reference data has been downloaded.");
        }
        else
        {
            ObservationsScreen.openObservations(webId, name, true, true);
        }
    }

    @Override
    public void hideFabButton()
    {
        super.hideFabButton();

        // The patient is read again each time this runs, so the page follows whichever patient is
        // current at that moment.
        patient = Session.getCurrentPatient();

        // These registrations are mirrored by removals in showFabButton; the numeric kinds must
        // stay the same in both places or the listener stays registered.
        DatabaseService.getInstance().addEntityListener(this, 106);
        DatabaseService.getInstance().addEntityListener(this, 5);
        DatabaseService.getInstance().addEntityListener(this, 75);
        Session.addListener(this);

        refreshSections();
    }

    @Override
    public boolean canRefresh()
    {
        // Persists the shown patient, passing false, before allowing the refresh.
        Session.persistPatient(patient, false);
        return true;
    }

    @Override
    public void onValueChanged(Patient currentPatient)
    {
        // Relies on Patient.equals to recognise the same patient in a new object; that object then
        // replaces the field so later refreshes read its data.
        if (patient.equals(currentPatient))
        {
            patient = currentPatient;
            refreshSections();
        }
    }

    @Override
    public void showFabButton()
    {
        super.showFabButton();

        DatabaseService.getInstance().removeEntityListener(this, 106);
        DatabaseService.getInstance().removeEntityListener(this, 5);
        DatabaseService.getInstance().removeEntityListener(this, 75);
        Session.removeListener(this);
    }

    @Override
    public boolean mustNotifyOnUiThread()
    {
        // Listener callbacks are asked to arrive on the UI thread, since they rebuild the list
        // items.
        return true;
    }

    public Patient getPatient()
    {
        return patient;
    }

    public void setPatient(Patient patient)
    {
        this.patient = patient;
    }

    @Override
    public void storablesUpdated(SmartList<? extends Storable> records)
    {
        // Scans the changed records until one belongs to the shown patient, then refreshes once
        // and stops. Admission statuses refresh on an id match alone; tasks and escalations also
        // need the patient's escalation list to be non-null. Example: for [task for another
        // patient, escalation for this patient, admission status for this patient] the refresh
        // happens on the second record and the third is never read.
        String currentPatientId = patient.getUniqueId();
        // An empty list gives a count of zero and skips the loop.
        int count = SmartList.sizeOf(records);
        boolean processed = false;

        for (int index = 0; index < count && !processed; index++)
        {
            Storable record = records.get(index);

            if (record instanceof HospitalAdmissionStatus)
            {
                HospitalAdmissionStatus admissionStatus = (HospitalAdmissionStatus) record;
                String patientId = admissionStatus.getPatientUid();

                if (currentPatientId.equals(patientId))
                {
                    refreshSections();
                    processed = true;
                }
            }
            else if (record instanceof ClinicalTask)
            {
                ClinicalTask clinicalTask = (ClinicalTask) record;
                processed = matchesPatient(currentPatientId, clinicalTask.getPatientUniqueId());
            }
            else if (record instanceof Escalation)
            {
                Escalation escalation = (Escalation) record;
                processed = matchesPatient(currentPatientId, escalation.getPatientUniqueId());
            }
        }
    }

    @Override
    public ViewItem createLayout()
    {
        overviewPanel = new ObservationListModel(this);
        ListView2 list = createList(overviewPanel);
        list.setHasDivider(false);
        return list;
    }

    @Override
    public Object fetchRefreshData()
    {
        return null;
    }

    @Override
    public boolean getRefreshable()
    {
        return false;
    }

    @Override
    public void onRefreshResult(Object result)
    {
        // Nothing to do
    }

    @Override
    public SmartList<MenuEntry> getToolbarButtonsImpl()
    {
        // No toolbar buttons: returns null rather than an empty list.
        SmartList<MenuEntry> items = null;
        return items;
    }
}
