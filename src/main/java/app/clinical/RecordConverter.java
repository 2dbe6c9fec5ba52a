package app.clinical;

/**
 * Converts between records and single string values.
 */
public interface RecordConverter {
	// create a record of the specified name
	public XmlTag createTag(String tagname);
	// extract a value from the record
	public String extractValue(XmlTag record);

}
