package app.clinical;

import java.util.Comparator;

/**
 * An entry of the patient's record that can be listed as a note: a title and body lines, nested
 * detail lines, an icon, and the event it was recorded in. Entries give their lines for the
 * patient either as a Patient or as a ClinicalNode; a Patient passes on to the ClinicalNode form.
 */
public interface NoteContent
{
    /** Newest first, by the date of the event the entry was recorded in; entries without one last. */
    Comparator<NoteContent> DATE_ORDER2 = new Comparator<NoteContent>()
    {
        @Override
        public int compare(NoteContent first, NoteContent second)
        {
            Event firstEvent = first.getEvent();
            Event secondEvent = second.getEvent();
            if (firstEvent == null || secondEvent == null)
            {
                return (firstEvent == null ? 1 : 0) - (secondEvent == null ? 1 : 0);
            }
            return secondEvent.getDtEvent().compareTo(firstEvent.getDtEvent());
        }
    };

    /** The title followed by the body lines. */
    default SmartList<String> getItems(Patient patient)
    {
        return getItems((ClinicalNode) patient);
    }

    default SmartList<String> getItems(ClinicalNode record)
    {
        return new SmartList<String>();
    }

    default SmartList<SmartList<String>> getNestedItems(Patient patient)
    {
        return getNestedItems((ClinicalNode) patient);
    }

    default SmartList<SmartList<String>> getNestedItems(ClinicalNode record)
    {
        return new SmartList<SmartList<String>>();
    }

    /** The texts a search of the list matches the entry on. */
    default SmartList<String> getTagValues(Patient patient)
    {
        return getItems(patient);
    }

    String getDisplayText(Patient patient);

    String getNameFor(Patient patient);

    String getTitleIcon();

    short getIcon();

    boolean getShouldBeDisplayed();

    Event getEvent();

    void refresh();
}
