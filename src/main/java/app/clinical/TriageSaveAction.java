package app.clinical;

/**
 * Represents a request from the client to save the triage assessment.
 */
public final class TriageSaveAction
        extends SummaryBlock
{

    private Triage triage = null;

    /**
     * Creates a new triage save action
     *
     * @param triage The triage to be saved
     */
    public TriageSaveAction(final Triage triage)
    {
        this.triage = triage;
    }

    @Override
    public ResponseHandler createResponseHandler()
    {
        return new SaveTriageHandler();
    }

    @Override
    public String getDescription()
    {
        DateTime d = triage.getTriageDateTime();
        // A triage dated today reads, for example, "Triage for patient Assigned category: 3".
        // Another date adds " on <date>." before the category.
        String timeFormat = "Triage for patient";
        //a triage not dated today also shows its date
        if (!DateTime.isToday(d))
        {
            timeFormat = timeFormat + " on " + DateTime.format(d, 0);
            timeFormat = timeFormat + ".";
        }
        timeFormat = timeFormat + " Assigned category: ";
        long category = triage.getTriageCategory();
        // Category 0 is shown as Unassessed rather than as a number.
        if (category == 0)
        {
            timeFormat = timeFormat + "Unassessed";
        } else
        {
            timeFormat = timeFormat + Long.toString(category);
        }
        return timeFormat;
    }

    @Override
    public XmlTag createXml()
    {
        XmlTag xml = new XmlTag("SaveTriage");
        xml.addChildTag(triage.toRecord(true));
        return xml;
    }

    @Override
    public BaseEntity getCachedItem()
    {
        return triage;
    }

    @Override
    public boolean isChanged()
    {
        return false;
    }
}
