/*
 * A spinner edit text whose click opens a searchable list screen instead of showing suggestions.
 * Incoming list data is sorted before it is stored, and when the bound source holds no choice, the
 * first item is selected on load.
 */
package android.screen.arch;

import android.content.Context;
import android.view.View;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxSpinner;

import app.clinical.KeyValueItem;
import app.clinical.PairList;
import app.clinical.SmartList;
import app.clinical.StringUtils;

class SearchableComboEditText<T> extends PxSpinner<T>
{
    private PairList<?> items = null;

    public SearchableComboEditText(Context context)
    {
        super(context);
    }

    @Override
    public boolean isSuggestionsEnabled()
    {
        return false;
    }

    @Override
    public void loadChoiceFromSource()
    {
        PxSpinner.selectFirstIfMissing(this, items);

        super.loadChoiceFromSource();
    }

    @Override
    public void onClick(View v)
    {
        // Without items, a click only shows the no-items error on the field. Otherwise the
        // layout's hint text becomes the title of the search screen.
        if (items != null && items.size() > 0)
        {
            String title = StringUtils.toDisplayString(getTextInputLayout().getHint());

            PxAppSearchableComboBoxActivity.launch(PxApplication.getCurrentActivity(), title, items, this);
        }
        else
            setErrorText(getResources().getString(R.string.spinner_no_items));
    }

    @Override
    public void setListData(SmartList<KeyValueItem<T, String>> sourceItems)
    {
        // Items are sorted with KeyValueItem.comparator before being wrapped, so the search screen
        // receives them in that order.
        sourceItems.sortBy(KeyValueItem.comparator);

        items = new PairList<>(sourceItems);

        setActionsFromListData(sourceItems);
    }
}
