/*
 * Non-clickable list entry with empty text, indent level 2 and the separator layout as its badge
 * value; binding and clicks do nothing.
 */
package app.clinical;

import android.view.View;

import px.mw.android.aihealth.patient.chnlive.production.R;

public final class SeparatorItem extends ListItem {

	public SeparatorItem() {
		super("", -1);
		setIndentLevel(2);
		setBadgeValue(R.layout.pxnavigationactionseparator);
	}

	@Override
	public void bind(View view) {
	}

	@Override
	protected void onItemClick(View clicked) {
	}
}
