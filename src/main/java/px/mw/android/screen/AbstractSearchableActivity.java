package px.mw.android.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.LayoutArrayAdapter;
import px.mw.android.util.AppContextHelper;

import app.clinical.Consumer;
import app.clinical.SmartList;

public abstract class AbstractSearchableActivity<I> extends OfflineAwareActivity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Full, unfiltered list that every filtering pass starts from; setAllItems and
     * restoreSearchState replace it.
     */
    private SmartList<I> items = new SmartList();
    private ListView listView = null;
    protected SearchView searchView = null;
    private Consumer<I> callback = null;

    public abstract LayoutArrayAdapter<I> createAdapter(SmartList<I> allItems);
    public abstract SmartList<I> filterItems(SmartList<I> allItems);

    /**
     * Only valid after onCreateImpl has looked up the search view.
     */
    public String getSearchQuery() {
        return searchView.getQuery().toString();
    }

    /**
     * Builds a new adapter on every call rather than updating the existing one in place.
     */
    public void refreshList() {
        SmartList<I> filteredItems = filterItems(items);
        LayoutArrayAdapter<I> adapter = createAdapter(filteredItems);
        listView.setAdapter(adapter);
    }

    public void restoreSearchState(Bundle savedInstanceState) {
        // A missing key falls back to an empty query, and passing false sets the text without
        // submitting it, so onQueryTextSubmit does not run here.
        CharSequence query = savedInstanceState.getCharSequence("px.mw.android.pxsabstractsearchableactivity_searchtext", "");
        searchView.setQuery(query, false);

        items = (SmartList<I>) AppContextHelper.getBundleValueOrNull("px.mw.android.pxsabstractsearchableactivity_allitems",savedInstanceState);
        // A bundle without saved items leaves an empty list instead of null, so refreshList can
        // still filter it.
        items = items != null ? items : new SmartList();

        // Replaces the callback read from the intent in onCreateImpl; it becomes null if no
        // callback was saved.
        callback = (Consumer<I>) AppContextHelper.getBundleValueOrNull("px.mw.android.pxsabstractsearchableactivity_callback",savedInstanceState);
    }

    @Override
    public boolean onClose() {
        // Keeps the search field expanded instead of letting it collapse; returning true consumes
        // the close event.
        searchView.setIconified(false);
        searchView.clearFocus();
        return true;
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        listView = (ListView) findView(R.id.pxsabstractsearchactivity_listview);
        listView.setOnItemClickListener(this);

        searchView = (SearchView) findView(R.id.pxsabstractsearchactivity_searchview);
        searchView.setIconified(false);
        searchView.setOnCloseListener(this);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(this);

        listView.setOnItemClickListener(this);

        // When this is null, onItemClick returns the tapped item through setResult instead.
        callback = (Consumer<I>) AppContextHelper.getIntentValue("px.mw.android.pxsabstractsearchableactivity_callback",getIntent());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read from the adapter, so position indexes the filtered list, not the full items list.
        Object valueToReturn = parent.getItemAtPosition(position);
        if (callback != null){
            callback.accept((I)valueToReturn);
        } else {
            Intent intent = new Intent();
            // The caller that started this screen for a result receives the item under the
            // search-result key, together with RESULT_OK.
            AppContextHelper.putObjectInIntent("px.mw.android.pxsabstractsearchableactivity_intentsearchresult", valueToReturn, intent);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Typing alone does not refilter; the list updates on submit unless a subclass overrides
        // this.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Drops focus from the field before rebuilding the list for the submitted query.
        searchView.clearFocus();
        refreshList();
        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restoreSearchState(savedInstanceState);
        }
        // Runs even without saved state and rebuilds the list from whatever items already holds.
        refreshList();
        if (savedInstanceState != null) {
            super.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that restoreSearchState can put the query back without submitting it.
        outState.putCharSequence("px.mw.android.pxsabstractsearchableactivity_searchtext", searchView.getQuery());
        AppContextHelper.putObjectInBundleIfNotNull("px.mw.android.pxsabstractsearchableactivity_allitems",items,outState);
        AppContextHelper.putObjectInBundleIfNotNull("px.mw.android.pxsabstractsearchableactivity_callback",callback,outState);
    }

    public void setAllItems(SmartList<I> items) {
        this.items = items;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxsabstractsearchactivity;
    }
}
