/*
 * A navigation action over a DocumentListItem: its pages are the item's grouped display for the
 * foreground patient, and its name is the item's title. It returns 0 for both code and id and is
 * not visible at first.
 */
package app.clinical;

import java.util.LinkedHashMap;

/**
 *
 * Provides list of values from a document list item.
 */
public final class ValueSourceProvider extends NavigationAction
{
    DocumentListItem source = null;

    public ValueSourceProvider(DocumentListItem source)
    {
        this.source = source;
    }

    @Override
    public LinkedHashMap<String, SmartList<EventGroup>> getPages()
    {
        // The foreground patient is read on every call, so the pages always reflect the patient in
        // the session at that moment.
        Patient patient = Session.getForegroundPatient();
        return source.getGroupedDisplay(patient);
    }

    @Override
    public String getName()
    {
        return source.getTitle();
    }

    @Override
    public short getCode()
    {
        return 0;
    }

    @Override
    public int getId()
    {
        return 0;
    }

    @Override
    public boolean isInitiallyVisible()
    {
        return false;
    }
}
