package app.clinical;

/**
 * One row of a patient list, in four columns weighted by getColumnWidths: the patient with a
 * coloured marker, the details, a status icon, and the date and score. Subclasses fill each part
 * from the row's item.
 */
abstract class ListRow extends AbstractCompoundWidget
{
    private RowWrapper row = null;
    private IconWidget marker = null;
    private StyledText title = null;
    private StyledText details = null;
    private IconWidget statusIcon = null;
    private StyledText startText = null;
    private StyledText endText = null;

    public ListRow(Screen owner)
    {
        super(owner);
        initLayout();
    }

    /**
     * Fills the details text; false hides it.
     */
    protected abstract boolean canEditRow(Object item, StyledText display);

    /**
     * Fills the date and score texts; false hides them.
     */
    protected abstract boolean canDropRow(Object item, StyledText type, StyledText textView);

    /**
     * Whether a press on the row shows a ripple.
     */
    protected abstract boolean showDetails();

    /**
     * Four weights, one per column.
     */
    protected abstract int[] getColumnWidths();

    /**
     * The text that names the item when it is copied.
     */
    protected abstract String getCopyText(Object item);

    /**
     * The text naming the patient.
     */
    protected abstract String formatDate(PatientInfo patient);

    /**
     * The row's background.
     */
    protected abstract Colour getRowStyle(Object item);

    protected abstract PatientInfo prepareRow(Object item);

    /**
     * The status icon name, or null for none.
     */
    protected abstract String getRowLabel(Object item);

    /**
     * The colour of the marker beside the patient.
     */
    protected abstract Colour getRowIcon(Object item);

    @Override
    protected ActionContainer createLayout(Screen screen)
    {
        int[] widths = getColumnWidths();
        row = screen.createPanel(LayoutContainer.Orientation.HORIZONTAL);
        row.setPadding(Spacing.SMALL, Spacing.SMALL, Spacing.SMALL, Spacing.SMALL);

        LayoutContainer patient = screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        marker = screen.createImage(12, 12, "unread_dot");
        patient.addAligned(marker, LayoutContainer.Alignment.CENTRED);
        title = screen.createTextWithLines(2);
        patient.addAligned(title, LayoutContainer.Alignment.CENTRED);
        row.addAlignedAt(patient, LayoutContainer.Alignment.START, widths[0]);

        details = screen.createTextWithLines(2);
        row.addAlignedAt(details, LayoutContainer.Alignment.START, widths[1]);

        statusIcon = screen.createImage(24, 24, "");
        row.addAlignedAt(statusIcon, LayoutContainer.Alignment.CENTRED, widths[2]);

        LayoutContainer result = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        startText = screen.createTextWithLines(3);
        result.addAligned(startText, LayoutContainer.Alignment.END);
        endText = screen.createTextWithLines(2);
        result.addAligned(endText, LayoutContainer.Alignment.END);
        row.addAlignedAt(result, LayoutContainer.Alignment.END, widths[3]);
        return row;
    }

    /**
     * Shows the item.
     */
    public void bind(Object item)
    {
        PatientInfo patient = prepareRow(item);
        row.setBackgroundColour(getRowStyle(item));
        marker.setTint(getRowIcon(item));
        title.setText(formatDate(patient));

        details.setVisible(canEditRow(item, details));
        if (showDetails())
        {
            row.makeClickable();
        }

        boolean hasResult = canDropRow(item, startText, endText);
        startText.setVisible(hasResult);
        endText.setVisible(hasResult);

        String icon = getRowLabel(item);
        statusIcon.setVisible(icon != null);
        if (icon != null)
        {
            statusIcon.setImage(icon);
        }
    }
}
