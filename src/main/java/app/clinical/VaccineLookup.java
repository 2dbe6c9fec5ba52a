/*
 * Describes one vaccine entry, linking a vaccine-name id and a content id to a display name,
 * content description, flags and defaults, and keeps a shared in-memory cache of every entry.
 * getAll fills the cache from the database on first use and then hands out copies taken under the
 * cache lock; resetLoaded makes the next call reload it. The finders filter or group those copies
 * and sort them with compareTo, which orders by name and then content description.
 * buildLookupOptions turns the filtered cache into one labelled option per vaccine-name id, and
 * the region and risk-group lists are built lazily for pick lists.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class VaccineLookup extends RefreshableScreen implements Comparable, LabelledCode, ScrollPositioner
{
    /**
     * Built on first request by regions() and riskGroupsList(), then reused by later calls.
     */
    private static SmartList<KeyValueItem<Long, String>> riskGroups=null;
    private static SmartList<KeyValueItem<Long, String>> regions=null;
    /**
     * While false, the next loadCache call reloads the whole cache.
     */
    private static boolean loaded=false;
    /**
     * Listener detached and reattached around each reload; removing it first keeps a reload from
     * adding it twice.
     */
    private static VaccineLookupListener lock=new VaccineLookupListener();
    /**
     * Guarded by synchronizing on itself; callers only ever get copies through getAll.
     */
    private static SmartList<VaccineLookup> cache=new SmartList<VaccineLookup>();

    @Override
    public int getRevision()
    {
        return 44;
    }

    @Override
    public String getTagName()
    {
        return "VaccLookup";
    }

    @Override
    public int getVisibleCount()
    {
        return 1;
    }

    private String vaccNameUniqueId=null, vaccContentUniqueId=null, name=null;
    /**
     * flags is a bit field read by hasFlag; readFields defaults it to 0 and batchNumbersRequired
     * to 1.
     */
    private Long flags=null, batchNumbersRequired=null, defaultSite=null, defaultMethod=null;
    private String defaultDose=null;
    private StringKey contentDesc=new StringKey("");
    private String drugs=null;

    /**
     * True when any bit of the mask is set in flags. Example: flags 0x21 makes isTraveller (0x1)
     * and isSpecialRisk (0x20) true and isHidden (0x40) false.
     */
    private boolean hasFlag(long bitmask)
    {
        return (bitmask&this.flags)>0;
    }

    /**
     * Only clears the flag; the cache keeps its current contents until the next getAll reloads it.
     */
    public static void resetLoaded()
    {
        loaded=false;
    }

    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return new VaccineLookup();
    }

    /**
     * Hidden items are always excluded. A traveller item passes only when both showTravelItems and
     * patientIsTraveller are true, and a special-risk item only when showSpecialRiskItems is true.
     * Example: a traveller item with showTravelItems true but patientIsTraveller false is
     * rejected.
     */
    private static boolean matchesFilter(VaccineLookup item, boolean patientIsTraveller, boolean showTravelItems, boolean showSpecialRiskItems)
    {
        if (item.isHidden()) {
            return false;
        }
        if (!showTravelItems && item.isTraveller()) {
            return false;
        }
        if (!patientIsTraveller && item.isTraveller()) {
            return false;
        }
        if (!showSpecialRiskItems && item.isSpecialRisk()) {
            return false;
        }
        return true;
    }

    /**
     * Under the cache lock, detaches the listener, clears the cache, copies in every entity
     * fetched from the database, marks the cache loaded and reattaches the listener.
     */
    private static void loadCache()
    {
        if (loaded) {
            return;
        }
        synchronized(cache) {
            DatabaseService.getInstance().removeEntityListener(lock, 44);
            cache.clear();
            final ArrayList tmp = DatabaseService.getInstance().getAllEntities(44);
            final int tmpSize = tmp.size();
            for (int i = 0; i < tmpSize; i++) {
                final VaccineLookup vaccineLookup = (VaccineLookup)tmp.get(i);
                cache.add(vaccineLookup);
            }
            loaded = true;
            DatabaseService.getInstance().addEntityListener(lock, 44);
        }
    }

    /**
     * Takes the first entry of the sorted match list, i.e. the lowest by name and then content
     * description.
     */
    public static VaccineLookup findFirstByVaccName(final String vaccUid)
    {
        return findByVaccName(vaccUid).first();
    }

    /**
     * Matches on the vaccine-name id, unlike findListByVaccName, and returns a new list sorted
     * with compareTo.
     */
    public static SmartList<VaccineLookup> findByVaccName(String vaccNameUniqueId)
    {
        final SmartList<VaccineLookup> items=new SmartList<VaccineLookup>();
        for(VaccineLookup nextItem : getAll())
        {
            if(nextItem.getVaccNameUniqueId().equals(vaccNameUniqueId))
            {
                items.add(nextItem);
            }
        }
        CollectionUtils.sortComparables(items);
        return items;
    }

    /**
     * Returns null when no group exists; otherwise returns the content description of the first
     * entry after sorting.
     */
    public static String getContentDescTextByVaccName(String vaccName)
    {
        final SmartList<VaccineLookup> lookups=findListByVaccName(vaccName);
        if(CollectionUtils.isNullOrEmpty(lookups))
        {
            return null;
        }
        return lookups.first().getContentDescText();
    }

    /**
     * Keeps the order of the input list, one text per item.
     */
    private static SmartList<String> contentDescTexts(SmartList<VaccineLookup> items)
    {
        int n = items.size();
        SmartList<String> contentDescTexts = new SmartList<String>(n);

        for (int i = 0; i < n; i++) {
            contentDescTexts.add(items.get(i).getContentDescText());
        }
        return contentDescTexts;
    }

    public static SmartList<String> contentDescTextsByVaccName(String vaccName)
    {
        return contentDescTexts(findByVaccName(vaccName));
    }

    /**
     * Returns the first sorted entry's StringKey object itself, or null when nothing matches.
     */
    public static StringKey getContentDescByVaccName(String vaccName)
    {
        final SmartList<VaccineLookup> lookups=findListByVaccName(vaccName);
        if(CollectionUtils.isNullOrEmpty(lookups))
        {
            return null;
        }
        return lookups.first().getContentDesc();
    }

    /**
     * contentIdExtractor keys the map by each row's content unique id, so vaccName is matched against that
     * id. The list is copied before sorting so the grouped list is left unchanged.
     */
    private static SmartList<VaccineLookup> findListByVaccName(String vaccName)
    {
        HashMap<String,SmartList<VaccineLookup>> mappedLookups=groupByVaccName(getAll());
        SmartList<VaccineLookup> lookups=mappedLookups.get(vaccName);
        if(lookups==null)
        {
            return null;
        }
        SmartList<VaccineLookup> lookupsCopy=new SmartList<VaccineLookup>(lookups);
        CollectionUtils.sortComparables(lookupsCopy);
        return lookupsCopy;
    }

    /**
     * Entry 0 is the Not Applicable item and entries 1 to 10 are named regions; labels are
     * translated once, when the list is first built.
     */
    public static SmartList<KeyValueItem<Long, String>> regions()
    {
        if (regions == null) {
            SmartList<KeyValueItem<Long, String>> tmp = new SmartList<KeyValueItem<Long, String>>();
            tmp.add(notApplicableRegion());
            tmp.add(new KeyValueItem<Long, String>(1L, Localizer.translateSimple("Southern Europe")));
            tmp.add(new KeyValueItem<Long, String>(2L, Localizer.translateSimple("United States")));
            tmp.add(new KeyValueItem<Long, String>(3L, Localizer.translateSimple("Canada")));
            tmp.add(new KeyValueItem<Long, String>(4L, Localizer.translateSimple("South America")));
            tmp.add(new KeyValueItem<Long, String>(5L, Localizer.translateSimple("Asia")));
            tmp.add(new KeyValueItem<Long, String>(6L, Localizer.translateSimple("Africa")));
            tmp.add(new KeyValueItem<Long, String>(7L, Localizer.translateSimple("Northern Europe")));
            tmp.add(new KeyValueItem<Long, String>(8L, Localizer.translateSimple("Australia")));
            tmp.add(new KeyValueItem<Long, String>(9L, Localizer.translateSimple("New Zealand")));
            tmp.add(new KeyValueItem<Long, String>(10L, Localizer.translateSimple("Other")));
            regions = tmp;
        }
        return regions;
    }

    /**
     * Builds a new item with key 0 on each call.
     */
    public static KeyValueItem<Long, String> notApplicableRegion()
    {
        return new KeyValueItem<Long, String>(0L, Localizer.translateSimple("Not Applicable"));

    }

    /**
     * Shares key 0 with notApplicableRegion but belongs to the risk-group list.
     */
    public static KeyValueItem<Long, String> routineMeasureGroup()
    {
        return new KeyValueItem<Long, String>(0L, Localizer.translateSimple("Routine Measure"));
    }

    /**
     * Looks up the label for a region key, e.g. 3 gives the translated "Canada".
     */
    public static String regionName(long value)
    {
        return KeyValueItem.findValue(value, regions());
    }

    private static final Grouper<String, VaccineLookup> contentIdExtractor=new Grouper<String, VaccineLookup>()
    {
        public String getKey(VaccineLookup item)
        {
            return item.getVaccContentUniqueId();
        }
    };

    public static HashMap<String,SmartList<VaccineLookup>> groupByVaccName(final SmartList<VaccineLookup> items)
    {
        return contentIdExtractor.groupBy(items);
    }

    /**
     * Makes sure the cache is loaded, then returns a copy taken under the lock, so callers can
     * iterate while a reload runs.
     */
    public static SmartList<VaccineLookup> getAll()
    {
        loadCache();
        synchronized(cache) {
            return new SmartList<VaccineLookup>(cache);
        }
    }

    /**
     * textMap collects the non-blank content descriptions of every passing entry per vaccine-name
     * id, and vaccNameMap keeps the last passing entry per id, whose name becomes the label. Every
     * key in vaccNameMap also has a list in textMap, possibly empty. Example: passing entries
     * named "Hep A" with contents "Child" and "Adult" under one id give the option (id, "Hep A
     * (Adult, Child)"); with only blank contents the label is just "Hep A". Option order follows
     * HashMap iteration, not any sort.
     */
    public static SmartList<KeyValueItem<String, String>> buildLookupOptions(boolean patientIsTraveller, boolean showTravelItems, boolean showSpecialRiskItems)
    {
        HashMap<String, SmartList<String>> textMap = new HashMap<String, SmartList<String>>();
        HashMap<String,VaccineLookup> vaccNameMap = new HashMap<String, VaccineLookup>();

        ArrayList lookups=getAll();
        for (int i=0, n=lookups.size(); i<n; i++)
        {
            VaccineLookup lookup=(VaccineLookup) lookups.get(i);
            if(!matchesFilter(lookup, patientIsTraveller, showTravelItems, showSpecialRiskItems))
            {
                continue;
            }
            String key=lookup.getVaccNameUniqueId();
            String contentDescText=lookup.getContentDescText();
            SmartList<String> textList=textMap.get(key);
            if(textList==null)
            {
                textList=new SmartList<String>();
                textMap.put(key, textList);
            }
            if(!StringUtils.isBlank(contentDescText))
            {
                textList.add(contentDescText);
            }
            vaccNameMap.put(key, lookup);
        }

        // build one option per vaccine name, with its content descriptions appended
        SmartList<KeyValueItem<String, String>> options=new SmartList<KeyValueItem<String, String>>();
        Iterator<String> keyIter = vaccNameMap.keySet().iterator();
        while(keyIter.hasNext())
        {
            String vaccName = keyIter.next();
            VaccineLookup vaccLookup = vaccNameMap.get(vaccName);

            SmartList<String> textList=textMap.get(vaccName);
            // sort the content desc texts
            CollectionUtils.sortComparables(textList);

            // join these into a single comma-separated string
            String contentDescsText=SmartList.join(textList, ", ");
            String vaccNameText = vaccLookup.getName();
            if(!StringUtils.isBlank(contentDescsText))
            {
                vaccNameText += " ("+ contentDescsText + ")";
            }
            options.add(new KeyValueItem<String, String>(vaccName, vaccNameText));
        }
        return options;
    }

    public static String getNameByVaccName(final String vaccName)
    {
        if (vaccName == null) {
            return null;
        }
        final VaccineLookup item = findFirstByVaccName(vaccName);
        if (item == null) {
            return null;
        } else {
            return item.getName();
        }
    }

    public boolean isTraveller()
    {
        return hasFlag(0x1L);
    }

    public boolean isSpecialRisk()
    {
        return hasFlag(0x20L);
    }

    public static String riskGroupName(long riskGroup)
    {
        return KeyValueItem.findValue(riskGroup, riskGroupsList());
    }

    /**
     * The first entry has key 3 and an empty label, and riskGroupsCopy drops it. Routine Measure
     * (0), Traveller (1), Special Risk Group (2) and Epidemic (4) follow.
     */
    public static SmartList<KeyValueItem<Long, String>> riskGroupsList()
    {
        if (riskGroups == null) {
            SmartList<KeyValueItem<Long, String>> tmp = new SmartList<KeyValueItem<Long, String>>();
            tmp.add(new KeyValueItem<Long, String>(3L, ""));
            tmp.add(routineMeasureGroup());
            tmp.add(new KeyValueItem<Long, String>(1L, Localizer.translateSimple("Traveller")));
            tmp.add(new KeyValueItem<Long, String>(2L, Localizer.translateSimple("Special Risk Group")));
            tmp.add(new KeyValueItem<Long, String>(4L, Localizer.translateSimple("Epidemic")));
            riskGroups = tmp;
        }
        return riskGroups;
    }

    /**
     * Copies the shared list before pollHead removes its first entry, so the cached list keeps all
     * five entries.
     */
    public static SmartList<KeyValueItem<Long, String>> riskGroupsCopy()
    {
        SmartList<KeyValueItem<Long, String>> tmp = riskGroupsList();
        SmartList<KeyValueItem<Long, String>> listCopy = new SmartList<KeyValueItem<Long, String>>(tmp);
        listCopy.pollHead();
        return listCopy;
    }

    /**
     * Missing Flags reads as 0, BatchNumbersRequired as 1, and ContentDesc and Drugs as empty
     * strings; DefaultSite and DefaultMethod are read as nullable Long objects.
     */
    public void readFields(XmlTag record) {
		this.vaccNameUniqueId = record.getAttributeValue("VaccNameUniqueId");
		this.vaccContentUniqueId = record.getAttributeOrEmpty("VaccContentUniqueId");
		this.name = record.getAttributeValue("Name");
		this.flags = record.getLongOr("Flags", 0L);
		this.batchNumbersRequired = record.getLongOr("BatchNumbersRequired", 1L);
		this.defaultSite = record.getLongObject("DefaultSite");
		this.defaultMethod = record.getLongObject("DefaultMethod");
		this.defaultDose = record.getAttributeValue("DefaultDose");
		this.contentDesc = new StringKey(record.getAttributeOrEmpty("ContentDesc"));
		this.drugs = record.getAttribute("Drugs", "");
	}
	/**
	 * Uses the same defaults as readFields for the two long pairs, so the two methods must change
	 * together.
	 */
	public void writeFields(XmlTag record, boolean isStore) {
		record.setAttribute("VaccNameUniqueId", this.vaccNameUniqueId);
		record.setStringIfNotEmpty("VaccContentUniqueId", this.vaccContentUniqueId);
		record.setStringIfNotEmpty("Name", this.name);
		record.setLongPair("Flags", this.flags, 0L);
		record.setLongPair("BatchNumbersRequired", this.batchNumbersRequired, 1L);
		record.setLongIfPresent("DefaultSite", this.defaultSite);
		record.setLongIfPresent("DefaultMethod", this.defaultMethod);
		record.setStringIfNotEmpty("DefaultDose", this.defaultDose);
		record.setStringIfNotEmpty("ContentDesc", this.contentDesc.getValue());
		record.setStringIfNotEmpty("Drugs", this.drugs);
	}
	/**
	 * Shows the unique id, not the vaccine name.
	 */
	public String getDisplayName() {
		return this.getUniqueId();
	}
	public SmartList<String> getSearchFields() {
		SmartList<String> fields=new SmartList<String>();
		fields.add(this.vaccNameUniqueId);
		fields.add(this.vaccContentUniqueId);
		return fields;
	}
	public void applyData(XmlTag tag) {
		this.processXml(tag);
	}
	public XmlTag getData() {
		return this.toRecord(false);
	}
	public boolean hasPendingChanges() {
		return true;
	}
	public boolean isActive() {
		return true;
	}
	public boolean isHidden() {
		return hasFlag(0x40L);
	}
	public boolean isOnline() {
		return false;
	}
	public boolean isSynchronised() {
		return false;
	}
	public String getShortCode() {
		return null;
	}
	public String getStatusText() {
		return VaccinationPickList.TITLE;
	}
	public SummaryBlock getQuery() {
		return null;
	}
	public String getPatientUniqueId() {
		return null;
	}
	public void setPatient(ClinicalNode patient) {
		/* do nothing */
	}
	/**
	 * Compares "name_contentDesc" strings, e.g. "Hep A_Adult" sorts before "Hep A_Child"; the
	 * argument must be a VaccineLookup, or the cast throws ClassCastException.
	 */
	public int compareTo(Object o) {
		VaccineLookup c=(VaccineLookup)o;
		String cName=c.getName();
		String cSource=c.getContentDescText();
		String compIndex=this.name + "_" + this.getContentDescText();
		cName+="_"+cSource;
		return compIndex.compareTo(cName);
	}
	public int getLookupCategory() {
		return 3;
	}
	public String getName() {
		return this.name;
	}
	public StringKey getContentDesc() {
		return this.contentDesc;
	}
	public String getContentDescText() {
		return this.contentDesc.getValue();
	}
	/**
	 * Resolves through getAlternateCode to the vaccine name.
	 */
	public String getCodeValue() {
		return getAlternateCode();
	}
	public String getAlternateCode() {
		return this.name;
	}
	public String getVaccContentUniqueId() {
		return this.vaccContentUniqueId;
	}
	public String getVaccNameUniqueId() {
		return this.vaccNameUniqueId;
	}
}
