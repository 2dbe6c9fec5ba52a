/*
 * Wraps a row widget from the selection model with a trailing label bound to its selected state,
 * and toggles the item in the model's selected set when the row's "Selected" action fires.
 * Selection is not stored here: getSelected and setSelected read and write the model's set, so
 * every row sharing a model sees the same selection. setItem must be called before selection is
 * read or changed, and setSelectable decides whether the label shows and whether changes are
 * accepted.
 */
package app.clinical;

/**
 * List item that can be selected.
 *
 * @param <L> the type of the item's widget
 * @param <T> the type of the item
 */
class SelectableListItem<L extends ViewItem, T>
        extends AbstractCompoundWidget implements Marker
{
    private int itemType = -1;
    private L widget = null;
    private LabelledView checkBox = null;
    private T item = null;
    private ItemListAdapter selectionModel = null;
    private boolean compact = false;

    public SelectableListItem(Screen screen, int itemType, ItemListAdapter selectionModel, boolean compact)
    {
        super(screen);

        this.itemType = itemType;
        this.selectionModel = selectionModel;
        this.compact = compact;
        initLayout();
    }

    @Override
    public void init()
    {
        // Intentionally empty override
    }

    @Override
    public void uninit()
    {
        // Intentionally empty override
    }

    @Override
    public boolean onButtonPressed(String action)
    {
        boolean processed = true;

        if (action.equals("Selected"))
        {
            // Toggles against the model's current state and reloads so the bound label shows the
            // result; when the label is disabled setSelected does nothing and the reload shows the
            // unchanged state.
            setSelected(!getSelected());
            reloadLayout();
        }
        else
        {
            processed = super.onButtonPressed(action);
        }

        return processed;
    }

    public int getItemType()
    {
        return itemType;
    }

    public boolean getSelected()
    {
        return selectionModel.getSelectedItems().contains(item);
    }

    public L getWidget()
    {
        return widget;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected LayoutContainer createLayout(Screen parent)
    {
        LayoutContainer panel;

        // Header item types get a plain horizontal panel; other types get the panel from
        // createHorizontalPanel.
        if (selectionModel.isItemHeader(itemType))
        {
            panel = parent.createPanel(LayoutContainer.Orientation.HORIZONTAL);
        }
        else
        {
            panel = parent.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        }

        // The whole row fires the "Selected" action handled in onButtonPressed.
        panel.setActionAndLabel(this, "Selected");

        // The unchecked cast depends on the model building a widget of type L for this item type.
        widget = (L)selectionModel.createWidget(parent, itemType);
        panel.addAligned(widget, LayoutContainer.Alignment.CENTRED);

        if (compact)
        {
            checkBox = parent.createLabel("");
        }
        else
        {
            checkBox = parent.createRawLabel("");
        }

        // Binds the label through the "Selected" property to getSelected and setSelected on this
        // item.
        checkBox.setSourceProperty("Selected");
        checkBox.setSourceObject(this);
        panel.addAligned(checkBox, LayoutContainer.Alignment.CENTRED);
        panel.setStretchColumn(1);

        return panel;
    }

    public void setItem(T item)
    {
        this.item = item;
    }

    public void setSelectable(ItemListAdapter.ItemState selectable)
    {
        switch (selectable)
        {
            case ENABLED:
                checkBox.setVisible(true);
                checkBox.setPxEnabled(true);
                break;

            case DISABLED:
                checkBox.setVisible(true);
                checkBox.setPxEnabled(false);
                break;

            // HIDDEN also disables the label, so setSelected refuses changes for hidden rows as
            // well as disabled ones.
            case HIDDEN:
                checkBox.setVisible(false);
                checkBox.setPxEnabled(false);
                break;

            default:
                break;
        }
    }

    /**
     * Passes the selected flag for this item to the model's selected set, and ignores the call
     * while the label is disabled.
     */
    public void setSelected(boolean selected)
    {
        // Can't select disabled items
        if (!checkBox.getPxEnabled())
        {
            return;
        }

        ExtendedHashSet<T> items = selectionModel.getSelectedItems();
        items.setMembership(item, selected);
    }
}
