/*
 * List adapter for ReadCode items. Filter text goes to CodeSearch, the matched strings are
 * resolved to primary ReadCode entries, labels come from descriptionOf, and no item is a
 * favourite.
 */
package app.clinical;

import android.content.Context;

public class ReadCodeListAdapter extends FilterableListAdapter<ReadCode> {
	private CodeSearch lookup = new CodeSearch();

	public ReadCodeListAdapter(Context context) {
		super(context);
	}

	@Override
	protected SmartList<ReadCode> filterItems(String filter) {
		SmartList<String> clinical = lookup.searchCodes(filter);
		return ReadCode.resolvePrimary(clinical);
	}

	@Override
	protected String labelFor(ReadCode pair) {
		return ReadCode.descriptionOf(pair);
	}

	@Override
	protected boolean isFavourite(ReadCode pair) {
		return false;
	}

	public CodeSearch getLookup() {
		return lookup;
	}

}
