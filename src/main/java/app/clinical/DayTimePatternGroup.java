/*
 * Models a named pattern group stored as XML attributes, with created and deleted timestamps, and
 * looks up records of kind 102 by unique id. getMedications fetches the entities of kind 101 held
 * under this record's unique id and retypes the list as TimeRange items. A group counts as deleted
 * once its deleted state holds a date. Only groups that are not deleted report pending changes.
 */
package app.clinical;

public class DayTimePatternGroup extends SelectableItem implements MedicationListSource
{
	// Fields
	private String name = "";
	private ContextValue createdState = ContextValue.ofNow();
	private ContextValue deletedState = ContextValue.ofNow();

	public static DayTimePatternGroup findByUniqueId(String uniqueId)
	{
		DatabaseService db = DatabaseService.getInstance();

		return (DayTimePatternGroup)db.entityByUniqueId(102, uniqueId);
	}

	// MedicationListSource
	@Override
	public SmartList<TimeRange> getMedications()
	{
		DatabaseService db = DatabaseService.getInstance();

		return (SmartList<TimeRange>) (SmartList) db.entitiesByUid(101, getUniqueId());
	}

	// Local functions
	@Override
	public void readFields(XmlTag tag)
	{
		name = tag.getAttribute("name", "");

		// The prefixes "Created" and "deleted" differ in case and must match the ones used in
		// writeFields, or saved values will not load back.
		createdState.loadDefault(tag, "Created");
		deletedState.loadDefault(tag, "deleted");
	}

	@Override
	public void writeFields(XmlTag tag, boolean saveState)
	{
		tag.setAttribute("name", name);

		createdState.saveWithPrefix(tag, "Created");
		deletedState.saveWithPrefix(tag, "deleted");
	}

	public boolean isDeleted()
	{
		return deletedState.hasDate();
	}

	@Override
	public String getStatusText()
	{
		return Localizer.translateSimple("Day Time Pattern Group");
	}

	@Override
	public boolean isSelectable()
	{
		return ObsMode.isObsEnabled();
	}

	@Override
	public boolean hasPendingChanges()
	{
		return !isDeleted();
	}

	@Override
	public boolean isOnline()
	{
		return false;
	}

	@Override
	public boolean isSynchronised()
	{
		return false;
	}

	@Override
	public int getValue()
	{
		return 473;
	}

	@Override
	public String getTagName()
	{
		return "DayTimePatternGroup";
	}

	@Override
	public int getRevision()
	{
		return 102;
	}
}
