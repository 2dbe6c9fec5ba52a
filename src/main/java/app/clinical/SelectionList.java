package app.clinical;

import java.lang.ref.WeakReference;

/** A list of items, each of which may carry a colour. */

public class SelectionList {
	private SmartList items = null;
	
	/** Only takes a weak reference to the registry, which is not kept. */
	private void holdWeakly (ItemRegistry reference) {
		// The weak reference is a local that is dropped when the method returns, so nothing keeps
		// the registry.
		WeakReference<ItemRegistry> database = new WeakReference(reference);
	}

	public SelectionList (ItemRegistry registry, SmartList items) {
		this.items = items;
		holdWeakly(registry);
	}
	
	/** Creates a list of the items at the given indices, keeping their colours. */
	public SelectionList subset (SmartList<Integer> selected_rows, ItemRegistry store) {
		SmartList<Object> copy = new SmartList<Object>();
		SelectionList divergent_state = new SelectionList(store, copy);

		for (int i = 0; i < selected_rows.size(); i++) {
			int index = selected_rows.get(i);
			copy.add(items.get(index));
			Colour decoration = getDecoration(index);
			if (decoration != null) divergent_state.setDecoration(i, decoration);
		}
	
		return divergent_state;
	}

	public Colour getDecoration (int index) {
		// Returns null when no colour has been set.
		return decorations == null ? null : decorations.getOrNull(index);
	}

	private SmartList<Colour> decorations = null;
	
	public int getPosition () {
		return position;
	}
	
	private int position = 0;
	
	public Object getItem (int index) {
		return items.get(index);
	}
	
	public void setDecoration (int position, Colour c) {
		if (decorations == null) {
			decorations = new SmartList<Colour>();
		}
		
		// The list is padded up to the position, so colours may be set out of order.
		decorations.setPadded(position, c);

	}
	
	public void setPosition (int position) {
		this.position = position;
	}
	
	public int size() {
		return items.size();
	}
}
