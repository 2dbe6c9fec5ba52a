/*
 * Adds word-based filtering and intent-driven setup to the searchable list. The items and an
 * optional title come from the launching intent, and a subclass decides for each item whether it
 * matches the query terms.
 */
package px.mw.android.screen;

import android.content.Intent;
import android.os.Bundle;

import px.mw.android.util.AppContextHelper;

import app.clinical.SmartList;
import app.clinical.StringUtils;

public abstract class GeneralSearchableActivity<I> extends AbstractSearchableActivity<I> {

    public abstract boolean matches(I item, SmartList<String> searchTerms);

    @Override
    public SmartList filterItems(SmartList<I> allItems) {
        // Lower-cased before it is split on spaces, so matches always receives lower-case terms.
        String query = getSearchQuery().toLowerCase();
        SmartList<String> searchTerms = StringUtils.split(query, " ");

        // With no terms, the full list object itself is returned, unfiltered.
        if(searchTerms.size() == 0) {
            return allItems;
        }

        SmartList filteredItems = new SmartList();
        for (int i = 0; i < allItems.size(); i++) {
            I item = allItems.get(i);

            if(matches(item, searchTerms)) {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);

        Intent intent = getIntent();

        String title = intent.getStringExtra("px.mw.android.pxsabstractgeneralsearchableactivity_titlekey");
        if(!StringUtils.isBlank(title)) {
            setTitle(title);
        }

        SmartList allItems = (SmartList) AppContextHelper.getIntentValueOrNull("px.mw.android.pxsabstractgeneralsearchableactivity_itemsintentkey", intent);
        // A missing list becomes an empty one, so later filtering never sees null.
        setAllItems(allItems != null ? allItems : new SmartList());
        // Shows the list straight away instead of waiting for the first query submit.
        refreshList();
    }
}
