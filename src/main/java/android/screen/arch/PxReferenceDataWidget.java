package android.screen.arch;

import android.content.Context;

import app.clinical.FilterableListAdapter;
import app.clinical.LabelledCode;

/**
 * Reference Data widget, backed by autocomplete. The Generic class is to allow
 * for different adapter types.
 *
 * @param <T>       The LabelledCode class.
 * @param <A>       The adapter class.
 */
@SuppressWarnings("WeakerAccess")
public abstract class PxReferenceDataWidget<T extends LabelledCode, A extends FilterableListAdapter<T>>
        extends FieldBase<ReferenceDataAutoComplete<T>>
{
    public PxReferenceDataWidget(Context context) {
        super(context);

        // createAdapter runs while this constructor runs, before any subclass field initialisers,
        // so it must not depend on subclass fields.
        adapter = createAdapter();
    }

    protected abstract A createAdapter();

    @Override
    protected ReferenceDataAutoComplete createEditText(Context context) { return new ReferenceDataAutoComplete<T>(context); }

    @Override
    protected String getValidationError() { return null; }

    public void setHintText(String hint) {
        setHint(hint);
    }

    public A getAdapter() { return adapter; }

    /**
     * Pushing the choice to the source and then reloading from it makes the field show what the
     * source actually holds.
     */
    public void setSelectedItem(T item)
    {
        getEditText().setSelected(item);
        pushChoiceToSource();
        loadChoiceFromSource();
    }

    private A adapter = null;
}
