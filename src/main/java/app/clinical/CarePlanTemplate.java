/*
 * Holds a care plan template. readFields parses a CarePlanTemplateDetails child into name, goal,
 * plan type, category, an optional schedule, instructions and skill set choice ids, and
 * writeFields rebuilds that structure. Templates order by name, ignoring case, and are searched by
 * a key that combines the unique id with the modification time. handleResult passes the
 * instructions to the scanner for linking and registers the activity choice id and the skill set
 * ids as ignored keys.
 */
package app.clinical;

import java.util.ArrayList;

public class CarePlanTemplate extends RefreshableScreen
	implements Comparable, ResultHandler
{

	/**
	 * Starts as the creation time, is replaced by DtModified on read, and forms part of the unique
	 * key.
	 */
	private DateTime dtModified = DateTime.now();
	private boolean deleted = false;
	private String templateName = "";
	private String templateGoal = "";
	private short templatePlanType = 0;
	private String mainCategory = "";
	private String subCategory = "";
	private String eventActivityChoiceUniqueId = "";
	private CarePlanSchedule schedule = null;
	private SmartList<CarePlanInstruction> instructions = new SmartList<CarePlanInstruction>();
	private SmartList<String> skillSetChoiceIds = new SmartList<String>();

	public static String buildUniqueKey(String id, DateTime modified)
	{
		// The id, a semicolon, then the string form of modified, so the key changes whenever the
		// modification time changes.
		return id + ";" + modified;
	}

	@Override
	public void readFields(XmlTag xml)
	{
		dtModified = xml.getDateTimeAttrLegacy("DtModified");
		deleted = xml.getBooleanAttr("Deleted");

		XmlTag templateDetails = xml.getSingleChildNamed("CarePlanTemplateDetails");
		// Without a details child, only DtModified and Deleted are read and every other field
		// keeps its value.
		if (templateDetails != null)
		{
			templateName = templateDetails.getAttributeValue("TemplateName");
			templateGoal = templateDetails.getAttributeValue("TemplateGoal");
			templatePlanType = templateDetails.getShortOrDefault("TemplatePlanType", (short) 0);

			XmlTag tag = templateDetails.getSingleChildNamed("TemplateCategory");
			// The TemplateCategory child is dereferenced without a check, so it must be present
			// whenever details exist.
			mainCategory = tag.getAttributeValue("Main");
			subCategory = tag.getAttributeValue("Sub");

			XmlTag scheduleTag = templateDetails.getSingleChildNamed("CPSchedule");
			// The schedule is replaced only when a CPSchedule child exists.
			if (scheduleTag != null)
			{
				schedule = new CarePlanSchedule();
				schedule.processXml(scheduleTag);
			}

			eventActivityChoiceUniqueId = templateDetails.getAttributeValue("EventActivityChoiceUniqueId");

			// Both lists are cleared before refilling, so reading into the same instance again
			// does not duplicate entries.
			instructions.clear();
			ArrayList<XmlTag> instructionList = templateDetails.getChildrenNamed("CarePlanInstruction");
			int instructionsSize = instructionList.size();
			for (int i = 0; i < instructionsSize; i++)
			{
				XmlTag instructionTag = instructionList.get(i);
				CarePlanInstruction instruction = new CarePlanInstruction();
				instruction.processXml(instructionTag);
				instructions.add(instruction);
			}

			skillSetChoiceIds.clear();
			ArrayList<XmlTag> skillSetList = templateDetails.getChildrenNamed("CarePlanSkillSetChoice");
			int skillSetsSize = skillSetList.size();
			for (int i = 0; i < skillSetsSize; i++)
			{
				XmlTag skillSetTag = skillSetList.get(i);
				String skillSetId = skillSetTag.getAttributeValue("CarePlanSkillSetChoiceUniqueId");
				skillSetChoiceIds.add(skillSetId);
			}

		}

	}

	@Override
	public void writeFields(XmlTag xml, boolean forCreation)
	{
		xml.setDateTimeAttr("DtModified", dtModified);
		xml.setYesFlag("Deleted", deleted);

		// The details child is always written, even when the template holds only defaults.
		XmlTag templateDetails = new XmlTag("CarePlanTemplateDetails");
		xml.addChildTag(templateDetails);

		templateDetails.setAttribute("TemplateName", templateName);
		templateDetails.setAttribute("TemplateGoal", templateGoal);
		templateDetails.setShort("TemplatePlanType", templatePlanType);

		XmlTag tag = new XmlTag("TemplateCategory");
		templateDetails.addChildTag(tag);
		tag.setAttribute("Main", mainCategory);
		// Main is always written, but Sub is omitted when null.
		if (subCategory != null)
		{
			tag.setAttribute("Sub", subCategory);
		}

		if (schedule != null)
		{
			XmlTag scheduleTag = schedule.toRecord(forCreation);
			templateDetails.addChildTag(scheduleTag);
		}

		templateDetails.setStringIfNotEmpty("EventActivityChoiceUniqueId", eventActivityChoiceUniqueId);

		int instructionsSize = instructions.size();
		for (int i = 0; i < instructionsSize; i++)
		{
			CarePlanInstruction instruction = instructions.get(i);
			XmlTag instructionTag = instruction.toRecord(forCreation);
			templateDetails.addChildTag(instructionTag);
		}

		int skillSetsSize = skillSetChoiceIds.size();
		for (int i = 0; i < skillSetsSize; i++)
		{
			String skillSetId = skillSetChoiceIds.get(i);
			// Each skill set id becomes its own child tag carrying the id as an attribute, which
			// mirrors the read loop.
			XmlTag skillSetTag = new XmlTag("CarePlanSkillSetChoice");
			skillSetTag.setAttribute("CarePlanSkillSetChoiceUniqueId", skillSetId);
			templateDetails.addChildTag(skillSetTag);
		}

	}

	@Override
	public SmartList<String> getSearchFields()
	{
		String key = getUniqueKey();
		SmartList<String> values = new SmartList<String>();
		values.add(key);
		return values;
	}

	@Override
	public void applyData(XmlTag xml)
	{
		processXml(xml);
	}

	@Override
	public XmlTag getData()
	{
		// Serialises with forCreation false.
		return toRecord(false);
	}

	@Override
	public int compareTo(Object templateObj)
	{
		// The direct cast throws ClassCastException for any other type, and names differing only
		// in case compare equal.
		CarePlanTemplate template = (CarePlanTemplate) templateObj;
		String otherName = template.getTemplateName();
		return templateName.compareToIgnoreCase(otherName);
	}

	public String getUniqueKey()
	{
		return buildUniqueKey(getUniqueId(), dtModified);
	}

	public String getTemplateName()
	{
		return templateName;
	}

	@Override
	public ClinicalEntity newEmptyInstance()
	{
		return new CarePlanTemplate();
	}

	@Override
	public String getTagName()
	{
		return "CarePlanTemplate";
	}

	@Override
	public boolean hasPendingChanges()
	{
		// Pending changes are reported for as long as the template is not deleted.
		return !deleted;
	}

	@Override
	public void handleResult(EntityReferenceScanner scanner)
	{
		scanner.addIgnoredKey(eventActivityChoiceUniqueId);
		scanner.linkEntities(instructions);
		scanner.addIgnoredKeys(skillSetChoiceIds);
	}

	@Override
	public boolean isActive()
	{
		return true;
	}

	@Override
	public boolean isOnline()
	{
		return false;
	}

	@Override
	public boolean isSynchronised()
	{
		return true;
	}

	@Override
	public int getRevision()
	{
		return 9;
	}

	@Override
	public String getStatusText()
	{
		return "Care Plan template";
	}

	@Override
	public CachedDataSummary getQuery()
	{
		return null;
	}

	@Override
	public String getPatientUniqueId()
	{
		return null;
	}
}
