package app.clinical;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A code mapping links a mapping ID to one code in one coding system, plus lists of equivalent
 * codes keyed by other coding systems. All stored mappings are held in a static cache, grouped by
 * mapping ID.
 */
public final class CodeMapping extends RefreshableScreen {
	// The ID that this mapping is looked up by.
	private String mappingId = null;
	// Coding system of the primary code.
	private String codingSystem = null;
	// The linked code.
	private String code = null;

	// Equivalent codes in other systems.
	private MultiValueMap<String, SmartList<String>> conversions = new MultiValueMap<String, SmartList<String>>();

	/**
	 * A null value means the cache is not loaded, and the next lookup rebuilds it. Every read and
	 * write of this field happens while holding cacheLock.
	 */
	private static MultiValueMap<String, SmartList<CodeMapping>> mappingCache = null;
	private static final Object cacheLock = new Object();

	public static void clearCache() {
		synchronized (cacheLock) {
			mappingCache = null;
		}
	}

	/**
	 * Creates a global map of mapping IDs to their code mappings. The variable <code>mappingCache</code> can be used to
	 * get all the code mappings for a certain ID (if any exist). The method <code>getMappings</code> offers a convenient
	 * interface for this.
	 */
	public static void loadCache() {
		synchronized (cacheLock) {
			// If the cache is already there, return immediately.
			if (mappingCache != null) {
				return;
			}

			// The listener is removed before the load and added again after it, so repeated loads
			// leave exactly one registration.
			DatabaseService.getInstance().removeEntityListener(changeListener, TYPE_CODEMAPPING);
			SmartList<CodeMapping> mappings = DatabaseService.getInstance().getEntitiesByType(TYPE_CODEMAPPING);

			mappingCache = MultiValueMap.groupBy(mappings, new KeyExtractor<String, CodeMapping>() {
				@Override
				public String keyOf(CodeMapping cm) {
					return cm.getMappingId();
				}

			});
			DatabaseService.getInstance().addEntityListener(changeListener, TYPE_CODEMAPPING);
		}
	}

	/**
	 * Any change to stored code mappings drops the cache and rebuilds it on a background thread.
	 */
	private static StorableListener changeListener = new StorableListener() {
		@Override
		public void storablesUpdated(SmartList<? extends Storable> c) {
			reloadCache();
		}

		@Override
		public boolean mustNotifyOnUiThread() {
			return true;
		}
	};

	/**
	 * Given a list of ClinicalEntities, returns those whose unique ID is one of the codes mapped under the given ID, or
	 * the input unchanged if there are no such codes.
	 */
	public static <E extends ClinicalEntity> SmartList<E> filterByCodingSystem(SmartList<E> input, String codingSystem) {
		// Create a set of all the code strings mapped under the given ID.
		HashSet<String> codes = getCodeStrings(codingSystem);
		// With no codes under the ID, the caller gets back its own input list, not a new one.
		if (CollectionUtils.isNullOrEmpty(codes)) {
			return input;
		}
		SmartList<E> output = new SmartList<E>();
		for (int i = 0; i < input.size(); i++) {
			E obj = input.get(i);
			String code = obj.getUniqueId();
			if (codes.contains(code)) {
				output.add(obj);
			}
		}
		return output;
	}

	/**
	 * KeyExtractor that gets for each mapping its ReadCode representation.
	 */
	public static final KeyExtractor<ReadCode, CodeMapping> codingConverter = new KeyExtractor<ReadCode, CodeMapping>() {
		@Override
		public ReadCode keyOf(CodeMapping cm) {
			return cm.toCoding();
		}

	};

	/**
	 * Returns a HashSet of all strings of codes mapped under the given ID.
	 */
	public static ExtendedHashSet<String> getCodeStrings(String codingSystem) {
		ArrayList<CodeMapping> values = getMappings(codingSystem);
		ExtendedHashSet<String> codes = new ExtendedHashSet<String>();
		for (int i = 0; i < values.size(); i++) {
			CodeMapping cm = values.get(i);
			codes.add(cm.getCode());
		}
		return codes;
	}

	public static SmartList<String> getCodeStringList(String codingSystem) {
		return getCodeStrings(codingSystem).toAl();
	}

	public static ReadCode getMapping(String codingSystem) {
		return findMapping(codingSystem, true);
	}

	/**
	 * Returns unique coding given a system, or nothing if there isn't only one.
	 *
	 */
	public static ReadCode findMapping(String codingSystem, boolean logFailure) {
		SmartList<CodeMapping> mappings = getMappings(codingSystem);
		int size = mappings.size();
		// Both zero matches and more than one match give null.
		if (size != 1) {
			if (logFailure) {
				// The full list of stored mappings is fetched only to be logged, with its size,
				// in full.
				SmartList<CodeMapping> all = DatabaseService.getInstance().getEntitiesByType(TYPE_CODEMAPPING);
				Logger.log("ALL CODE MAPPINGS:");
				Logger.log("Size: " + SmartList.sizeOrZero(all));
				Logger.log("DtLastRetrieved: " + RefreshableRecord.getLastRetrieved(TYPE_CODEMAPPING));
				SmartList.dumpVector(all);
				AppLogger.reportWithMessage("Found " + size + " codes for code mapping " + codingSystem +
						" - expected 1. Returning nothing.", codingSystem);
			}
			return null;
		}
		return mappings.first().toCoding();
	}

	public static String getUniqueCode(String codingSystem) {
		return findUniqueCode(codingSystem, true);
	}

	public static String findUniqueCode(String codingSystem, boolean logFail) {
		ReadCode mapping = findMapping(codingSystem, logFail);
		if (mapping == null) {
			return null;
		}
		return mapping.getCode();
	}

	public static String getUniqueCodeValue(String id) {
		SmartList<CodeMapping> values = getMappings(id);
		// Exactly one mapping is expected, otherwise get out.
		int length = values.size();
		// Unlike findMapping, this always reports a failure and returns the bare code without
		// building a ReadCode.
		if (length != 1) {
			AppLogger.reportWithMessage("Found " + length + " codes for code mapping " + id + " - expected 1. Returning " +
					"nothing.", id);
			return null;
		}
		return values.first().getCode();
	}

	public static SmartList<ReadCode> getCodings(String codingSystem) {
		ArrayList<CodeMapping> mappings = getMappings(codingSystem);
		SmartList<ReadCode> codings = new SmartList<ReadCode>();
		for (int i = 0; i < mappings.size(); i++) {
			CodeMapping mapping = mappings.get(i);
			codings.add(mapping.toCoding());
		}
		return codings;
	}

	/**
	 * Returns <code>true</code> if the given code (optionally prefixed with its coding system and a colon) is among the
	 * code mappings for the given ID, <code>false</code> if not.
	 *
	 */
	public static boolean hasCodeMapping(String codeAndSystem, String codingSystem) {
		// Get all the mappings for the ID.
		ArrayList<CodeMapping> values = getMappings(codingSystem);
		// Loop through them, checking if the code matches.
		for (int i = 0; i < values.size(); i++) {
			CodeMapping mapping = values.get(i);
			String compareWith = mapping.getCode();
			// A colon in the argument switches to comparing against "system:code". For example,
			// "SYS:123" matches a mapping with system "SYS" and code "123", while "123" is
			// compared with the bare code. codeAndSystem must not be null.
			if (codeAndSystem.contains(":")) {
				compareWith = mapping.getCodingSystem() + ":" + compareWith;
			}
			if (compareWith.equals(codeAndSystem)) {
				return true;
			}
		}
		return false;
	}

	public static void reloadCache() {
		synchronized (cacheLock) {
			// The new thread blocks on cacheLock until this block exits. Any getMappings call made
			// in the meantime loads the cache itself, and whichever load runs second returns
			// early.
			mappingCache = null;
			(new Thread("Caching Code Mappings") {
				@Override
				public void run() {
					loadCache();
				}
			}).start();
		}
	}

	public static SmartList<CodeMapping> getMappings(String codingSystem) {
		synchronized (cacheLock) {
			// Calling loadCache while holding cacheLock is allowed because Java monitors are
			// reentrant. A fresh empty list is passed as the fallback for IDs with no mappings.
			loadCache();

			SmartList<CodeMapping> mappings = mappingCache.getOrFallback(codingSystem, new SmartList<CodeMapping>());
			return mappings;
		}
	}

	// Tags.
	private static final String TAG_CODEMAPPING = "CodeMapping";
	private static final String ATTR_MAPPING_ID = "Id";
	private static final String ATTR_CODING_SYSTEM = "System";
	private static final String ATTR_CODE = "Code";

	private static final String TAG_CONVERSIONS = "Conversions";

	// Database type of code mappings.
	private static final int TYPE_CODEMAPPING = 64;

	@Override
	public void readFields(XmlTag root) {
		mappingId = root.getAttributeValue(ATTR_MAPPING_ID);
		codingSystem = root.getAttributeValue(ATTR_CODING_SYSTEM);
		code = root.getAttributeValue(ATTR_CODE);

		ArrayList<XmlTag> children = root.getChildrenNamed(TAG_CONVERSIONS);
		for (int i = 0; i < children.size(); i++) {
			XmlTag conversionTag = children.get(i);
			// A Conversions tag without a System attribute is stored under the empty-string key.
			String subCodingSystem = conversionTag.getAttribute(ATTR_CODING_SYSTEM, "");
			SmartList<String> codeList = conversionTag.getValues(ATTR_CODE);
			conversions.put(subCodingSystem, codeList);
		}
	}

	@Override
	public void writeFields(XmlTag root, boolean partial) {
		root.setAttribute(ATTR_MAPPING_ID, mappingId);
		root.setAttribute(ATTR_CODING_SYSTEM, codingSystem);
		root.setAttribute(ATTR_CODE, code);

		// Each coding system is written as its own Conversions child, which is the shape
		// readFields reads back.
		ArrayList<String> codingSystems = conversions.keyList();

		for (int i = 0; i < codingSystems.size(); i++) {
			String subCodingSystem = codingSystems.get(i);
			SmartList<String> codeList = conversions.get(subCodingSystem);
			XmlTag conversionTag = root.addEmptyChild(TAG_CONVERSIONS);
			conversionTag.setAttribute(ATTR_CODING_SYSTEM, subCodingSystem);
			conversionTag.addChildValues(ATTR_CODE, codeList);
		}
	}

	@Override
	public SmartList<String> getSearchFields() {
		return SmartList.singleton(mappingId);
	}

	@Override
	public void applyData(XmlTag data) {
		readFields(data);
	}

	@Override
	public XmlTag getData() {
		return toRecord(false);
	}

	@Override
	public CachedDataSummary getQuery() {
		// This always returns null, so callers must handle a missing query.
		Logger.logWarning("Should not call factorySaveMessageBuilder for this type of storable");
		return null;
	}

	public String getCode() {
		return code;
	}

	public SmartList<String> getCodesForSystem(String system) {
		// If conversion is to the primary coding system, pass the primary code straight back. If not, the codes are
		// retrieved from the map.
		if (codingSystem.equals(system)) {
			return SmartList.singleton(code);
		}
		return conversions.get(system);
	}

	public String getCodingSystem() {
		return codingSystem;
	}

	@Override
	public int getRevision() {
		return 64;
	}

	@Override
	public ClinicalEntity newEmptyInstance() {
		return new CodeMapping();
	}

	public String getMappingId() {
		return mappingId;
	}

	public ReadCode toCoding() {
		return ReadCode.findByParts(codingSystem, code);
	}

	@Override
	public String toString() {
		return super.toString() + " [Id=" + mappingId + ", CodingSystem=" + codingSystem + ", Code=" + code + "]";
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean isOnline() {
		return false;
	}

	@Override
	public boolean isSynchronised() {
		return false;
	}

	@Override
	public String getStatusText() {
		return TAG_CODEMAPPING;
	}

	@Override
	public String getPatientUniqueId() {
		return null;
	}

	@Override
	public String getTagName() {
		return TAG_CODEMAPPING;
	}

	@Override
	public boolean hasPendingChanges() {
		return true;
	}

}
