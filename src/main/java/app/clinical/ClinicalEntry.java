package app.clinical;

/**
 * Base for the entries recorded against an event of the patient's record (vaccinations,
 * referrals, goals, drawings...). Subclasses make new empty instances under either newInstance or
 * newEmptyInstance; the other passes on to it.
 */
public abstract class ClinicalEntry extends AbstractEventLink
{
    /**
     * The diagnoses recorded in the given events whose event falls between start and end, in event
     * order.
     */
    public static SmartList<Diagnosis> getItems(SmartList<Event> events, DateTime start, DateTime end)
    {
        SmartList<Diagnosis> result = new SmartList<Diagnosis>();
        for (int i = 0; i < events.size(); i++)
        {
            Event event = events.get(i);
            if (!event.getDtEvent().isBetween(start, end))
            {
                continue;
            }
            SmartList<AbstractEventLink> children = event.getChildEventList();
            for (int k = 0; k < children.size(); k++)
            {
                if (children.get(k) instanceof Diagnosis)
                {
                    result.add((Diagnosis) children.get(k));
                }
            }
        }
        return result;
    }

    public ClinicalEntity newInstance()
    {
        return newEmptyInstance();
    }

    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return newInstance();
    }
}
