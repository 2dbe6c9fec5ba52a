/*
 * Stores a care plan's id, its skillset and an event-removed marker, reading and writing them as
 * XML attributes, and registers the skillset with a reference scanner as a key to ignore.
 */
package app.clinical;

public class CarePlanSkillset extends AbstractEventLink implements ResultHandler
{
	private String cpId = "";
	private String skillset = "";
	private String eventRemoved = "";

	@Override
	public void readFields(XmlTag dataObject)
	{
		cpId = dataObject.getAttributeValue("CPId");
		skillset = dataObject.getAttributeValue("CPSkillset");
		eventRemoved = dataObject.getAttributeValue("EventRemoved");
	}

	@Override
	public void writeFields(XmlTag dataObject, boolean forBackup)
	{
		dataObject.setAttribute("CPId", cpId);
		dataObject.setAttribute("CPSkillset", skillset);
		// EventRemoved is written only when it has a value, so records without one carry no such
		// attribute.
		dataObject.setStringIfNotEmpty("EventRemoved", eventRemoved);
	}

	@Override
	public ClinicalEntity newEmptyInstance()
	{
		return new CarePlanSkillset();
	}

	@Override
	public void handleResult(EntityReferenceScanner scanner)
	{
		// Only the skillset value is registered as ignored; cpId and eventRemoved are not passed
		// to the scanner.
		scanner.addIgnoredKey(skillset);
	}

	@Override
	public String getTagName()
	{
		return "CarePlanSkillset";
	}
}
