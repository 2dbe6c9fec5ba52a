/*
 * Base for list preferences that map display keys to option values supplied by subclasses. The
 * options map is built once in the constructor, and its keys, in insertion order, become the list
 * entries. Choosing an entry looks up the matching value and hands it to setOptionValue, then
 * refreshes. Reading maps the current value back to its key by equality.
 */
package px.mw.android.screen.prefs;

import android.content.Context;

import androidx.preference.ListPreference;

import java.util.LinkedHashMap;
import java.util.Map;

import tpp.Log;

public abstract class PxAbstractAndroidListPreference extends ListPreference
        implements PxPreferenceCallback {

    /**
     * A LinkedHashMap keeps insertion order, so entries appear in the order in which createOptions
     * adds them.
     */
    private LinkedHashMap<String, Object> options = null;

    public PxAbstractAndroidListPreference(Context context, String styleResId) {
        super(context);
        // createOptions runs inside the superclass-chain constructor, before subclass field
        // initialisers, so it must not depend on subclass fields.
        options = createOptions();
        c(getLayoutResId());
        String[] keys = options.keySet().toArray(new String[0]);
        a(keys);
        b(keys);

        d(styleResId);
    }

    protected abstract LinkedHashMap<String, Object> createOptions();

    protected abstract int getLayoutResId();

    protected abstract void setOptionValue(Object val);

    protected abstract Object getOptionValue();

    @Override
    protected boolean persistString(String valueText) {
        setOptionValue(options.get(valueText));

        refresh();

        // Always report that the change was accepted.
        return true;
    }

    @Override
    protected final boolean F() {
        return true;
    }

    @Override
    protected final String getPersistedString(String notUsedSupportLibOverride) {
        Object valueToMatch = getOptionValue();
        String key = null;

        for (Map.Entry<String, Object> option : options.entrySet()) {
            Object optionValue = option.getValue();
            key = option.getKey();

            // Values are compared with equals on the option side, so option values must not be
            // null. For example, with options {Low->1, High->2} and a current value of 2, High is
            // returned.
            if (optionValue.equals(valueToMatch)) {
                return key;
            }
        }

        // With no match, the last key visited is returned, or null if the map is empty.
        Log.error("Unable to match preference value [" + valueToMatch + "] to " +
                "string for set of options [" + options.keySet() + "]");
        return key;
    }

    @Override
    public void refresh() {
        String key = getPersistedString(null);
        b(key);
        a(key);
    }

}
