/*
 * Base for form fields whose inner edit text is also a data-bound component. Hint text goes to the
 * field's own hint, custom validation reports no error, and each subclass supplies its own list
 * data handling.
 */
package android.screen.arch;

import android.content.Context;
import android.widget.EditText;

import app.clinical.DataConnectComponent;
import app.clinical.FormField;
import app.clinical.PairList;

public abstract class AbstractEditField<T extends EditText & DataConnectComponent> extends FieldBase<T> implements FormField
{
    public AbstractEditField(Context context)
    {
        super(context);
    }

    @Override
    public abstract <T2> void setListData(PairList<T2> entries);

    @Override
    public void setHintText(String value)
    {
        setHint(value);
    }

    @Override
    protected String getValidationError()
    {
        return null;
    }
}
