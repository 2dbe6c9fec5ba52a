package app.clinical;

/**
 * Class for parsing a reply holding a comma separated list of unique IDs into
 * list items.
 */
 
public class RecordListReplyParser<T extends BaseEntity & PatientSession> extends ProcessedListReply {
	
	/** The name for the tag that contains the list of XML data */
	
	private String tagName = null;
	
	// constructor
	
	public RecordListReplyParser(String tagName) {
		// The tag name is also kept here so getTagName can return it.
		super(tagName);
		this.tagName = tagName;
	}
	
	@Override
	public SmartList<? extends T> parseChildren(XmlTag tag, int kind) {
		return loadItems(kind, readUniqueIds(tag));
	}
	
	@Override
	public String getTagName() {
		return tagName;
	}
	
	/**
	 * Reads in the list of unique IDs of the items.
	 */
	
	protected SmartList<String> readUniqueIds(XmlTag tag) {
		// Expects a single UniqueIdsList child holding the IDs, e.g. "a,b,c" gives three IDs.
		XmlTag resultTag = tag.getSingleChildNamed("UniqueIdsList");
		String listStr = resultTag.getValue();
		return StringUtils.split(listStr, ",");
	}
	
	/**
	 * Loads the items for the given IDs.
	 * @param kind		what kind of item to load
	 * @param uniqueIds	the unique IDs of the items to load
	 * @return the SmartList of result items, where each one has just the unique ID loaded from
	 * 	the given parse 
	 */
	
	public SmartList<? extends T> loadItems(final int kind, final SmartList<String> uniqueIds) {
		// Each returned item has only its unique ID set.
		final SmartList<T> items = new SmartList<>();
		int size = uniqueIds.size();
		for (int i=0; i<size; i++) {
			final String uniqueId = uniqueIds.get(i);
			MainThreadRunner.runOnMainThread(new Runnable() {
				@SuppressWarnings("unchecked")
				public void run() {
					// kind selects the entity type, and the unchecked cast assumes that type is a
					// T.
					T item = (T)DatabaseService.entityForId(kind);
					item.setUniqueId(uniqueId);
					items.add(item);
				}
			});
		}
		return items;
	}

	@Override
	public boolean isValid(XmlTag tag) {
		return true;
	}

}
