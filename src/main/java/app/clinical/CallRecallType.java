/*
 * Represents a recall type record that is read from and written to XML attributes, and builds a
 * sorted pick list of all such records. listAll fetches every entity of kind 98 from the database
 * service and sorts them by type name through NAME_PROVIDER. buildOptions walks that sorted list
 * and looks each type up in the subscription map by its unique id. Where a subscription has
 * non-blank default period text, that text is appended to the name in brackets.
 */
package app.clinical;

import java.util.HashMap;

public final class CallRecallType extends RefreshableScreen implements ScrollPositioner
{
	// Fields
	private String uniqueId = "";
	private String typeName = "";
	private String contextUniqueId = "";

	/**
	 * Sort key used by listAll, so records are ordered by their type name.
	 */
	public static final SortKeyComparator<CallRecallType> NAME_PROVIDER = new SortKeyComparator<CallRecallType>()
	{
		@Override
		public String primaryKey(CallRecallType item)
		{
			return item.getTypeName();
		}
	};

	public static SmartList<CallRecallType> listAll()
	{
		// The cast relies on the database returning records of this class for kind 98, the same
		// number getRevision returns.
		SmartList<CallRecallType> list = (SmartList<CallRecallType>) DatabaseService.getInstance().entitiesOfType(98);
		list.sortBy(CallRecallType.NAME_PROVIDER);
		return list;
	}

	public static CallRecallType findByUniqueId(String uniqueId)
	{
		DatabaseService db = DatabaseService.getInstance();
		return (CallRecallType) db.entityByUniqueId(98, uniqueId);
	}

	public static PairList<String> buildOptions(boolean addBlankItem)
	{
		SmartList<CallRecallType> list = listAll();

		PairList<String> optionList = new PairList<String>();

		// When requested, the blank entry is added before any real type, so it heads the list.
		if (addBlankItem)
			optionList.addItem("", "");

		// Fetched once and then read by type unique id inside the loop, rather than once per type.
		HashMap<String, CallRecallTypeSubscription> map = CallRecallTypeSubscription.listAll();

		for (int index = 0; index < list.size(); index++)
		{
			CallRecallType type = list.get(index);

			String typeUid = type.getUniqueId();
			String name = type.getTypeName();

			CallRecallTypeSubscription subscription = map.get(typeUid);

			if (subscription != null)
			{
				String interval = subscription.getDefaultPeriodText();

				// Example: a type named "Asthma" whose subscription period text is "12 months" is
				// listed as "Asthma (12 months)". A type with no subscription, or with blank
				// period text, keeps its plain name.
				if (!StringUtils.isBlank(interval))
					name = StringBuilders.concat(name, " (", interval, ")");
			}

			optionList.addItem(typeUid, name);
		}

		return optionList;
	}

	// Local functions
	@Override
	public void readFields(XmlTag tag)
	{
		uniqueId = tag.getAttributeValue("UniqueId");
		typeName = tag.getAttributeValue("TypeName");
		contextUniqueId = tag.getAttributeValue("ContextUniqueId");
	}

	@Override
	public void writeFields(XmlTag tag, boolean saveScreenState)
	{
		// Only non-empty values are written, so an empty field leaves no attribute in the tag.
		tag.setStringIfNotEmpty("UniqueId", uniqueId);
		tag.setStringIfNotEmpty("TypeName", typeName);
		tag.setStringIfNotEmpty("ContextUniqueId", contextUniqueId);
	}

	@Override
	public String getStatusText()
	{
		return Localizer.translateSimple("Recall Type");
	}

	public String getTypeName()
	{
		return typeName;
	}

	@Override
	public int getVisibleCount()
	{
		return 1;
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
		return false;
	}

	@Override
	public String getTagName()
	{
		return "CallRecallType";
	}

	@Override
	public boolean hasPendingChanges()
	{
		return true;
	}

	@Override
	public int getRevision()
	{
		return 98;
	}
}
