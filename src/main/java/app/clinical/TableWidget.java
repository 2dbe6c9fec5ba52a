/*
 * Builds one table row as a horizontal panel of padded text cells, one per column in the given
 * ItemList, with header and footer rows shaded and bold. Column settings decide alignment, text
 * style, line limits and either a single stretch column or per-column weights. createLayout fills
 * cellWidgets and cellLayouts in column order, and setRowValues later writes text and background
 * colour into them by the same index.
 */
package app.clinical;

/**
 * A row of table cells, styled as a header, footer or body row.
 *
 */
class TableWidget extends AbstractCompoundWidget
{
    public enum SectionStyle
    {
        HEADER, FOOTER, BODY
    }

    /**
     * Replaced by the constructor argument before initLayout runs, so createLayout sees the
     * caller's style.
     */
    private SectionStyle sectionStyle = SectionStyle.BODY;

    private ItemList columns = null;
    private RowWrapper layout = null;
    private SmartList<LayoutContainer> cellLayouts = new SmartList<>();
    private SmartList<StyledText> cellWidgets = new SmartList<>();

    /**
     * Instantiates an enabled widget showing the given columns with the given configuration.
     *
     */
    public TableWidget(Screen p, ItemList columns, SectionStyle sectionStyle)
    {
        super(p);
        this.columns = columns;
        // Both fields must be set before initLayout, because createLayout reads them.
        this.sectionStyle = sectionStyle;
        initLayout();
    }

    /**
     * Constructs, adds, and customises the wigets for the columns depending on the given sectionStyle.
     */
    @Override
    protected ActionContainer createLayout(Screen s)
    {
        layout = s.createPanel(LayoutContainer.Orientation.HORIZONTAL);
        layout.setStretchComponentsVertically(true);
        layout.setItemGap(Spacing.NONE);
        layout.setRowPadding(Spacing.NONE, Spacing.NONE, Spacing.TINY, Spacing.TINY);
        if (sectionStyle == SectionStyle.HEADER || sectionStyle == SectionStyle.FOOTER)
        {
            layout.setBackgroundColour(Colour.CLEAR_BLACK);
        }

        // Only the first fill column becomes the stretch column; later fill columns are logged and
        // otherwise ignored.
        boolean useStretch = false;
        for (int i = 0; i < columns.getItemCount(); i++)
        {
            if (!columns.getItem(i).isFill())
            {
                continue;
            }
            if (!useStretch)
            {
                // The value passed is the column position plus one; example: if column 2 is the
                // first fill column, 3 is passed.
                layout.setStretchColumn(i + 1);
                useStretch = true;
            }
            else
            {
                Logger.log("Columns " + layout.getStretchColumn() + " and " + i + " both want to stretch");
                Logger.logWarning("More then one stretch column!");
            }
        }

        for (int i = 0; i < columns.getItemCount(); i++)
        {
            ComponentProperties col = columns.getItem(i);
            StyledText t = s.createBodyText();

            LayoutContainer v = s.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
            v.setPadding(Spacing.TINY, Spacing.SMALL, Spacing.TINY, Spacing.SMALL);
            v.addAligned(t, col.getAlignment());

            // Header cells use the small body style; footer cells keep the default style, and both
            // are bold, autosized and limited by the column's header line count.
            if (sectionStyle == SectionStyle.HEADER)
            {
                t.setStyle(StyledText.TextStyle.BODY_SMALL);
                t.setAutosizeText(true);
                t.setBold(true);
                t.setMaxLines(col.getHeaderMaxLines());
            }
            else if (sectionStyle == SectionStyle.FOOTER)
            {
                t.setAutosizeText(true);
                t.setBold(true);
                t.setMaxLines(col.getHeaderMaxLines());
            }
            else
            {
                StyledText.TextStyle style = col.getStyle();
                // A null column style leaves the text's default style in place.
                if (style != null)
                {
                    t.setStyle(style);
                }
                t.setAutosizeText(col.isAutosize());
                t.setBold(col.isBold());
                t.setMaxLines(col.getMaxLines());
            }

            // With a stretch column all cells are added without weights; without one each cell is
            // added with its column weight.
            if (useStretch)
            {
                layout.addAligned(v, LayoutContainer.Alignment.CENTRED);
            }
            else
            {
                int weight = col.getWeight();
                layout.addAlignedAt(v, LayoutContainer.Alignment.CENTRED, weight);
            }

            cellWidgets.add(t);
            cellLayouts.add(v);
        }

        return layout;
    }

    /**
     * Sets the row values into the various {@code StyledText} associated with each cell. The
     * {@code values} are mapped directly in index to the columns. Note, a table can cofigure any
     * number of columns.
     *
     * @param values   the decorated set of table values
     */
    public void setRowValues(SelectionList values)
    {
        // Loops over the column count, so values needs an item and decoration for every column;
        // items beyond the column count are not shown.
        for (int i = 0; i < columns.getItemCount(); i++)
        {
            String text = StringUtils.toDisplayString(values.getItem(i));
            cellWidgets.get(i).setText(text);
            LayoutContainer v = cellLayouts.get(i);

            Colour value = values.getDecoration(i);
            // A missing decoration resets the cell to the clear black background, so a colour set
            // for an earlier row does not linger.
            if (value == null)
            {
                value = Colour.CLEAR_BLACK;
            }
            v.setBackgroundColour(value);
        }
    }
}
