package app.clinical;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.screen.widget.LayoutArrayAdapter;
import px.mw.android.screen.widget.PxImageView;

/**
 * A ListAdapter that as well as showing stuff in a ListView, also 
 * provides a Filter that replaces its contents with the items 
 * matching a typed query.
 */
public class FilterableListAdapter<T extends LabelledCode> extends LayoutArrayAdapter<T> {

	/** Maintains the state for this filter. */
	private Filter filter = null;

	/**
	 * Creates a new empty filterable list adapter.
	 * 
	 * @param context
	 */
	public FilterableListAdapter(Context context) {
		// With null initial data the adapter starts empty.
		this(context, null);
	}

	@Override
	public void bindView(View view, int position) {
		TextView itemLabel = (TextView) view.findViewById(R.id.pxsimplelistitemmultiline_textview);
		LabelledCode itemData = (LabelledCode) getItem(position);
		// The row shows the alternate code, not the text from labelFor.
		itemLabel.setText(itemData.getAlternateCode());

		PxImageView favoriteIndicatorIcon = (PxImageView) view.findViewById(R.id.pxsimplelistitemmultiline_favouriteicon);
		// The favourite icon is visible only when isFavourite returns true.
		ViewUtils.setVisibility(favoriteIndicatorIcon, isFavourite((T) itemData));
	}

	/**
	 * Returns the filter that updates this adapter's contents.
	 */
	@Override
	public Filter getFilter() {
		return filter;
	}

	/**
	 * Creates a new filterable list adapter that starts out empty.
	 * 
	 * @param context
	 * @param initialData
	 */
	public FilterableListAdapter(Context context, SmartList<T> initialData) {
		// The adapter always starts from a new empty list, and its contents change only through
		// the filter.
		super(context, new SmartList<T>(), R.layout.pxsimplelistitemmultiline);
		this.filter = new Filter() {
			/**
			 * Returns the label of the given item.
			 */
			@Override 
			public CharSequence convertResultToString(Object resultValue) {
				// Filter uses this text when a result is turned back into a string, for example
				// when an entry is chosen in an AutoCompleteTextView.
				return labelFor((T) resultValue);
			}

			/**
			 * Normalizes the typed query and collects the matching items.
			 */
			@Override 
			protected FilterResults performFiltering(CharSequence constraint) {
				// Filter runs this off the UI thread, so filterItems must be safe to call from a
				// background thread.
				String query = StringUtils.normalizeQuery(constraint);
				ArrayList<T> sourceData = filterItems(query);
				FilterResults results = new FilterResults();
				results.values = sourceData;
				results.count = sourceData.size();
				return results;
			}

			/**
			 * Replaces the adapter's contents with the filtered items.
			 */
			@Override 
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Filter runs this on the UI thread. Clearing first means the results replace the
				// contents rather than adding to them.
				clear();
				addAll((SmartList<T>) results.values);
			}
		};
	}

	/**
	 * Returns the label that most accurately represents the item supplied.
	 * Subclasses override this.
	 * 
	 * @param item
	 * @return
	 */
	protected String labelFor(T item) {
		// The base version throws a NullPointerException, so subclasses must override it.
		throw null;
	}
	
	/**
	 * Returns true if <i>item</i> is on the user's favourites list. If it is, 
	 * then an indicator will be displayed. Subclasses override this.
	 * 
	 * @param item
	 * @return
	 */
	protected boolean isFavourite(T item) {
		throw null;
	}

	/**
	 * Returns the items that match <i>query</i>. Subclasses override this.
	 * 
	 * @param query
	 * @return
	 */
	protected SmartList<T> filterItems(String query) {
		throw null;
	}
}
