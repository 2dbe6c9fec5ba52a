/*
 * Autocomplete field for LabelledCode items that shows each item's alternate code. A click opens
 * the reference-data search for the PxReferenceDataWidget that holds the field.
 */
package android.screen.arch;

import android.content.Context;
import android.view.View;

import px.mw.android.screen.widget.PxAutoCompleteWidget;

import app.clinical.LabelledCode;
import app.clinical.SmartList;

class ReferenceDataAutoComplete<T extends LabelledCode> extends PxAutoCompleteWidget<T>
{


//============================================================================================================
// PUBLIC FUNCTIONS
//============================================================================================================
public ReferenceDataAutoComplete(Context context)
{
	super(context);
	// Starts with an empty action list.
	setActionsFromListData(new SmartList<>());
}


@Override
public String getDisplayText(T item)
{
	// A null item shows as an empty string.
	return item == null ? "" : item.getAlternateCode();
}


//============================================================================================================
// EVENT HANDLERS
//============================================================================================================
@Override
public void onClick(View v)
{
	// getTextInputLayout must be a PxReferenceDataWidget, otherwise the cast throws.
	PxSAndroidReferenceDataSearch.launch((PxReferenceDataWidget) getTextInputLayout());
}


}
