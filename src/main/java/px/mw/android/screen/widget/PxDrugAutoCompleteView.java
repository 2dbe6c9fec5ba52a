/*
 * Drug autocomplete view whose DrugAdapter can hide non-generic entries. The flag is copied to the
 * adapter at construction and on each setHideNonGenerics call, which then filters again on the
 * current text so the suggestions follow the new setting.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;

import tpp.DrugAdapter;
import tpp.SearchAdapter;

public class PxDrugAutoCompleteView extends AutoCompleteBase {
    
    
    private boolean hideNonGenerics = false;
    
    public PxDrugAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyHideSetting();
    }

    protected void applyHideSetting() {
        // In layout editor preview the adapter is left untouched.
        if (!isInEditMode()) {
            // The cast relies on createAdapter, or any override of it, returning a DrugAdapter.
            DrugAdapter a = (DrugAdapter) getAdapter();
            a.setHideNonGenerics(hideNonGenerics);
        }
        
    }

    @Override
    protected SearchAdapter newAdapter() {
        return createAdapter();
    }
    
    protected DrugAdapter createAdapter() {
        return new DrugAdapter(getContext());
    }
    
    public void setHideNonGenerics(boolean hideNonGenerics) {
        this.hideNonGenerics = hideNonGenerics;
        ((DrugAdapter) getAdapter()).setHideNonGenerics(hideNonGenerics);
        ((DrugAdapter) getAdapter()).getFilter().filter(getText(), this);
    }
}
