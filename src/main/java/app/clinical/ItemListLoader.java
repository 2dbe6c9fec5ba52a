/*
 * Filterable list of drugs. The filter text goes to DrugSearch.searchDrugsPreferred with
 * exactMatch false, labels are full names, and flagged drugs count as favourites.
 */
package app.clinical;

import android.content.Context;

public class ItemListLoader extends FilterableListAdapter<MultiLexDrug>
{
    private boolean exactMatch = false;

    public ItemListLoader(Context context)
    {
        super(context);
    }

    @Override
    protected SmartList<MultiLexDrug> filterItems(String filterText)
    {
        return DrugSearch.searchDrugsPreferred(filterText, exactMatch);
    }

    @Override
    protected String labelFor(MultiLexDrug item)
    {
        // A null item gets an empty label.
        return (item != null ? item.getFullName() : "");
    }

    @Override
    protected boolean isFavourite(MultiLexDrug item)
    {
        return item.isFlagged();
    }
}
