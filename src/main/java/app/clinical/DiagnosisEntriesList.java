/*
 * A navigation action that lists, as a single unnamed page, the foreground patient's entries
 * linked to one problem header, grouped by event. The name comes from the diagnosis's code title.
 * Code and ID are both zero, and the action is hidden at first.
 */
package app.clinical;

import java.util.LinkedHashMap;

/**
 * Shows the entries linked to a diagnosis.
 */
public final class DiagnosisEntriesList extends NavigationAction {
    ProblemHeader diagnosis = null;

    public DiagnosisEntriesList(ProblemHeader diagnosis) {
        this.diagnosis = diagnosis;
    }

    @Override
    public String getSummary() {
        // Shown when the page has no entries.
        return Localizer.translateSimple("There are no entries linked to this diagnosis.");
    }

    @Override
    public LinkedHashMap<String, SmartList<EventGroup>> getPages() {
        SmartList<ProblemItem> zones = Session.getForegroundPatient().getZones();
        // The diagnosis selects which of the patient's problem items apply, and their entries are
        // gathered from those items.
        SmartList<NoteContent> entries = ProblemItem.collectEntries(diagnosis.filterForProblem(zones));
        // Without this removal, the diagnosis would be listed among its own linked entries.
        entries.remove(diagnosis); // Hide the diagnosis itself.
        final SmartList<EventGroup> list = EventGroup.groupByEvent((SmartList) entries);
        LinkedHashMap<String, SmartList<EventGroup>> pages = new LinkedHashMap();
        // The single page uses an empty title key.
        pages.put("", list);
        return pages;
    }

    @Override
    public String getName() {
        return diagnosis.getCodeTitle();
    }

    @Override
    public short getCode() {
        return 0;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public boolean isInitiallyVisible() {
        return false;
    }
}
