/*
 * Shows the medications a patient can request in a list mixed with group headings. Each item's
 * class picks its type (MedicationBase is type 0, String is type 1), the type picks the widget
 * that createWidget builds, and bindWidget fills that widget from the item. Type 0 rows are
 * enabled only when the medication can be requested, and heading rows get the hidden state.
 */
package app.clinical;

@SuppressWarnings("unchecked")
class MedicationRequestAdapter
    extends ItemListAdapter<ViewItem, Object>
{
    public MedicationRequestAdapter(Screen p)
    {
        super(p, new SmartList());
    }

    @Override
    public ViewItem createWidget(Screen p, int itemType)
    {
        // Type 0 pairs with the MedicationBase case in getItemViewType, which is what lets
        // bindWidget cast this widget to MedicationScreen.
        if (itemType == 0)
        {
            return(new MedicationScreen(p));
        }
        else if (itemType == 1)
        {
            return new HeadingPanel(p);
        }
        Logger.logWarning("Unexpected item type: " + itemType);

        // Any other type gets no widget, only the warning above.
        return null;
    }

    @Override
    protected ItemListAdapter.ItemState getItemState(int itemType, Object item)
    {
        if (itemType == 0)
        {
            // Don't permit any item to be tapped which cannot be requested
            if (((MedicationBase) item).canBeRequested())
            {
                return ItemState.ENABLED;
            }
            return ItemState.DISABLED;
        }

        // Prevent tapping group names
        return ItemState.HIDDEN;
    }

    @Override
    public void bindWidget(ViewItem d, Object item)
    {
        // The branch is chosen from the item, not the widget, so the casts below rely on both
        // having been matched through the same type mapping.
        if (getItemType(item) == 0)
        {
            // Because the type is based on the data, this should always be true
            ((MedicationScreen) d).setMedication((MedicationBase) item);
        }
        else
        {
            ((HeadingPanel) d).setHeading((String) item);
        }
    }

    @Override
    public String getGhostText()
    {
        return Localizer.translateSimple("You have no medication available to request.");
    }


    @Override
    public int[] getItemTypes()
    {
        // Both types that getItemViewType can return are declared here.
        return new int[] {0,
                          1};
    }

    @Override
    public int getItemViewType(Object item)
    {
        if (item instanceof MedicationBase)
        {
            return 0;
        }
        else if (item instanceof String )
        {
            return 1;
        }
        Logger.logWarning("Unexpected item: " + item);
        // An item of any other class falls back to the heading type 1, which getItemState marks
        // hidden.
        return 1; // Won't be clickable
    }

    @Override
    protected boolean isItemHeader(int itemType)
    {
        return itemType == 0;
    }

    @Override
    protected SmartList<String> getItemTags(Object item)
    {
        return null;
    }
}
