/*
 * A search screen that picks a value for a PxSpinner. launch stores the title, the spinner and the
 * selectable pairs in an intent, and onCreateImpl reads the spinner back. onSaveInstanceState
 * saves the spinner under a separate bundle key when it is set, and restoreSearchState reads it
 * back. A click selects the row's key on the spinner and closes the screen.
 */
package android.screen.arch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import px.mw.android.screen.PxSSearchableActivityMapping;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.widget.PxSpinner;
import px.mw.android.util.AppContextHelper;

import app.clinical.ActivityViewHost;
import app.clinical.KeyValueItem;
import app.clinical.SmartList;

@SuppressWarnings("WeakerAccess")
public class PxAppSearchableComboBoxActivity<K> extends PxSSearchableActivityMapping<K> {

    public static <E> void launch(ActivityViewHost activityViewHost, String itemTypeText, SmartList<KeyValueItem<E, String>> selectables, PxSpinner spinnerToUpdate)
    {
        BaseActivity currentActivity = activityViewHost.getPxActivity();
        Intent searchIntent = new Intent(currentActivity, PxAppSearchableComboBoxActivity.class);
        searchIntent.putExtra("px.mw.android.pxsabstractgeneralsearchableactivity_titlekey", itemTypeText);
        // The spinner travels under WIDGET_KEY in the intent but under BUNDLE_WIDGET in saved
        // state, so the two keys are not interchangeable.
        AppContextHelper.putObjectInIntent(WIDGET_KEY, spinnerToUpdate, searchIntent);
        AppContextHelper.putObjectInIntent("px.mw.android.pxsabstractgeneralsearchableactivity_itemsintentkey", selectables, searchIntent);
        currentActivity.startActivityNewInstanceMaintainingBackStack(searchIntent);
    }

    private PxSpinner<K> widget = null;

    @Override
    public void restoreSearchState(Bundle savedInstanceState) {
        super.restoreSearchState(savedInstanceState);

        widget = AppContextHelper.getBundleValueOrNull(BUNDLE_WIDGET, savedInstanceState);
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);

        Intent intent = getIntent();
        widget = AppContextHelper.getIntentValueOrNull(WIDGET_KEY, intent);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Only the key (first) reaches the spinner; the label half is only what the list
        // displayed.
        KeyValueItem<K, String> pair = (KeyValueItem) parent.getItemAtPosition(position);
        K k = pair.getFirst();
        widget.selectValue(k);

        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Nothing is written when widget is null, so a later restore from that bundle finds no
        // value under BUNDLE_WIDGET.
        AppContextHelper.putObjectInBundleIfNotNull(BUNDLE_WIDGET, widget, bundle);
    }

    private static final String WIDGET_KEY = "px.mw.android.PxSSearchableActivityMapping.WIDGET_KEY";
    private static final String BUNDLE_WIDGET = "px.mw.android.PxSSearchableActivityMapping.BUNDLE_WIDGET";
}
