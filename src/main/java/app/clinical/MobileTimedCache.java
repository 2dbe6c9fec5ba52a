/*
 * Keeps the local record store in step with the server in two ways: by applying
 * cache-initialisation results, and by applying the Refreshes sections that come inside Piggyback
 * replies. Both paths turn XML records into entities of their type, skip records that are dirty
 * locally, save the rest, and collect them per type in a save queue. saveChanges then announces
 * that queue and schedules cleanup. A refresh entry is applied only when its sequence number is
 * exactly one past the stored one, so entries cannot be skipped or repeated. Failures during
 * initialisation, and exceptions on either path, switch the cache off through disable; expiryTime
 * holds when the next refresh falls due.
 */
package app.clinical;

import com.google.j2objc.annotations.AutoreleasePool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

public class MobileTimedCache implements LookupConstants {
	/**
	 * Cleared by disable and when the server turns piggybacks off; this class never sets it back
	 * to true. isEnabled also needs RecordService to report database id 2 and the key store to be
	 * ready.
	 */
	public static boolean enabled;

	/**
	 * Starts at the minimum value, so it holds the earliest possible time until refreshCache first
	 * sets it.
	 */
	private static DateTime expiryTime = DateTime.minValue();

	public static void refreshCache() {
		if(isEnabled()) {
			// expiryTime only moves while the cache is enabled; the amount comes from
			// getRefreshInterval and field 13 is passed as given.
			expiryTime = DateTime.plus(getRefreshInterval(), 13);
		}
	}

	public static boolean isEnabled() {
		return enabled && RecordService.getInstance().hasDatabaseId(2) && AppState.getKeyStore().isReady();
	}

	public static void disable(String tpMessage) {
		// Only clears the flag and logs tpMessage as the reason; nothing in this class turns the
		// cache back on.
		enabled = false;
		Logger.logWarning("DISABLING MOBILE WORKING TIMED CACHE due to having had a catastrophic failure - " + tpMessage);
	}

	/**
	 * Number of seconds until the cache is next due for a refresh.
	 */
	private static int getRefreshInterval() {
		// Seconds: 50 only when isOnlineOrBrigid holds. The patient app, or any other state, gives
		// 3600.
		if(AppState.isPatientApp()) {
			return 3600;
		} else if(AppState.isOnlineOrBrigid()) {
			return 50;
		}

		return 3600;
	}

	/**
	 * Applies the results of a cache initialisation request and marks the given items as touched.
	 */
	public static void initCache(SmartList<Integer> currentRefreshableItems, InitCachesRequest request) {
		// Catching Throwable means any failure, not only an exception, is logged and disables the
		// cache instead of propagating to the caller.
		try {
			DateTime dtTouch = request.getDtTouch();
			
			// Order matters here: piggybacked refreshes go first, then the result sets. Sequence
			// numbers, touch times, key-store readiness and the next expiry are recorded only when
			// both steps succeed.
			if(!applyPiggyback(request.getRefreshes())) {
				disable("Couldn't handle refreshes in initCache");
				return;
			}

			if(applyResultSets(request.getInitCacheResults())) {
				// Sequence numbers are replaced only after the result sets were saved, so a failed
				// init does not record numbers for data that never arrived.
				NameSuffix.replaceAll(request.getSequenceNumbers());
				touchEntities(currentRefreshableItems, dtTouch);
				// Marking the key store ready must come before refreshCache, because refreshCache
				// checks isEnabled, which needs a ready key store; without it expiryTime would not
				// move.
				AppState.getKeyStore().setReady(true);
				refreshCache();
			} else {
				disable("Couldn't handle result sets in initCache");
			}
		} catch(Throwable t) {
			AppLogger.logThrowableWithSend(t, false);
			disable("Exception - see above");
		}
	}

	/**
	 * Applies one result set. TcIndex is mapped to an entity ID and the records are saved through
	 * applyEntities. When DtTouchInittedFrom is present, local records of that type that the
	 * server did not return are marked deleted and queued.
	 */
	private static boolean applyResultSet(XmlTag resultSetTag, MultiValueMap<Integer, SmartList<RefreshableScreen>> saveQueue) {
		int tcIndex = resultSetTag.getInt("TcIndex");

		// We're going to check for in-flight saves for all the returned data entries. First, we need to get the set of unique IDs ready.
		boolean hasSeenChangingFetches = resultSetTag.getDateTimeAttrLegacy("DtTouchInittedFrom").isPresent();
		// Stays null when DtTouchInittedFrom is absent; applyEntities then collects no IDs and the
		// missing-record pass below does not run.
		ExtendedHashSet<String> allFetchedUniqueIds = null;

		if(hasSeenChangingFetches) {
			allFetchedUniqueIds = new ExtendedHashSet<String>();
		}

		SmartList<XmlTag> allFetchedRecords = resultSetTag.getChildren();

		// A result of -1 makes applyEntities fail, which fails the whole result set.
		int entityId = SelectableItem.findItemIdByValue(tcIndex);

		if(!applyEntities(entityId, allFetchedRecords, allFetchedUniqueIds, saveQueue)) {
			return false;
		}

		if(hasSeenChangingFetches) {
			HashSet<String> dirtyUniqueIds = RecordService.getInstance().getStringSet(entityId);

			// All the unique IDs we currently hold for this entity.
			ArrayList<String> allExistingUniqueIds = RecordService.getInstance().getStringList(entityId);
			SmartList<String> possibleMissingUniqueIds = new SmartList<String>();

			// Example: held IDs A, B, UNSAVED_C and D, with D dirty and A fetched, leave only B as
			// possibly missing.
			for(int i = 0; i < allExistingUniqueIds.size(); i++) {
				String ourVersionOfRefreshable = allExistingUniqueIds.get(i);

				if(ourVersionOfRefreshable.startsWith("UNSAVED_")) {
					// Don't let these count.
				} else if(dirtyUniqueIds.contains(ourVersionOfRefreshable)) {
					// These don't count either, because they're currently in-flight and we don't want to overwrite them.
				} else if(allFetchedUniqueIds.contains(ourVersionOfRefreshable)) {
					// Returned in this fetch.
				} else {
					possibleMissingUniqueIds.add(ourVersionOfRefreshable);
				}
			}

			// Each missing record is loaded, cleared of its dirty mark, flagged deleted and added
			// to the save queue, so saveChanges reports it with the rest.
			if(!possibleMissingUniqueIds.isEmpty()) {
				// These don't have an in-flight save, but they weren't returned in this fetch.
				SmartList<RefreshableScreen> actuallyRealRefreshables = (SmartList<RefreshableScreen>) RecordService.getInstance().loadEntities(entityId, possibleMissingUniqueIds);

				RecordService.getInstance().markNotDirty(entityId, possibleMissingUniqueIds);

				SmartList<RefreshableScreen> refreshablesQueuedForSave = saveQueue.getOrCreateList(entityId, true);
				RecordService.markAllDeleted(actuallyRealRefreshables);
				refreshablesQueuedForSave.addAll(actuallyRealRefreshables);
			}
		}

		return true;
	}

	private static boolean applyResultSets(SmartList<XmlTag> resultSetTags) {
		MultiValueMap<Integer, SmartList<RefreshableScreen>> saveQueue = new MultiValueMap<Integer, SmartList<RefreshableScreen>>();

		for(int i = 0; i < resultSetTags.size(); i++) {
			// Stops at the first result set that fails, but still flushes the queue so that sets
			// already saved are announced and scheduled for cleanup.
			if(!applyResultSet(resultSetTags.get(i), saveQueue)) {
				saveChanges(saveQueue);
				return false;
			}
		}

		saveChanges(saveQueue);
		return true;
	}

	public static void processPiggyback(XmlTag piggyback) {
		try {
			// Only a thrown Throwable disables the cache here; a false result from applyPiggyback
			// leaves it enabled.
			applyPiggyback(piggyback);
		} catch (Throwable t) {
			Logger.logError(t);
			disable("Exception - see above");
		}
	}

	/**
	 * For each non-empty per-type list, calls notifyUpdated and schedules cleanup of its unique
	 * IDs under that type's ID. The j2objc AutoreleasePool annotation wraps the method in an
	 * autorelease pool in translated code.
	 */
	@AutoreleasePool
	private static void saveChanges(MultiValueMap<Integer, SmartList<RefreshableScreen>> saveQueue) {
		for(Map.Entry<Integer, SmartList<RefreshableScreen>> entry : saveQueue.entrySet()) {
			SmartList<RefreshableScreen> entriesForType = entry.getValue();

			if(!SmartList.isNullOrEmpty(entriesForType)) {
				RecordService.getInstance().notifyUpdated(entriesForType);
				OldDataCleanupJob.scheduleCleanupOnly(entry.getKey(), ClinicalEntity.uniqueIdsOf(entriesForType));
			}
		}
	}

	@AutoreleasePool
	private static boolean applyRefreshEntry(XmlTag refreshEntryTag, MultiValueMap<Integer, SmartList<RefreshableScreen>> saveQueue) {
		// A missing SeqNo gives Long.MIN_VALUE. That fails the check below unless the stored
		// number is Long.MAX_VALUE, where adding one overflows to it.
		int prefix = refreshEntryTag.getInt("Prefix");
		String suffixUniqueId = refreshEntryTag.getAttribute("SuffixUniqueId", "ffffffffffffffff");
		long newSequenceNumber = refreshEntryTag.getLongOr("SeqNo", Long.MIN_VALUE);

		NameSuffix ourSeqNo = NameSuffix.findByPrefixAndSuffix(prefix, suffixUniqueId);

		// An entry is refused unless a sequence number is already stored for its prefix and
		// suffix.
		if(ourSeqNo == null) {
			Logger.log("Not handling new sequence number [" + newSequenceNumber + "] for [" + prefix + ":" + suffixUniqueId + "] because my I don't have an old sequence number!");
			return false;
		} else if(newSequenceNumber != ourSeqNo.getSeqNo() + 1) {
			Logger.log("Not handling new sequence number [" + newSequenceNumber + "] because my old sequence number isn't one before it - currently [" + ourSeqNo.getKey() + "]");
			return false;
		} else {
			// Let's now go and actually apply this thing.
			if(applyRefreshChildren(refreshEntryTag, saveQueue)) {
				// The number advances only after the children were applied. If saving it fails,
				// false is returned even though the entities are already saved and queued.
				ourSeqNo.setSeqNo(newSequenceNumber);
				if(!RecordService.getInstance().saveStorable(ourSeqNo)) {
					Logger.logWarning("Failed to save the refresh sequence number I've just processed [" + ourSeqNo.getKey() + "]. This should be fine; we'll just end up getting the refreshes again.");
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * Applies the Refreshes part of a piggyback.
	 * @param refreshNode the Refreshes tag, or null if there is none
	 * @return false if any refresh entry could not be applied
	 */
	private static boolean applyPiggyback(XmlTag refreshNode) {
		// A null refresh tag means there is nothing outstanding.
		if(refreshNode == null) {
			return true;
		} else if(!refreshNode.getBooleanOr("PiggybacksAllowed", true)) {
			Logger.log("Disabling timed cache as the server has turned it off. Will start using jobs to get updates.");
			enabled = false;
			return true;
		} else if(refreshNode.getBooleanAttr("ResetSeqNo")) {
			if(refreshNode.getBooleanAttr("ReinitFully")) {
				Logger.log("Reinitting caches fully because the server told me to.");
				SmartList<Integer> currentlyRefreshableItems = SelectableItem.getSelectableItemIds();

				for(int i = 0; i < currentlyRefreshableItems.size(); i++) {
					int itemId = currentlyRefreshableItems.intAt(i);
					RefreshableRecord.removeRefreshable(itemId);
				}
			}

			Logger.log("Resetting sequence numbers because the server told me to.");

			// A key store that is not ready also makes isEnabled false until initCache marks it
			// ready again.
			AppState.getKeyStore().setReady(false);
			NameSuffix.clearCache();

			JobQueue.getInstance().requeue(new CacheInitTask());
			return true;
		} else {
			SmartList<XmlTag> refreshTagNodes = refreshNode.getChildrenNamed("RefreshEntries");

			// The entries are applied in reverse of the order they were sent in.
			int permanentTagCount = refreshTagNodes.size();
			refreshTagNodes.reverse();

			MultiValueMap<Integer, SmartList<RefreshableScreen>> saveQueue = new MultiValueMap<Integer, SmartList<RefreshableScreen>>();

			for(int i = 0; i < permanentTagCount; i++) {
				// Stops at the first entry that fails; changes from earlier entries are still
				// flushed through saveChanges.
				if(!applyRefreshEntry(refreshTagNodes.get(i), saveQueue)) {
					saveChanges(saveQueue);
					return false;
				}
			}

			saveChanges(saveQueue);

			DateTime dtTouch = refreshNode.getDateTimeAttrLegacy("DtTouch");

			// Touch times are registered for all selectable items only when the tag carries
			// DtTouch.
			if(dtTouch != null) {
				touchEntities(SelectableItem.getSelectableItemIds(), dtTouch);
			}

			return true;

		}
	}

	/**
	 * Looks for a queued job of type 109 whose ID SaveEntityJob builds from the record type and
	 * the unique ID.
	 */
	private static boolean hasFutureSaveJob(int recordTypeId, String uniqueId) {
		String jobUniqueId = SaveEntityJob.jobUniqueId(recordTypeId, uniqueId);
		return JobQueue.getInstance().hasJob(109, jobUniqueId);
	}

	/**
	 * Clears the cached data of each item that hasn't been requeued yet, then stores
	 * the given items as the requeued ones.
	 */
	public static void requeueEntities(SmartList<Integer> currentlyRefreshableItems) {
		// Preference 44 stores the item IDs that were already requeued. Example: a stored {1,2}
		// with input [2,3] clears only item 3 and then stores {2,3}, so item 1 would be cleared
		// again if it came back later.
		Preference2 itemsRequeued = AppState.findOrCreateItem(44L);
		ExtendedHashSet<Integer> itemsRequeuedIds = itemsRequeued.getIntegerList();

		for(int i = 0; i < currentlyRefreshableItems.size(); i++) {
			int itemId = currentlyRefreshableItems.intAt(i);

			if(itemsRequeuedIds.containsInt(itemId) == false) {
				NameSuffix.clearCache();
				RefreshableRecord.removeRefreshable(itemId);
				itemsRequeuedIds.add(itemId);
			}
		}

		itemsRequeued.setList(new ExtendedHashSet<Integer>(currentlyRefreshableItems));
		RecordService.getInstance().saveStorable(itemsRequeued);
	}

	/**
	 * Turns each tag into a new entity of the type and skips any whose unique ID is dirty locally,
	 * so unsent edits are not overwritten. The rest are saved in one call and appended to the
	 * type's save-queue list. Returns false for the unknown type -1 or a failed save.
	 */
	@AutoreleasePool
	private static boolean applyEntities(int entityId, SmartList<XmlTag> refreshTagNodes, ExtendedHashSet<String> hashset, MultiValueMap<Integer, SmartList<RefreshableScreen>> saveQueue) {
		if(entityId == -1) {
			Logger.logWarning("Server sent me a tagName [" + refreshTagNodes.first().getName() + "] that I can't turn into an entity ID. Failing save.");
			return false;
		}

		HashSet<String> dirtyUniqueIds = RecordService.getInstance().getStringSet(entityId);

		SmartList<RefreshableScreen> refreshablesToUpsert = new SmartList<RefreshableScreen>();

		for(int i = 0; i < refreshTagNodes.size(); i++) {
			XmlTag refreshTagNode = refreshTagNodes.get(i);

			RefreshableScreen newVersionOfRefreshable = (RefreshableScreen) RecordService.entityForId(entityId);

			newVersionOfRefreshable.processXml(refreshTagNode);

			String newUniqueId = newVersionOfRefreshable.getUniqueId();


			// A dirty record with no pending save job is only logged; it is still skipped.
			if(dirtyUniqueIds.contains(newUniqueId)) {
				if(!hasFutureSaveJob(entityId, newUniqueId)) {
					Logger.logWarning("Don't have a future save job for " + DatabaseEntry.getTagForEntity(entityId) + " " + newUniqueId + ", but it's dirty in the piggyback. Won't apply this entity to the database, but I also don't think I'll ever get it properly.");
				}
			} else {
				refreshablesToUpsert.add(newVersionOfRefreshable);

				// hashset is null on the refresh path, and non-null only from applyResultSet when
				// DtTouchInittedFrom is present.
				if(hashset != null) {
					// [This is a reference, not a copy]
					hashset.add(newUniqueId);
				}
			}
		}

		// A batch left empty by the skips is not saved and still counts as success.
		if(!refreshablesToUpsert.isEmpty() && !RecordService.getInstance().saveEntities(refreshablesToUpsert, null, false)) {
			return false;
		}


		// The list is created even when empty; saveChanges skips empty lists.
		SmartList<RefreshableScreen> refreshablesQueuedForSave = saveQueue.getOrCreateList(entityId, true);

		refreshablesQueuedForSave.addAll(refreshablesToUpsert);

		return true;
	}

	/**
	 * Groups the entry's children by tag name and applies each group as the entity type looked up
	 * from that name. The first group that fails stops the rest.
	 */
	private static boolean applyRefreshChildren(XmlTag refreshTag, MultiValueMap<Integer, SmartList<RefreshableScreen>> saveQueue) {
		MultiValueMap<String, SmartList<XmlTag>> likeTypesOfNodes = refreshTag.mapChildren();

		ArrayList<String> tagNames = likeTypesOfNodes.keyList();

		for(int i = 0; i < tagNames.size(); i++) {
			String tagName = tagNames.get(i);
			SmartList<XmlTag> refreshTagNodes = likeTypesOfNodes.get(tagName);

			if(!applyEntities(RecordService.lookupEntityId(tagName), refreshTagNodes, null, saveQueue)) {
				Logger.logWarning("Couldn't apply refresh of " + refreshTagNodes.size() + " tags named [" + tagName + "] as child of [" + refreshTag.getName() + "]");
				return false;
			}
		}

		return true;
	}

	/**
	 * True while the cache is enabled and expiryTime has not yet expired.
	 */
	public static boolean needsRefresh() {
		return isEnabled() && !expiryTime.isExpired();
	}

	/**
	 * Splits a Piggyback tag into its Reply and Refreshes parts; any other tag is returned as the reply.
	 */
	public static Pair<XmlTag, XmlTag> splitPiggyback(XmlTag tag) {
		String tagName = tag.getName();
		if(!tagName.equals("Piggyback")) {
			return new Pair<XmlTag, XmlTag>(tag, null);
		}

		// A Piggyback is expected to hold a Reply with a single child. The Refreshes part is
		// passed on as given, and applyPiggyback treats null as nothing to apply.
		XmlTag replyNode = tag.getSingleChildNamed("Reply").getSingleChild();
		XmlTag refreshNode = tag.getSingleChildNamed("Refreshes");

		return new Pair<XmlTag, XmlTag>(replyNode, refreshNode);
	}

	/**
	 * Touch all entities, just to mark that we've fetched them
	 * @param currentRefreshableItems IDs of the entities.
	 */
	private static void touchEntities(SmartList<Integer> currentRefreshableItems, DateTime dtTouch) {
		// Registers dtTouch against each item ID through RefreshableRecord.
		for(int i = 0; i < currentRefreshableItems.size(); i++) {
			int itemId = currentRefreshableItems.intAt(i);
			RefreshableRecord.register(itemId, dtTouch);
		}
	}
}
