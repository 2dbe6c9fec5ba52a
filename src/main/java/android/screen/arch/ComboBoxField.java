/*
 * Wraps a searchable combo edit text in a form field, passing list data straight through to the
 * inner widget.
 */
package android.screen.arch;

import android.content.Context;

import app.clinical.KeyValueItem;
import app.clinical.PairList;
import app.clinical.SmartList;

public class ComboBoxField extends AbstractEditField<SearchableComboEditText>
{
    public ComboBoxField(Context context)
    {
        super(context);
    }

    @Override
    protected SearchableComboEditText createEditText(Context context)
    {
        return new SearchableComboEditText<>(context);
    }

    @Override
    public <T> void setListData(PairList<T> listData)
    {
        getEditText().setListData(listData);
    }

    /**
     * Setting the index moves only the widget. Pushing writes the choice to the bound source, and
     * loading reads it back, so the displayed choice matches what the source now holds.
     */
    public void setSelection(int index)
    {
        getEditText().setSelectedIndex(index);

        // apply the selection
        pushChoiceToSource();
        loadChoiceFromSource();
    }

    public <T> void setListData(SmartList<KeyValueItem<T, String>> listData)
    {
        (getEditText()).setListData(listData);
    }
}
