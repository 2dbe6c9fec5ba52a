/*
 * Represents one vaccine part entry, loaded as database entity type 45, and keeps a static cache
 * of every such entry for the whole process. loadCache fills the cache under a lock on the cache
 * list, removing the change listener before the reload and adding it again afterwards.
 * invalidateCache clears the loaded flag so that the next read reloads. Readers get new lists
 * built from the cache: getPartMap keys them by part id and getPartsForVaccName filters them by
 * vaccine name. Instances compare by where their part number sits in the vaccine type catalogue,
 * and they read and write their fields as XML attributes.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public class VaccPartLookup extends RefreshableScreen implements Comparable, LabelledCode, Summarizable {

	/**
	 * Built on the first getPartNames call and reused after that; invalidateCache does not reset
	 * it.
	 */
	private static SmartList<KeyValueItem<Long, String>> partNames = null;

	private String vaccPartUniqueId = null;

	private String vaccNameUniqueId = null;

	private Long part = null;
	private Long minAge = null;
	private Long maxAge = null;
	private Long minIntervalMonths = null;
	private Long flags = null;

	// a very simple/straightforward singleton cache.
	private static volatile boolean loaded = false;
	/**
	 * The same listener object is removed before each reload and added back afterwards, so reloads
	 * do not register it twice.
	 */
	private static VaccPartLookupListener cacheKey = new VaccPartLookupListener();
 	/**
 	 * Within this class it is read and changed only inside blocks synchronized on the list itself.
 	 */
 	private static SmartList<VaccPartLookup> cache = new SmartList<VaccPartLookup>();
 	
 	private static final KeyedListMapper<String, VaccPartLookup> keyFunction = new KeyedListMapper<String, VaccPartLookup>() {
 		@Override
 		public String keyOf(final VaccPartLookup itemToKey) {
 			return itemToKey.getVaccPartId();
 		}
 	};

	private static void loadCache() {
		
		// Checked before locking. The flag is set inside the lock before the reload starts, so a
		// reader that sees it true during a reload still blocks on the lock in getAllParts until
		// the reload finishes.
		if( !loaded ) {
	 		
			synchronized (cache) {
				DatabaseService.getInstance().removeEntityListener(cacheKey, 45);
				loaded = true;
				cache.clear();
				// Replaces the whole cache contents with the loaded entities, in load order.
				final ArrayList<VaccPartLookup> allTypes = DatabaseService.getInstance().loadEntities(45);
				final int count = allTypes.size();
				for( int loop = 0; loop < count; loop++ ){
					final VaccPartLookup type = allTypes.get(loop);
					cache.add(type);
				}
				
				DatabaseService.getInstance().addEntityListener(cacheKey, 45);
			}
		}
	}
	
	public static SmartList<KeyValueItem<Long, String>> getPartNames(){
		if (partNames == null){
			partNames = VaccineTypeCatalog.buildVaccineTypes();
		}
		return partNames;
	}

	public static String getGtinPart(final String gtin){
		// Builds a map from the GtinToVaccPart client property, using ';' and '=' as the
		// delimiters, and then looks up the given GTIN.
		return MultiValueMap.fromDelimited(ClientProperties.getString(FeatureFlag.GtinToVaccPart), ";", "=").get(gtin);
	}

	public static VaccPartLookup findPartByKey(final String key){
		// A new map is built on every call, from a fresh read of the whole cache.
		return getPartMap().get(key);
	}

	public static SmartList<VaccPartLookup> getAllParts(){
		loadCache();
		synchronized (cache) {
			// The new list is built while holding the cache lock, so a reload cannot change the
			// cache while it is being read.
			return new SmartList<VaccPartLookup>(cache);
		}
	}

	public static HashMap<String, VaccPartLookup> getPartMap(){
		return keyFunction.toMap(getAllParts());
	}

	// Returns the non-retired parts of the given vaccine name, ordered by their position in the
	// part catalogue.
	public static SmartList<VaccPartLookup> getPartsForVaccName(final String vaccNameUid){
		final SmartList<VaccPartLookup> ret = getAllParts();
		// Walks backwards so that removing an index does not shift the entries still to be
		// checked.
		for( int loop = ret.size() -1; loop >= 0; loop-- ) {
			final VaccPartLookup part = ret.get(loop);
			if( !matchesVaccName( part, vaccNameUid) ) {
				ret.remove(loop);
			}
		}	
		CollectionUtils.sortComparables(ret);
		return ret;
	}
	
	private boolean hasFlag( final long flagValue ) {
		// True when any bit of flagValue is also set in flags. For example, flags 3 and flagValue
		// 1 give 1, which is greater than 0, so the result is true.
		return ( ( flagValue & flags.longValue() ) > 0 );  
	}
	
	public static void invalidateCache(){
		// Only clears the flag; the old entries stay until the next loadCache replaces them.
		loaded = false;
	}

	private static boolean matchesVaccName(final VaccPartLookup vaccPartLookup, final String vaccName) {
		boolean ret = true;
		// A blank name matches no part, and a retired part never matches.
		if( StringUtils.isBlank(vaccName) ) {
			ret = false;
		} else if( vaccPartLookup.isRetired() ) {
			ret = false;
		} else  {
			ret = vaccPartLookup.getVaccNameId().equals(vaccName);
		}
		return ret;
	}

	public VaccPartLookup(){
	}

	@Override
	public String getDisplayName(){
		return getUniqueId();
	}

	@Override
	public String getShortCode(){
		return null;
	}

	@Override
	public CachedDataSummary getQuery(){
		return null;
	}

	@Override
	public SmartList<String> getSearchFields(){
		final SmartList<String> ret = new SmartList<String>();
		ret.add(vaccPartUniqueId);
		ret.add(vaccNameUniqueId);
		return ret;
	}

	@Override
	public int getRevision(){
		// The same entity type number that loadCache uses for loading and for the listener.
		return 45;
	}

	@Override
	public void applyData(final XmlTag root){
		processXml(root);
	}
	
	@Override
	public XmlTag getData(){
		return toRecord(false);
	}

	@Override
	public void readFields(final XmlTag reader){
		vaccPartUniqueId = reader.getAttributeValue("VaccPartUniqueId");

		vaccNameUniqueId = reader.getAttributeValue("VaccNameUniqueId");

		part = reader.getLongObject("Part");

		minAge = reader.getLongObject("MinAge");
		maxAge = reader.getLongObject("MaxAge");
		minIntervalMonths = reader.getLongObject("MinIntervalMonths");

		// A missing Flags attribute defaults to 0, so the part counts as not retired.
		flags = reader.getLongOr("Flags", 0L);
	}

	@Override
	public void writeFields(final XmlTag writer, final boolean saveState){
		writer.setAttribute("VaccPartUniqueId", vaccPartUniqueId);

		writer.setAttribute("VaccNameUniqueId", vaccNameUniqueId);

		writer.setLongIfPresent("Part", part);

		writer.setLongIfPresent("MinAge", minAge);
		writer.setLongIfPresent("MaxAge", maxAge);
		writer.setLongIfPresent("MinIntervalMonths", minIntervalMonths);

		writer.setLongPair("Flags", flags, 0L);
	}

	@Override
	public ClinicalEntity newEmptyInstance(){
		return new VaccPartLookup();
	}

	public boolean isRetired(){
		// The lowest bit of flags marks a retired part.
		return hasFlag( 1 );
	}

	@Override
	public String getStatusText(){
		return VaccinationPartItem.TITLE;
	}

	@Override
	public String getTagName(){
		return "VaccPartLookup";
	}

	@Override
	public int compareTo(final Object arg0){
		// Rebuilds the catalogue on every comparison instead of using partNames. The result is the
		// difference between the two catalogue positions: positions 4 and 1 give 3, so this part
		// sorts after the other.
		final SmartList<KeyValueItem<Long, String>> keyValuePairs = VaccineTypeCatalog.buildVaccineTypes();
		final KeyValueItem<Long, String> a = KeyValueItem.findByKey( getPart(), keyValuePairs );
		final KeyValueItem<Long, String> b = KeyValueItem.findByKey( ((VaccPartLookup)arg0).getPart(), keyValuePairs );
		return keyValuePairs.indexOf(a) - keyValuePairs.indexOf(b);
	}

	public Long getPart(){
		return part;
	}

	public String getPartName(){
		final SmartList<KeyValueItem<Long, String>> partNames = getPartNames();
		return KeyValueItem.findValue(part, partNames);
	}

	public String getVaccNameId(){
		return vaccNameUniqueId;
	}

	@Override
	public String getCodeValue(){
		// Resolves to the part's catalogue name through getAlternateCode and getPartName.
		return getAlternateCode();
	}

	@Override
	public boolean hasPendingChanges(){
		return true;
	}

	@Override
	public String getPatientUniqueId(){
		return null;
	}

	@Override
	public void setPatient( final Patient clinicalNode ){
	}

	public String getVaccPartId(){
		return vaccPartUniqueId;
	}

	@Override
	public String getAlternateCode(){
		return getPartName();
	}

	@Override
	public boolean isActive(){
		return true;
	}

	@Override
	public boolean isOnline(){
		return false;
	}

	@Override
	public boolean isSynchronised(){
		return false;
	}

	@Override
	public int getVisibleCount(){
		return 2;
	}

}
