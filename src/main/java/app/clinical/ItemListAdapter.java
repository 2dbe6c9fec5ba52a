package app.clinical;

/**
 * Wraps each widget made by createWidget in a SelectableListItem. selectedItems is kept in step with the
 * source by refreshItems and filterItems.
 */
public abstract class ItemListAdapter<L extends ViewItem, T> extends ListAdapter<SelectableListItem<L, T>, T> {

    private ExtendedHashSet<T> selectedItems = new ExtendedHashSet<T>();
    private boolean selectable = false;

    public ItemListAdapter(Screen screen, SmartList<T> source) {
        this(screen, source, true);
    }

    /**
     * The two-argument constructor passes true.
     */
    public ItemListAdapter(Screen screen, SmartList<T> source, boolean selectable) {
        super(screen, source);

        this.selectable = selectable;
    }

    @Override
    public final SelectableListItem<L, T> createLayout(Screen screen, int type) {
        return new SelectableListItem<L, T>(screen, type, this, selectable);
    }

    public abstract L createWidget(Screen screen, int type);

    public abstract void bindWidget(L widget, T item);

    protected ItemState getItemState(int type, T item) {
        return ItemState.ENABLED;
    }

    protected boolean isItemHeader(int position) {
        return false;
    }

    public ExtendedHashSet<T> getSelectedItems() {
        return selectedItems;
    }

    /**
     * The item is set on the holder before binding, and the state is applied after, so
     * getItemState sees the bound item.
     */
    @Override
    public final void bindItem(SelectableListItem<L, T> view, T item) {
        L widget = view.getWidget();

        view.setItem(item);

        bindWidget(widget, item);

        ItemState state = getItemState(view.getItemType(), item);
        view.setSelectable(state);

        Screen.reloadWidgets(view);
    }

    public void refreshItems() {
        // Replaces selectedItems with a fresh set of the current items; earlier entries are dropped.
        selectedItems = new ExtendedHashSet<T>(getItems());
    }

    /**
     * Changes the source, then keeps in selectedItems only the entries the new list contains, compared
     * with contains.
     */
    public final void filterItems(SmartList<T> items) {
        setItems(items);

        ExtendedHashSet<T> filtered = new ExtendedHashSet<T>();

        for (T item : selectedItems) {
            if (items.contains(item))
                filtered.add(item);
        }

        selectedItems = filtered;
    }

    @Override
    public boolean isDraggable() {
        return true;
    }

    @SuppressWarnings("unused")
    protected enum ItemState {
        ENABLED,
        DISABLED,
        HIDDEN
    }
}
