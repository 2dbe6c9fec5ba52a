/*
 * Read-coded entry that acts as a titled separator; its only state is the title, which is saved
 * only when it is non-empty.
 */
package app.clinical;

public class Separator extends ReadCodedEntry {

	private String title = null;

	@Override
	public void loadFields(XmlTag record) {
		this.title = record.getAttributeValue("Title");
	}

	@Override
	public void saveFields(XmlTag record) {
		record.setStringIfNotEmpty("Title", this.title);
	}

	public String getTagName() {
		return "Separator";
	}

	public String getSeparatorTitle() {
		return this.title;
	}

	@Override
	public boolean isRequired() {
		return true;
	}

}
