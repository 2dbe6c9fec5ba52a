/*
 * A reference-data widget for read codes whose list adapter, created here, also supplies the code
 * search returned to callers; clearing the selection sets the selected item to null.
 */
package android.screen.arch;

import android.content.Context;

import app.clinical.CodeSearch;
import app.clinical.ReadCode;
import app.clinical.ReadCodeListAdapter;
import app.clinical.ReadCodeFieldControl;

public final class ReadCodeSearchView extends PxReferenceDataWidget<ReadCode, ReadCodeListAdapter> implements ReadCodeFieldControl
{
    public ReadCodeSearchView(Context context)
    {
        super(context);
    }

    @Override
    public CodeSearch getReadCodeSearch()
    {
        return getAdapter().getLookup();
    }

    @Override
    public void clearSelection()
    {
        setSelectedItem(null);
    }

    @Override
    protected ReadCodeListAdapter createAdapter()
    {
        return new ReadCodeListAdapter(getContext());
    }
}
