/*
 * Searchable picker over key/value pairs. Each row shows the value text in black, filtering keeps
 * pairs whose value contains any of the search terms, and unlike the base class the list refilters
 * on every keystroke.
 */
package px.mw.android.screen;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import px.mw.android.aihealth.patient.chnlive.production.R;

import app.clinical.ColorUtil;
import app.clinical.KeyValueItem;
import app.clinical.SmartList;
import app.clinical.StringUtils;
import px.mw.android.screen.widget.LayoutArrayAdapter;

public class PxSSearchableActivityMapping <E> extends GeneralSearchableActivity<KeyValueItem<E, String>> {

	private class ItemAdapter extends LayoutArrayAdapter<KeyValueItem<E, String>> {

		public ItemAdapter(Context context, List<KeyValueItem<E, String>> items, int layoutResourceId) {
			super(context, items, layoutResourceId);
		}
		
		@Override
		public void bindView(View view, int position) {
			TextView textView = (TextView) view.findViewById(R.id.textView);
			KeyValueItem<E, String> items = getItem(position);
			textView.setText(items.getValue());
			textView.setTextColor(ColorUtil.BLACK);
		}
	};
	
	@Override
	public LayoutArrayAdapter createAdapter(SmartList<KeyValueItem<E, String>> filteredItems) {
		// Rows use a layout that must contain a TextView with id textView, which bindView fills.
		return new ItemAdapter(this, filteredItems, R.layout.pxsingletextview);
	}

	@Override
	public boolean matches(KeyValueItem<E, String> keyValueItem, SmartList<String> searchTerms) {
		// A single matching term is enough to keep a pair; the other terms need not match.
		return StringUtils.containsAny(keyValueItem.getValue(), searchTerms);
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// getSearchQuery already holds the new text when this runs, so the list follows each
		// keystroke.
		refreshList();
		return super.onQueryTextChange(query);
	}
}
