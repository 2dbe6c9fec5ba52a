/*
 * Exposes a list of RootNodeSource as a WidgetCollection. count and getWidget delegate directly to
 * the list.
 */
package app.clinical;

import java.util.List;

public final class EntryList implements WidgetCollection {

	public EntryList(List<RootNodeSource> items) {
		this.items = items;
	}

	@Override
	public int count() {
		return items.size();
	}

	@Override
	public RootNodeSource getWidget(int index) {
		return items.get(index);
	}

	@Override
	public <T extends RootNodeSource> boolean containsWidget(T question) {
		if (CollectionUtils.isNullOrEmpty(items))
			return false;

		long questionValue = question.getLimit();
		boolean missingValue = question.isEmpty();
		String questionName = null;

		for (int i = 0; i < items.size(); i++) {
			RootNodeSource entry = items.get(i);
			if (missingValue || entry.isEmpty()) {
				// we have two items to compare one of which is blank
				if (missingValue && entry.isEmpty()) {
					// The question's full name is fetched lazily, at most once per call.
					if (questionName == null)
						questionName = question.getFullName();

					if (entry.getFullName().equals(questionName)) {
						return true;
					}
				}
			} else {
				long entryValue = entry.getLimit();
				if (entryValue == questionValue) {
					return true;
				}
			}
		}
		return false;
	}

	private List<RootNodeSource> items = null;

}
