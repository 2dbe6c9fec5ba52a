/*
 * Stores one day-and-time pattern row that belongs to a pattern group: creation and deletion
 * contexts, a short holding day bits, and a start and end time. These are read from and written to
 * XML tag attributes. matchesType tests the day bits against a caller's flags, and getEndTime
 * stretches the stored end to the end of its day. hasPendingChanges defers to the owning group,
 * looked up by its id. The record reports itself as neither online nor synchronised.
 */
package app.clinical;

public class DayTimePattern extends BaseRecord implements TimeRange
{
	private String dayTimePatternGroupId = "";
	private ContextValue created = ContextValue.ofNow();
	private ContextValue deleted = ContextValue.ofNow();
	private short dayBools = 0;
	private DateTime startTime = DateTime.emptyTime();
	private DateTime endTime = DateTime.emptyTime();	

	@Override
	public int getValue()
	{
		return 472;
	}

	@Override
	public void readFields(XmlTag tag)
	{
		dayTimePatternGroupId = tag.getAttribute("DayTimePatternGroupId", "");
		created.loadDefault(tag, "Created");
		// The deletion context uses the lower-case prefix "deleted" on both read and write, so
		// changing only one side would lose the value.
		deleted.loadDefault(tag, "deleted");
		dayBools = tag.getShortOrDefault("DayBools", (short)0);
		startTime = tag.getDateTimeOrFallback("StartTime", DateTime.emptyTime());	
		endTime = tag.getDateTimeOrFallback("EndTime", DateTime.emptyTime());	
	}
	
	@Override
	public void writeFields(XmlTag tag, boolean bool)
	{
		tag.setAttribute("DayTimePatternGroupId", dayTimePatternGroupId);
		created.saveWithPrefix(tag, "Created");
		deleted.saveWithPrefix(tag, "deleted");
		tag.setShort("DayBools", dayBools);
		tag.setDateTime("StartTime", startTime);
		tag.setDateTime("EndTime", endTime);
	}
	
	@Override
	public String getTagName()
	{
		return "DayTimePattern";
	}

	@Override
	public SmartList<String> getSearchFields()
	{
		return SmartList.singleton(dayTimePatternGroupId);
	}

	/**
	 * A pattern counts as deleted once its deletion context has a date.
	 */
	public boolean isDeleted()
	{
		return deleted.hasDate();
	}

	@Override
	public int getRevision()
	{
		return 101;
	}

	@Override
	public String getStatusText()
	{
		return Localizer.translateSimple("Day Time Pattern");
	}

	@Override
	public boolean isSelectable()
	{
		return ObsMode.isObsEnabled();
	}

	@Override
	public boolean matchesType(short patternBool)
	{
		return NumericUtils.hasAnyFlag(dayBools, patternBool);
	}

	public DateTime getRawEndTime()
	{
		return endTime;
	}

	@Override
	public DateTime getStartTime()
	{
		return startTime;
	}

	/**
	 * Callers get the end of the stored end time's day, while getRawEndTime returns the stored
	 * value unchanged.
	 */
	@Override
	public DateTime getEndTime()
	{
		return getRawEndTime().atEndOfDay();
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
	public boolean hasPendingChanges()
	{
		// A deleted pattern never reports pending changes; otherwise the answer comes from the
		// owning group, and it is false when no group has that id.
		if(isDeleted())
		{
			return false;
		}

		DayTimePatternGroup group = DayTimePatternGroup.findByUniqueId(dayTimePatternGroupId);
		if (group == null)
		{
			return false;
		}

		return group.hasPendingChanges();
	}
}
