/*
 * Base for storables: XML goes in through processXml, getData writes toRecord(false), getQuery
 * returns null.
 */
package app.clinical;

public abstract class AbstractStorable extends BaseEntity {

	@Override
	public void applyData(XmlTag data) {
		processXml(data);
	}

	@Override
	public XmlTag getData() {
		return toRecord(false);
	}

	@Override
	public CachedDataSummary getQuery() {
		return null;
	}

}
