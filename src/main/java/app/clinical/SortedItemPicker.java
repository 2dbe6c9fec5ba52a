/*
 * Lets the user pick one organisation from a list sorted on sortField and passes the choice to
 * onSelected. show skips the screen when the list holds exactly one item and hands that item over
 * directly. The list is sorted and given to the adapter in hideFabButton, and selectItem reports
 * the choice before closing the screen.
 */
package app.clinical;

import java.util.Comparator;

/**
 * Shows a list of organisations, sorted on a given field, for the user to pick one.
 * A list with a single item is picked without showing the screen.
 *
 */
public final class SortedItemPicker extends SearchableListScreen<SortedItemAdapter> {


    private SmartList<Organisation> items = null;
    private Consumer<Organisation> onSelected = null;
    private String displayField = "";
    private String sortField = "";


    public SortedItemPicker(String title, String displayField, String sortField, SmartList<Organisation> items, Consumer<Organisation> onSelected) {
        setTitle(title);

        this.items = items;
        this.onSelected = onSelected;
        this.displayField = displayField;
        this.sortField = sortField;
    }


    public static void show(String title, String displayField, String sortField, SmartList<Organisation> items, Consumer<Organisation> onSelected) {
        // E.g. a one-item list calls onSelected at once and no screen opens; an empty or longer
        // list opens the screen.
        if (SmartList.hasExactlyOne(items)) {
            onSelected.accept(items.first());
        } else {
            ScreenRouter.openScreen(new SortedItemPicker(title, displayField, sortField, items, onSelected));
        }
    }


    @Override
    public void hideFabButton() {
        super.hideFabButton();

        // Sorts the held list in place, so the caller's list is reordered too.
        items.sortBy(new Comparator<Organisation>() {
            @Override
            public int compare(Organisation a, Organisation b) {
                // Compares the text each organisation gives for sortField, not for displayField.
                String aa = Organisation.getNameOr(a, sortField);
                String bb = Organisation.getNameOr(b, sortField);

                return StringUtils.compareStrings(aa, bb, true);
            }
        });

        getListAdapter().setItems(items);
    }

    @Override
    protected SortedItemAdapter createAdapter() {
        return new SortedItemAdapter(this, onSelected, displayField, sortField);
    }

    public void selectItem(Organisation item) {
        onSelected.accept(item);
        popOrFinish();
    }



}
