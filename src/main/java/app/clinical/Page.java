/*
 * Protocol node for a page, holding a title, flags that exclude males or females, and an optional
 * RGB colour, stored under a "Page" tag. loadFields and saveFields use the same four attribute
 * names and must change together.
 */
package app.clinical;

public class Page extends ProtocolNode {

	private String pageTitle = null;
	private boolean excludeMales = false, excludeFemales = false;
	private Integer rgb = null;

	public void loadFields(XmlTag record) {
		this.pageTitle = record.getAttributeValue("PageTitle");
		this.excludeMales = record.getBooleanAttr("ExcludeMales");
		this.excludeFemales = record.getBooleanAttr("ExcludeFemales");
		// Held as an Integer object rather than an int, so the colour can be null.
		this.rgb = record.getIntegerObject("RGB");
	}

	public void saveFields(XmlTag record) {
		record.setAttribute("PageTitle", this.pageTitle);
		record.setYesFlag("ExcludeMales", this.excludeMales);
		record.setYesFlag("ExcludeFemales", this.excludeFemales);
		record.setInteger("RGB", this.rgb);
	}

	public String getTagName() {
		return "Page";
	}

	public String getPageTitle() {
		return this.pageTitle;
	}

	@Override
	public boolean isRequired() {
		return true;
	}

	@Override
	public String getTitle() {
		return null;
	}

}
