/*
 * Stores a case priority's description, colour, icon ID and priority value as XML attributes,
 * using null and -1 as the absent values.
 */
package app.clinical;

public final class OohCasePriority extends AbstractStorable {

	private String description = null;
	private long colour = -1;
	private String iconUniqueId = null;
	private long priority = -1;

	// Marks a placeholder priority that should never be written out.
	private boolean dummyPriority = false;

	@Override
	public void readFields(XmlTag root) {
		description = root.getAttributeValue("description");
		colour = root.getLongOr("colour", -1L);
		iconUniqueId = root.getAttributeValue("IconUniqueId");
		priority = root.getLongOr("Priority", -1L);
	}

	@Override
	public void writeFields(XmlTag root, boolean partial) {
		// A dummy priority is still written out; the flag only triggers a warning.
		if (dummyPriority) {
			Logger.logWarning("Should not be writing out a dummy priority.");
		}
		root.setStringIfNotEmpty("description", description);
		// The -1 passed here matches the -1 default that readFields uses when the attribute is
		// missing.
		root.setLongOffset("colour", colour, -1);
		root.setStringIfNotEmpty("IconUniqueId", iconUniqueId);
		root.setLongOffset("Priority", priority, -1);
	}

	@Override
	public ClinicalEntity newEmptyInstance() {
		return new OohCasePriority();
	}

	@Override
	public SmartList<String> getSearchFields() {
		return new SmartList<String>(0);
	}

	@Override
	public int getRevision() {
		return 62;
	}

	@Override
	public String getTagName() {
		return "OohCasePriority";
	}

}
