/*
 * A search screen for reference data that filters a PxReferenceDataWidget's own adapter instead of
 * an item list. launch puts the widget in the intent, and onCreateImpl reads it back and focuses
 * the search field. onSaveInstanceState and restoreSearchState carry the widget through saved
 * state. Each query change rebuilds the list from the widget's adapter filtered by the query, and
 * a click sets the chosen code on the widget and closes the screen.
 */
package android.screen.arch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.AbstractSearchableActivity;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.widget.LayoutArrayAdapter;
import px.mw.android.util.AppContextHelper;

import app.clinical.FilterableListAdapter;
import app.clinical.LabelledCode;
import app.clinical.SmartList;

@SuppressWarnings("WeakerAccess")
public class PxSAndroidReferenceDataSearch<T extends LabelledCode, W extends PxReferenceDataWidget<T, ? extends FilterableListAdapter>>
        extends AbstractSearchableActivity
{
    public static void launch(PxReferenceDataWidget widget)
    {
        BaseActivity current_activity = PxApplication.getCurrentActivity();
        Intent search_intent = new Intent(current_activity, PxSAndroidReferenceDataSearch.class);
        AppContextHelper.putObjectInIntent(WIDGET_KEY, widget, search_intent);
        current_activity.startActivityNewInstanceMaintainingBackStack(search_intent);
    }

    @Override
    public SmartList filterItems(SmartList items) { return null; }

    @Override
    public LayoutArrayAdapter createAdapter(SmartList items)
    {
        // The items argument is ignored: the widget's adapter is reused and its filter runs with
        // the current query. Android's Filter.filter works asynchronously, so the adapter's rows
        // change after this returns.
        String search_query = getSearchQuery();
        FilterableListAdapter adapter = widget.getAdapter();
        adapter.getFilter().filter(search_query);
        return adapter;
    }

    @Override
    public void restoreSearchState(Bundle savedInstanceState)
    {
        // widget is set before the superclass restores its state, because createAdapter
        // dereferences it.
        widget = (W) AppContextHelper.getActivityValue(this, savedInstanceState, WIDGET_KEY);
        super.restoreSearchState(savedInstanceState);
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState)
    {
        super.onCreateImpl(savedInstanceState);

        Intent intent = getIntent();
        widget = AppContextHelper.getIntentValueOrNull(WIDGET_KEY, intent);

        findView(R.id.pxsabstractsearchactivity_searchview).requestFocus();
    }


    @Override
    public void onItemClick(AdapterView parent, View view, int position, long unused)
    {
        T lc = (T) parent.getItemAtPosition(position);
        widget.setSelectedItem(lc);
        finish();
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        refreshList();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        AppContextHelper.putActivityValue(this, bundle, WIDGET_KEY, widget);
    }

    private static final String WIDGET_KEY = "px.mw.android.PxSAndroidReadCodeSearch.WIDGET_KEY";

    private W widget = null;
}
