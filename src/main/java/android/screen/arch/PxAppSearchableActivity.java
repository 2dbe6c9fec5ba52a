/*
 * A search screen that lists values with string labels and passes the chosen value to a Consumer.
 * launch packs the title, items, consumer and transition flag into an intent, and onCreateImpl
 * reads the consumer and flag back from it. onSaveInstanceState writes both into the bundle, and
 * restoreSearchState reads them again. On a click, onItemClick logs the label and gives the key to
 * the consumer, either at once or after the screen finishes.
 */
package android.screen.arch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import px.mw.android.PxApplication;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.PxSSearchableActivityMapping;
import px.mw.android.util.AppContextHelper;

import app.clinical.InteractionLogger;
import app.clinical.KeyValueItem;
import app.clinical.Consumer;
import app.clinical.SmartList;

@SuppressWarnings("WeakerAccess")
public class PxAppSearchableActivity<T> extends PxSSearchableActivityMapping<T> {

    /**
     * The title and items go under the literal keys the superclass reads, while the consumer goes
     * under this class's own key. When controlsScreenTransition is true, onItemClick calls the
     * consumer directly and leaves the screen open.
     */
    public static <T> void launch(String title, SmartList<KeyValueItem<T, String>> items, Consumer<T> selectAction, boolean controlsScreenTransition) {
        BaseActivity currentActivity = PxApplication.getCurrentActivity();
        Intent searchIntent = new Intent(currentActivity, PxAppSearchableActivity.class);
        searchIntent.putExtra("px.mw.android.pxsabstractgeneralsearchableactivity_titlekey", title);
        AppContextHelper.putObjectInIntent("px.mw.android.pxsabstractgeneralsearchableactivity_itemsintentkey", items, searchIntent);
        AppContextHelper.putObjectInIntent(BUNDLE_CONSUMER, selectAction, searchIntent);
        searchIntent.putExtra(BUNDLE_ACTION_CONTROLS_SCREEN_TRANSITION, controlsScreenTransition);
        currentActivity.startActivityNewInstanceMaintainingBackStack(searchIntent);
    }

    private Consumer<T> consumer = null;
    private boolean controlsScreenTransition = false;

    @Override
    public void restoreSearchState(Bundle savedInstanceState) {
        super.restoreSearchState(savedInstanceState);

        consumer = AppContextHelper.getBundleValueOrNull(BUNDLE_CONSUMER, savedInstanceState);
        controlsScreenTransition = savedInstanceState.getBoolean(BUNDLE_ACTION_CONTROLS_SCREEN_TRANSITION);
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);

        Intent intent = getIntent();
        consumer = AppContextHelper.getIntentValueOrNull(BUNDLE_CONSUMER, intent);

        // With no intent, the flag keeps whatever value the field already holds.
        if (intent != null) {
            controlsScreenTransition = intent.getBooleanExtra(BUNDLE_ACTION_CONTROLS_SCREEN_TRANSITION, false);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Each row is a key/label pair: the label (second) is logged and the key (first) is what
        // the consumer receives.
        KeyValueItem<T, String> pair = (KeyValueItem) parent.getItemAtPosition(position);
        InteractionLogger.logMessage(pair.getSecond());
        T value = pair.getFirst();

        if (controlsScreenTransition) {
            consumer.accept(value);
        }
        else {
            finish();

            // Pass the value on once the search screen has been finished.
            final T postValue = value;
            // Posting to the main thread runs the consumer after this click handler returns, so it
            // acts only once finish has been requested.
            AppContextHelper.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    consumer.accept(postValue);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        AppContextHelper.putObjectInBundle(BUNDLE_CONSUMER, consumer, bundle);
        bundle.putBoolean(BUNDLE_ACTION_CONTROLS_SCREEN_TRANSITION, controlsScreenTransition);
    }

    private static final String BUNDLE_CONSUMER = "PxAppSearchableActivity.BUNDLE_CONSUMER";
    private static final String BUNDLE_ACTION_CONTROLS_SCREEN_TRANSITION = "PxAppSearchableActivity.BUNDLE_ACTION_CONTROLS_SCREEN_TRANSITION";
}
