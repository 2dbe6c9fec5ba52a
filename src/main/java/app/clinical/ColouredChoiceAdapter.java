/*
 * Adapts ReadCode items to rows that show their description, gives checked rows colours from a
 * repeating list, and maps a ListView's checked positions to code strings and back.
 */
package app.clinical;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;

import java.util.Collection;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.LayoutArrayAdapter;
import px.mw.android.screen.widget.PxColouredCheckedTextView;

public final class ColouredChoiceAdapter extends LayoutArrayAdapter<ReadCode>
{
	private SmartList<Integer> checkedTextColors = null;	
	
	public ColouredChoiceAdapter(
		Context context, SmartList<ReadCode> readCodes, SmartList<Integer> checkedTextColors, int layoutId)
	{
		super(context, readCodes, layoutId);
		this.checkedTextColors = checkedTextColors;
	}
		
	@Override
	public void bindView(View view, int pos)
	{
		bindText(view, R.id.text1, getItem(pos).getDescriptionText());	
		
		if (checkedTextColors != null)
		{
			// Colours repeat by position, so with three colours row 4 uses index 1. The row view
			// must be a PxColouredCheckedTextView for the cast to work.
			int colorIdx = (pos % checkedTextColors.size());
			int color = checkedTextColors.intAt(colorIdx);

			PxColouredCheckedTextView textView = (PxColouredCheckedTextView)view;
			
			textView.setCheckedTextColor(color);
		}
	}
	
	/**
	 * Returns the codes of the checked rows in adapter order.
	 */
	public SmartList<String> getCheckedItems(ListView listView)
	{
		SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions(); 		
		SmartList<String> checkedItems = new SmartList<String>();	
		int size = getCount();
			
		for (int i = 0; i < size; i++)
		{
			if (checkedItemPositions.get(i)) 
			{						
				ReadCode code = getItem(i);	
				checkedItems.add(code.getCode());		
			}
		}
		
		return checkedItems;
	}
	
	/**
	 * Sets every row explicitly, so a row whose code is not in codes is unchecked rather than left
	 * as it was.
	 */
	public void setCheckedItems(Collection<String> codes, ListView listView)
	{
		int size = getCount();
		
		for (int i = 0; i < size; i++)
		{
			ReadCode code = getItem(i);
			
			if (codes.contains(code.getCode()))
			{
				listView.setItemChecked(i, true);
			}	
			else
			{
				listView.setItemChecked(i, false);
			}
		}
	}
}
