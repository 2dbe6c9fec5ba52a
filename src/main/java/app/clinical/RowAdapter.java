/*
 * Row adapter for a patient list. Each ListRow hook casts the row object to PatientInfo and
 * forwards it to a protected method typed on PatientInfo, which subclasses can override without
 * casting. Most of those methods ask the owning screen, cast to PatientListScreen2, for row text,
 * colours and whether a row can be selected or swiped. The owner must be a PatientListScreen2 and
 * rows must hold PatientInfo, or the casts throw ClassCastException.
 */
package app.clinical;

/**
 * Manages the UI presentation for the individual items within a PatientList.
 */
class RowAdapter extends ListRow
{
    public RowAdapter(Screen owner)
    {
        super(owner);
    }

    @Override
    protected boolean canEditRow(Object item, StyledText display)
    {
        PatientInfo patient = (PatientInfo) item;
        return canEditRowItem(patient, display);
    }

    @Override
    protected boolean canDropRow(Object item, StyledText type, StyledText textView)
    {
        PatientInfo patient = (PatientInfo) item;
        return canDropRowItem(patient, type, textView);
    }

    @Override
    protected boolean showDetails()
    {
        return ((PatientListScreen2) getScreen()).areRowsClickable();
    }

    @Override
    protected int[] getColumnWidths()
    {
        // A new array is returned on every call, so callers cannot change a shared copy.
        return new int[]{4, 10, 1, 4};
    }

    @Override
    protected String getCopyText(Object item)
    {
        PatientInfo patient = (PatientInfo) item;
        return getCopyText(patient);
    }

    @Override
    protected String formatDate(PatientInfo patient)
    {
        return ((PatientListScreen2) getScreen()).getItemText(patient);
    }

    @Override
    protected Colour getRowStyle(Object item)
    {
        PatientInfo patient = (PatientInfo) item;
        return getRowStyle(patient);
    }

    @Override
    protected PatientInfo prepareRow(Object item)
    {
        PatientInfo patient = (PatientInfo) item;
        // The value returned by onRowPrepared is ignored and the original item is returned, so an
        // override that returns a different object changes nothing here.
        onRowPrepared(patient);
        return patient;
    }

    @Override
    protected String getRowLabel(Object item)
    {
        PatientInfo info = (PatientInfo) item;
        return getRowLabel(info);
    }

    @Override
    protected Colour getRowIcon(Object item)
    {
        PatientInfo info = (PatientInfo) item;
        return getRowIcon(info);
    }

    protected PatientInfo onRowPrepared(PatientInfo patient)
    {
        return patient;
    }

    protected boolean canEditRowItem(PatientInfo patient, StyledText display)
    {
        return ((PatientListScreen2) getScreen()).canSelectItem(patient, display);
    }

    protected boolean canDropRowItem(PatientInfo patient, StyledText type, StyledText textView)
    {
        return ((PatientListScreen2) getScreen()).canSwipeItem(patient, type, textView);
    }

    protected String getCopyText(PatientInfo patient)
    {
        // The display age, held in sex, and the screen's item key are joined with CRLF by
        // StringUtils.joinWith to form the copied text.
        String sex = patient.getDisplayAge();
        String nhsNumber = ((PatientListScreen2) getScreen()).getItemKey(patient);

        return StringUtils.joinWith(sex, nhsNumber, "\r\n");
    }

    protected Colour getRowStyle(PatientInfo patient)
    {
        // The screen's colour override gives the row style, while getRowIcon uses the screen's
        // plain item colour.
        return ((PatientListScreen2) getScreen()).getItemColourOverride(patient);
    }

    protected String getRowLabel(PatientInfo patient)
    {
        return ((PatientListScreen2) getScreen()).getItemSubtitle(patient);
    }

    protected Colour getRowIcon(PatientInfo patient)
    {
        return ((PatientListScreen2) getScreen()).getItemColour(patient);
    }
}
