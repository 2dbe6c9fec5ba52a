/*
 * One entry of a PxSpinner list, holding its value and a reference to the owning spinner; clicking
 * the entry selects that value through spinner.selectValue.
 */
package px.mw.android.screen.widget;

import android.view.View;

import app.clinical.ListItem;

public class PxSpinnerItem<K> extends ListItem {

	private PxSpinner<K> spinner = null;
	private K value = null;


	protected PxSpinnerItem(PxSpinner<K> parentSpinner, K elementValue, String shownText) {
		super(shownText, 0);
		this.value = elementValue;
		this.spinner = parentSpinner;
	}


	@Override
	protected void onItemClick(View callerView) {
		spinner.selectValue(value);
	}


	public K getValue() {
		return value;
	}


	/**
	 * Used after state restore to re-link the entry to the live spinner.
	 */
	public void setSpinner(PxSpinner<K> spinner) {
		this.spinner = spinner;
	}


}
