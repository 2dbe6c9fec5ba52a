/*
 * Full screen picker over the location hierarchy, opened through showSingle or showMulti, which
 * set the callbacks and title before the screen is routed. createAdapter builds a searchable tree
 * from all locations grouped by parent id. In single mode a chosen row reaches bind, which calls
 * onSelected and closes the screen; in multi mode canRefresh hands the selected locations to
 * onConfirm. The header's text field is bound to the tree's search in hideFabButton, and its clear
 * button sends ClearSearch to onButtonPressed.
 */
package app.clinical;

public final class LocationPicker extends
        SearchableListScreen<SearchableTree<Location>> implements Binder<Location> {

    private String firstNodeTitle = "";
    private Consumer<Location> onSelected = null;
    private Consumer<SmartList<Location>> onConfirm = null;
    private SearchableTree<Location> locationList = null;
    private ExtendedHashSet<Location> preselected = null;
    private TextInputField searchField = null;
    private boolean multiSelect = false;

    private LocationPicker(boolean multiSelect) {
        this.multiSelect = multiSelect;
        setTitleFormatted(this.multiSelect ? "Select Locations"
                : "Select Location");
    }

    public static void showSingle(String title, Consumer<Location> onSelected) {
        LocationPicker picker = new LocationPicker(false);
        picker.onSelected = onSelected;
        picker.firstNodeTitle = title;
        ScreenRouter.openScreen(picker);
    }

    public static void showMulti(ExtendedHashSet<Location> preselected,
            String title,
            Consumer<SmartList<Location>> onConfirm) {
        LocationPicker picker = new LocationPicker(true);
        picker.preselected = preselected;
        picker.onConfirm = onConfirm;
        picker.firstNodeTitle = title;
        ScreenRouter.openScreen(picker);
    }

    private SmartList<CheckableNode<Location>> getLocations() {
        MultiValueMap<String, SmartList<Location>> locations = MultiValueMap.groupBy(
                Location.getAll(), Location.PARENT_ID_KEY);
        SmartList<CheckableNode<Location>> items = new SmartList<CheckableNode<Location>>();
        // A non-blank title adds a leading node with no location; an empty title, the default,
        // adds none.
        if (!StringUtils.isBlank(firstNodeTitle))
            items.add(new CheckableNode(null, firstNodeTitle));
        // The top level locations all have a parent uniqueId of ffffffffffffffff
        addLocations(items, locations.getListOrEmpty("ffffffffffffffff"),
                locations);
        return items;

    }

    /**
     * Recursively adds each location and its children, taken from nestedLocations by the
     * location's unique id. It returns true if any location in this list is a reserved place type
     * or has such a descendant, and a node is pre-checked when its children returned true.
     * Example: A has child B (reserved), which has child C; C's call returns false so B stays
     * unchecked, B's list returns true so A is checked. Parent links must not form a cycle, or the
     * recursion never ends.
     */
    private boolean addLocations(SmartList<CheckableNode<Location>> tree,
            SmartList<Location> locations,
            MultiValueMap<String, SmartList<Location>> nestedLocations) {
        boolean autoSelectParent = false;
        for (int n = 0; n < locations.size(); n++) {
            Location location = locations.get(n);
            String parentId = location.getUniqueId();
            String name = location.getDescription();
            if (location.isReservedPlaceType())
                autoSelectParent = true;
            CheckableNode node = new CheckableNode<Location>(location, name);
            tree.add(node);
            boolean selectParent = addLocations(node.getChildren(),
                            nestedLocations.getListOrEmpty(parentId),
                            nestedLocations);
            if (selectParent) {
                autoSelectParent = true;
                node.setChecked(true);
            }
        }
        return autoSelectParent;
    }

    @Override
    public boolean canRefresh() {
        // Returns true in both modes; only in multi mode does it first pass the tree's current
        // selection to onConfirm.
        if (multiSelect) {
            SmartList<Location> locations = locationList.getSelectedItems();
            onConfirm.accept(locations);
        }
        return true;
    }

    @Override
    public void showFabButton() {
        locationList.refreshSearchField();
        super.showFabButton();
    }

    @Override
    public boolean onButtonPressed(String name) {
        if (name.equals("ClearSearch"))
            locationList.clearSearch();
        else
            return super.onButtonPressed(name);
        return true;
    }

    @Override
    public void hideFabButton() {
        super.hideFabButton();
        locationList.bindSearchField(searchField);
    }

    @Override
    protected SearchableTree<Location> createAdapter() {
        // Kept in locationList because the fab and button handlers use it; they assume
        // createAdapter has already run.
        locationList = new SearchableTree<Location>(this, getLocations(), this);
        locationList.setParentsSelectable(true);
        locationList.setGhostTextTx("There are no locations available.");
        locationList.setMultiSelect(multiSelect);
        ExtendedHashSet<Location> preselected = this.preselected;
        if (preselected != null)
            locationList.setSelectedItems(preselected);
        return locationList;
    }

    @Override
    public void bind(Location data, ActionContainer container) {
        // Single-select path: onSelected is only set by showSingle.
        onSelected.accept(data);
        popOrFinish();
    }

    @Override
    protected ViewItem createHeader() {
        searchField = createToggleTx(false, "Search");
        IconWidget clear = createImageButton("blue_cross",
                IconWidget.IconSize.MEDIUM,
                IconWidget.IconColour.PRIMARY);
        clear.setActionCommand("ClearSearch");
        LayoutContainer layout = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        layout.setStretchColumn(1);
        layout.addChild(searchField);
        layout.addAligned(clear, LayoutContainer.Alignment.CENTRED);
        return layout;
    }
}
