package app.clinical;

/**
 * Item list.
 */
public class ItemList {
	/**
	 * Items are kept in insertion order, and getItem indexes into this order.
	 */
	private SmartList<ComponentProperties> items = new SmartList<ComponentProperties>();

	public ItemList() {}

	/**
	 * Create item.
	 * @param label Label of the item.
	 * @param columnSpan Span on the grid the item occupies.
	 * @param dotted Is it dotted to the end?
	 * @param align Alignment of the label.
	 * @return Component properties.
	 */
	public ComponentProperties createItem(String label, int columnSpan, boolean dotted, LayoutContainer.Alignment align) {
		// createItem also appends the item. Passing the result to addItem again would list it
		// twice.
		ComponentProperties props = new ComponentProperties();
		props.setLabel(label);
		props.setSpan(columnSpan);
		props.setFill(dotted);
		props.setAlignment(align);

		addItem(props);
		return(props);
	}

	/**
	 * Add already existing item.
	 * @param item Component properties.
	 */
	public void addItem(ComponentProperties item) {
		items.add(item);
	}

	/**
	 * Create resource bundle equivalent.
	 * @param key Key.
	 * @param columnSpan Span on the grid the item occupies.
	 * @param align How to align.
	 * @return Component properties.
	 */
	public ComponentProperties createLocalisedItem(String key, int columnSpan, LayoutContainer.Alignment align) {
		// The label holds the translated text and the key holds the untranslated text. Dotted is
		// always false here.
		ComponentProperties props = this.createItem(Localizer.translate(key), columnSpan, false, align);
		props.setIgnoredText(key);
		return(props);
	}

	/**
	 * Create resource bundle equivalent - full version.
	 * @param key Key.
	 * @param columnSpan Span on the grid the item occupies.
	 * @param dotted Is it dotted to the end?
	 * @param align How to align.
	 * @param flags Additional flags.
	 * @return Component properties.
	 */
	public ComponentProperties createLocalisedItemFull(String key, int columnSpan, boolean dotted, LayoutContainer.Alignment align, int flags) {
		ComponentProperties props = this.createItem(Localizer.translate(key), columnSpan, dotted, align);
		props.setIgnoredText(key);
		props.setHeaderMaxLines(flags);
		return(props);
	}

	/**
	 * Create singular, localised item.
	 * @param label Label.
	 * @param dotted Is it dotted to the end?
	 * @param align How to align.
	 * @return Component properties.
	 */
	public ComponentProperties createLocalisedSingle(String label, boolean dotted, LayoutContainer.Alignment align) {
		// The span is fixed at 1 and no flags are set.
		ComponentProperties props = this.createItem(Localizer.translate(label), 1, dotted, align);
		props.setIgnoredText(label);
		return(props);
	}

	/**
	 * Get item.
	 * @param i Item.
	 * @return Component properties.
	 */
	public ComponentProperties getItem(int i) {
		// i must be from 0 to getItemCount() - 1.
		return(items.get(i));
	}

	/**
	 * Get array of item names.
	 * @return Array of item names.
	 */
	public SmartList<String> getItemNames() {
		SmartList<String> itemNames = new SmartList<String>();

		for (int index = 0; index < items.size(); index++) {
			// Names are the labels, which are already translated for localised items, not the
			// keys.
			itemNames.add(items.get(index).getLabel());
		}

		return(itemNames);
	}

	/**
	 * Get item count.
	 * @return Count of items.
	 */
	public int getItemCount() {
		return(items.size());
	}
}
