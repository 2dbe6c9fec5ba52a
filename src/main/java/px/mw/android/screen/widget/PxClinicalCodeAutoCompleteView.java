/*
 * Autocomplete view whose search adapter is a ClinicalCodeAdapter, which newAdapter obtains
 * through the overridable createAdapter.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;

import tpp.ClinicalCodeAdapter;
import tpp.ReadCodeSearch;
import tpp.SearchAdapter;

/**
 * Autocompletion for clinical codes.
 */
public class PxClinicalCodeAutoCompleteView extends AutoCompleteBase {

	protected ClinicalCodeAdapter createAdapter() {
		return new ClinicalCodeAdapter(getContext());
	}

	public PxClinicalCodeAutoCompleteView(Context context) {
		super(context);
	}
	
	@Override
	protected SearchAdapter newAdapter() {
	    return createAdapter();
	}
	
	public PxClinicalCodeAutoCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReadCodeSearch getReadCodeSearch() {
		// The cast relies on createAdapter, or any override of it, returning a
		// ClinicalCodeAdapter; the result is that adapter's current search.
		return ((ClinicalCodeAdapter) getAdapter()).getSearch();
	}
	

}
