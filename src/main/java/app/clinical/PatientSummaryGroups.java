/*
 * Builds the ordered sections of the patient summary for the foreground patient: summary notes,
 * allergies, medication, numeric readings and diagnoses. LinkedHashMap keeps insertion order, so
 * the order of the puts below is the order the pages appear. Summary notes appear only when
 * present, allergies and medication only when their visibility checks pass, and the last two
 * always. getMenuItems adds a "Show Info" entry in the patient app.
 */
package app.clinical;

import java.util.LinkedHashMap;

/**
 * Defines the groups of events shown on the patient summary page.
 */
public class PatientSummaryGroups extends NavigationAction
{
    @Override
    public LinkedHashMap<String, SmartList<EventGroup>> getPages()
    {
        Patient patient = Session.getForegroundPatient();

        // Starts as an empty list so that a patient without a record summary simply leaves out the
        // Summary Notes section.
        SmartList<EventGroup> summary = new SmartList<>();
        AbstractEventLink patientRecordSummary = patient.getPatientRecordSummary();

        if (patientRecordSummary != null)
        {
            summary = EventGroup.groupByEvent(patientRecordSummary.getNotes());
        }

        SmartList<EventGroup> allergies =
                patient.getItemsForActionSingle((short) 2);
        SmartList<EventGroup> medications = EventGroup.groupByEvent(patient.getPriorityItems());
        // Takes the top 5 entries, groups them by event and then drops automatic consultations, so
        // this section may end up with fewer groups than entries taken.
        SmartList<EventGroup> numericReadings = EventGroup.groupByEvent(patient.getTopEntries(5));

        EventGroup.removeAutomaticConsultations(numericReadings);

        SmartList<EventGroup> diagnoses = EventGroup.groupByEvent(patient.getPriorityItemsList());

        LinkedHashMap<String, SmartList<EventGroup>> groups = new LinkedHashMap<>();

        if (!SmartList.isNullOrEmpty(summary))
        {
            groups.put(Localizer.translateSimple("Summary Notes"), summary);
        }

        if (isVisible(53))
        {
            groups.put(Localizer.translateSimple("Allergies"), allergies);
        }

        if (isVisible(54))
        {
            groups.put(Localizer.translateSimple("Medication"), medications);
        }

        groups.put(Localizer.translateSimple("Numeric Readings"), numericReadings);
        groups.put(Localizer.translateSimple("Diagnoses"), diagnoses);

        return groups;
    }

    @Override
    public SmartList<MenuEntry> getMenuItems()
    {
        SmartList<MenuEntry> menu = super.getMenuItems();

        // "Show Info" is offered only in the patient app.
        if (AppState.isPatientApp())
        {
            menu.add(MenuEntry.createFromName("info_circle", "Show Info", MenuEntry.Visibility.ALWAYS, false));
        }

        return menu;
    }

    @Override
    public String getName()
    {
        return NavigationUtils.getNavigationName(51);
    }

    @Override
    public short getCode()
    {
        return 43;
    }

    @Override
    public int getId()
    {
        return 51;
    }

    @Override
    protected boolean showsFitnessToggle()
    {
        return true;
    }
}
