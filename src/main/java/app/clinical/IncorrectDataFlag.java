/*
 * Records that a patient has marked one of their clinical entries as incorrect. createFlag builds
 * the flag, stores the flagged entry's tag name and unique id, attaches a consultation note with
 * the reason, raises a task, and adds the flag to the patient's online entries. findFlag scans
 * those entries for a flag whose tag and id match a given entry. The two identifying strings are
 * the only persisted fields.
 */
package app.clinical;

import java.util.ArrayList;

public class IncorrectDataFlag extends AbstractEventLink {
    /**
     * Identify the flagged entry by its tag name and unique id; both must match in matches.
     */
    private String dataEntityTag = null;
    private String dataUniqueId = null;
    
    
    /**
     * Does nothing unless the entry's care episode has isPrunitSharingIn set. Otherwise it creates
     * a task of type 337 addressed to the episode's organisation and puts the reason into the
     * note. It stores the entry's unique id as KeyIncorrectData in the task's extra details, then
     * adds the task to the patient.
     */
    public static void flagIncorrectData(String reason, AbstractEventLink mainEntry) {
        CareEpisode careEpisode = mainEntry.getEvent().getCareEpisode();
        if(!careEpisode.isPrunitSharingIn()) {
            return;
        }
        Organisation org = careEpisode.getOrganisation();
        String orgUid = org.getOdsId();
        String entryId = mainEntry.getUniqueId();

        Patient patient = mainEntry.getPatient();
        String note = Localizer.formatObject("The patient marked this data in error with reason: {0}", reason);
        ClinicalTask task = ClinicalTask.createTask(337);
        task.addUpdateDetailed("", note, false, false,
                "Not Started", false, 
                "Unassigned", orgUid, DateTime.empty(), true, false, patient,
                new SmartList<>(), org);
        XmlTag extraDetails = new XmlTag("ExtraDetails");
        extraDetails.setAttribute("KeyIncorrectData", entryId);
        task.setExtraDetails(extraDetails);
        patient.addTask(task);
    }
    
    /**
     * Steps run in order. The flag is marked new and tied to the patient's current event, created
     * if needed, before the note is created against that event. The task is raised before the flag
     * is added to the online entries.
     */
    public static IncorrectDataFlag createFlag(Patient patient, AbstractEventLink mainEntry, String reason) {
        Event event = patient.getCurrentEventOrCreate();
        IncorrectDataFlag flag = new IncorrectDataFlag();
        flag.markNew();
        flag.setEvent(event);
        flag.dataEntityTag = mainEntry.getTagName();
        flag.dataUniqueId = mainEntry.getUniqueId();
        ConsultationNote.create(reason, flag, event);
        IncorrectDataFlag.flagIncorrectData(reason, mainEntry);
        patient.getOnlineEntries().add(flag);
        return(flag);
    }

    /**
     * Linear scan that returns the first matching flag, or null. Every online entry is cast to
     * IncorrectDataFlag, so the list must hold only flags or the cast throws.
     */
    public static IncorrectDataFlag findFlag(AbstractEventLink mainEntry) {
        Patient patient = mainEntry.getPatient();
        ArrayList onlineEntries = patient.getOnlineEntries();
        int size = onlineEntries.size();
        for(int i = 0; i < size; ++i) {
            IncorrectDataFlag incDataFlag = (IncorrectDataFlag)onlineEntries.get(i);
            if(incDataFlag.matches(mainEntry)) {
                return(incDataFlag);
            }
        }
        return(null);
    }

    /**
     * Compares the entry's values against the stored ones, so a flag whose stored fields are null
     * never matches.
     */
    private boolean matches(AbstractEventLink mainEntry) {
        String entityTag = mainEntry.getTagName();
        String uniqueId = mainEntry.getUniqueId();
        return(entityTag.equals(dataEntityTag) && uniqueId.equals(dataUniqueId));
    }

    @Override
    public void readFields(XmlTag tag) {
        dataEntityTag = tag.getAttributeValue("DataEntityTag");
        dataUniqueId = tag.getAttributeValue("DataUniqueId");
    }

    @Override
    public void writeFields(XmlTag tag, boolean blinded) {
        tag.setAttribute("DataEntityTag", dataEntityTag);
        tag.setAttribute("DataUniqueId", dataUniqueId);
    }

    /**
     * Siblings are the patient's online entries, the same list createFlag adds to.
     */
    @Override
    protected SmartList<? extends AbstractEventLink> getSiblingItems() {
        return(getPatient().getOnlineEntries());
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return(new IncorrectDataFlag());
    }

    /**
     * Always true for this entry type.
     */
    @Override
    public boolean isNoteOnly() {
        return true;
    }

    @Override
    public String getTagName() {
        return("IncorrectDataFlag");
    }
}
