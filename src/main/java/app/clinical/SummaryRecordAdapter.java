/*
 * Builds a list of summary care record entries under headings. getItemViewType maps CodedValue to
 * type 1 and String to type 0, and createLayout makes a DetailScreen or a HeadingPanel for that
 * type. bindItem then fills the widget from the item, choosing its branch by the widget's class.
 * An item of any other class gets type -1, which createLayout answers with a warning and null.
 */
package app.clinical;

/**
 * An adapter binding items to {@link DetailScreen}. A  {@link String} represents
 * a heading, and {@link CodedValue} indicates
 * a summary care record.
 */
class SummaryRecordAdapter
    extends ListAdapter<AbstractCompoundWidget, Object>
{
    public SummaryRecordAdapter(Screen p, SmartList<Object> items)
    {
        super(p, items);
    }

    @Override
    public AbstractCompoundWidget createLayout(Screen p, int itemType)
    {
        if (itemType == 1)
        {
            return new DetailScreen(p);
        }
        else if (itemType == 0)
        {
            return new HeadingPanel(p);
        }
        else
        {
            Logger.logWarning("Unknown type " + itemType);
        }
        return null;
    }

    @Override
    public void bindItem(AbstractCompoundWidget d, Object item)
    {
        if (d instanceof DetailScreen)
        {
            final DetailScreen detailScreen = (DetailScreen) d;
            // The cast holds because a DetailScreen is only created for type 1, which
            // getItemViewType gives only to CodedValue items.
            final CodedValue scr = (CodedValue) item;

            // Define fields based on the database type
            detailScreen.setDetail(scr.getDate());
            // Each row shows the entry's date as its detail and its value as the main value.
            detailScreen.setValue(scr.getValue());
        }
        else if (d instanceof HeadingPanel)
        {
            final HeadingPanel headingPanel = (HeadingPanel) d;
            headingPanel.setHeading((String) item);
        }
    }

    @Override
    public String getGhostText()
    {
        return Localizer.translateSimple("Summary care record is not available");
    }

    /**
     * Tapping an entry does nothing.
     */
    @Override
    public void onPrimaryAction(Object item)
    {

    }

    @Override
    public int[] getItemTypes()
    {
        return new int[] {1, 0};
    }

    @Override
    public int getItemViewType(Object item)
    {
        if (item instanceof CodedValue)
        {
            return 1;
        }
        else if (item instanceof String )
        {
            return 0;
        }
        else
        {
            Logger.logWarning("Unknown item " + item);
            return -1;
        }
    }

    @Override
    public String getItemText(Object item)
    {
        return null;
    }

    @Override
    protected SmartList<String> getItemTags(Object item)
    {
        return null;
    }
}
