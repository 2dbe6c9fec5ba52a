/*
 * Persisted record that names a scoring group and two of its outcomes: the overridden one and the
 * one shown in its place. It takes a created stamp at construction, and a deleted date marks it as
 * removed. The three ids round-trip through XML attributes that share one default. Searches index
 * only the overriding id, while OVERRIDDEN_UID_EXTRACTOR keys links by the overridden one.
 */
package app.clinical;

/**
 * Link between two scoring group outcomes that allows the second outcome to display in place of the first.
 */
public class ScoringGroupOutcomeOverrideLink extends BaseRecord
{
	private String scoringGroupUid = "";
	private String overridenUid = "";
	private String overridingUid = "";
	private ContextValue created = ContextValue.ofNow();
	private ContextValue deleted = new ContextValue();

	public ScoringGroupOutcomeOverrideLink()
	{
	}

	@Override
	public void readFields(XmlTag tag)
	{
		// An absent attribute takes the default string, the same value writeFields compares
		// against.
		scoringGroupUid = tag.getAttribute("ScoringGroupUid", "ffffffffffffffff");
		overridenUid = tag.getAttribute("ScoringGroupOutcomeOverridenUid", "ffffffffffffffff");
		overridingUid = tag.getAttribute("ScoringGroupOutcomeOverridingUid", "ffffffffffffffff");
		created.loadDefault(tag, "Created");
		deleted.loadDefault(tag, "Deleted");
	}

	@Override
	public void writeFields(XmlTag tag, boolean legacy)
	{
		tag.setAttributeIfChanged("ScoringGroupUid", scoringGroupUid, "ffffffffffffffff");
		tag.setAttributeIfChanged("ScoringGroupOutcomeOverridenUid", overridenUid, "ffffffffffffffff");
		tag.setAttributeIfChanged("ScoringGroupOutcomeOverridingUid", overridingUid, "ffffffffffffffff");
		created.saveWithPrefix(tag, "Created");
		deleted.saveWithPrefix(tag, "Deleted");
	}

	@Override
	public SmartList<String> getSearchFields()
	{
		SmartList<String> searchFields = new SmartList<>();
		searchFields.add(overridingUid);
		return searchFields;
	}

	public boolean isDeleted()
	{
		// A link counts as deleted once its Deleted value holds a date.
		return deleted.hasDate();
	}

	@Override
	public String getStatusText()
	{
		return Localizer.translateSimple("Scoring Group Outcome Override Link");
	}

	@Override
	public boolean isSelectable()
	{
		return ObsMode.isObsEnabled();
	}

	@Override
	public ScoringGroupOutcomeOverrideLink newEmptyInstance()
	{
		return new ScoringGroupOutcomeOverrideLink();
	}

	@Override
	public boolean isOnline()
	{
		return false;
	}

	public String getOverridenUid()
	{
		return overridenUid;
	}

	@Override
	public boolean hasPendingChanges()
	{
		// Stays true until the link is deleted, so a live link always reports pending changes even
		// though isSynchronised always returns true.
		return !isDeleted();
	}

	@Override
	public boolean isSynchronised()
	{
		return true;
	}

	@Override
	public int getValue()
	{
		return 475;
	}

	public static final KeyExtractor<String, ScoringGroupOutcomeOverrideLink> OVERRIDDEN_UID_EXTRACTOR = new KeyExtractor<String, ScoringGroupOutcomeOverrideLink>()
	{
		@Override
		public String keyOf(ScoringGroupOutcomeOverrideLink overrideLink) { return overrideLink.getOverridenUid(); }
	};

	@Override
	public String getTagName()
	{
		return "ScoringGroupOutcomeOverrideLink";
	}

	@Override
	public int getRevision()
	{
		return 108;
	}
}
