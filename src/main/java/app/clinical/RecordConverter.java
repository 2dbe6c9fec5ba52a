package app.clinical;

/**
 * Converts between records and their XML text.
 */
public interface RecordConverter {
	// write the record as XML text
	public String encode(XmlTag record);
	// read a record from XML text
	public XmlTag decode(String xml);

	// the callers' other names for encode and decode
	default String format(XmlTag record) { return encode(record); }

	default String toXmlString(XmlTag record) { return encode(record); }

	default String toXml(XmlTag record) { return encode(record); }

	default XmlTag parse(String xml) { return decode(xml); }

	default XmlTag parseXml(String xml) { return decode(xml); }

	default XmlTag fromXml(String xml) { return decode(xml); }

}
