package app.clinical;

import java.util.Collection;
import java.util.HashSet;

/**
 * Download task that saves the refreshed rows of one table, optionally dropping the table's indexes while inserting
 */
public abstract class IndexedRefreshTable<T extends BaseEntity & PatientSession> extends DownloadTask {
	/**
	 * Static, so this is shared by every table task. It only gates timing logs.
	 */
	private static boolean timingEnabled = false;
	private static boolean slowLogged = false;

	public IndexedRefreshTable() {
		// Notifications and removeDeleted stay off until setEnabled(true).
		enabled = (false);
	}

	private boolean enabled;

	/**
	 * Errors are logged rather than thrown, so an exception here cannot replace run's return value
	 * from inside its finally block.
	 */
	private void rebuildIndexes() {
		DataStore dataStore = null;

		try {
			dataStore = getTableInfo();
			long start = System.currentTimeMillis();
			DatabaseTableTask dbTask = getTableIndexer();
			dbTask.needsUpdate(dataStore); // Rebuild index

			if (timingEnabled) {
				long elapsed = System.currentTimeMillis() - start;
				Logger.log("Took " + StringUtils.formatDuration(elapsed) + " to re-add indexes to the table.");
			}
		} catch (Exception e) {
			Logger.logError(e);
		} finally {
			DatabaseQueries.closeQuietly(dataStore);
		}
	}

	private boolean isTableEmpty() {
		int tableId = getTableId();
		long count = DatabaseService.getInstance().countTableRows(tableId);
		return count == 0;
	}

	@SuppressWarnings("unchecked")
	private void collectStale(SmartList<T> refreshables, SmartList<T> truncated) {
		final HashSet<T> existing = new HashSet<T>(refreshables);

		SmartList<? extends Storable> items = getRefreshables();

		for (int i = items.size() - 1; i >= 0; i--) {
			final PatientSession refreshable = (PatientSession) items.get(i);

			MainThreadRunner.runOnMainThread(new Runnable() {

				@Override
				public void run() {
					if (!existing.contains(refreshable)) {
						//	Don't attempt to delete if the entity is already dirty or inserted in the DB - prevents a conflict where the DB has not yet had time to register the new entity.
						if (refreshable.isActive() && !refreshable.getDirty() && !refreshable.getInsertMode())
							truncated.add((T) refreshable);
					}
				}
			});
		}
	}

	/**
	 * Order matters: truncated is deleted inside filterRefreshables, then subtracted from the list
	 * to save. onAfterSave receives that deleted list, and only when the save returned 0.
	 */
	private int refreshRecords(ProcessedListReply reply, SmartList<T> refreshable) {
		DateTime queryTime = getRefreshFilter(reply);

		SmartList<T> truncated = filterRefreshables(refreshable, reply.getHaveChangesOnly());
		truncated = mergeRefreshables(refreshable, truncated);

		int result = saveAndNotify(truncated, queryTime);

		if (result != 0)
			return result;

		onAfterSave(truncated);

		return result;
	}

	/**
	 * Failures are logged, so inserts still proceed with the indexes left in place.
	 */
	private void dropIndexes() {
		DataStore dataStore = null;
		try {
			dataStore = getTableInfo();
			long start = System.currentTimeMillis();
			DatabaseTableTask dbTask = getTableIndexer();
			dbTask.processTables(dataStore); //Drop index

			if (timingEnabled) {
				long elapsed = System.currentTimeMillis() - start;
				Logger.log("Took " + StringUtils.formatDuration(elapsed) + " to drop indexes from the table.");
			}
		} catch (Exception e) {
			Logger.logError(e);
		} finally {
			DatabaseQueries.closeQuietly(dataStore);
		}
	}

	private DataStore getTableInfo() throws Exception {
		DatabaseEntry dbEntry = DatabaseEntry.getForEntity(getTableId());
		return DatabaseService.getInstance().openDataStore(dbEntry);
	}

	private DatabaseTableTask getTableIndexer() {
		return DatabaseEntry.findEntity(getTableId());
	}

	/**
	 * Returns 1 when the reference scan fails. It returns 0 on success and also after a reported
	 * persist failure, but that failure returns before register, so the table's query time is not
	 * advanced. An empty list still registers the time.
	 */
	public int saveRefreshables(SmartList<T> refreshable, DateTime queryTime) {
		if (!SmartList.isNullOrEmptyList(refreshable)) {
			if (!EntityReferenceScanner.scanEntityList(refreshable))
				return 1;

			long start = System.currentTimeMillis();
			boolean success = DatabaseService.getInstance().persistRefreshables(refreshable);

			if (!success) {
				AppLogger.reportMessage("Failed to save refreshables " + refreshable);
				return 0;
			}

			logBatchInsert(start, getTableId(), refreshable);
		}

		RefreshableRecord.register(getTableId(), queryTime);
		return 0;
	}

	/**
	 * The first batch over 10 s in the process logs a warning. For example, a first 12000 ms batch
	 * warns, while a later one logs only when timingEnabled is set.
	 */
	public static void logBatchInsert(long start, int tableId, Collection<?> items) {
		int count = SmartList.sizeOf(items);
		long elapsed = System.currentTimeMillis() - start;

		final long SLOW_THRESHOLD = 10000;

		if (elapsed > SLOW_THRESHOLD && !slowLogged) {
			Logger.logWarning("Took " + StringUtils.formatDuration(elapsed) + " to insert a batch of " + count + " into " + DatabaseEntry.getTagForEntity(tableId));
			slowLogged = true;
		} else {
			if (timingEnabled)
				Logger.log("Took " + StringUtils.formatDuration(elapsed) + " to insert a batch of " + count + " into " + DatabaseEntry.getTagForEntity(tableId));
		}
	}

	/**
	 * Notifications go out only when enabled and the save returned 0, which includes the
	 * persist-failure case.
	 */
	public int saveAndNotify(SmartList<T> refreshable, DateTime queryTime) {
		int result = saveRefreshables(refreshable, queryTime);

		if (result != 0)
			return result;

		if (enabled) {
			sendNotifications(refreshable);
		}

		return 0;
	}

	/**
	 * Drops entries whose stored copy serializes identically, so unchanged rows are not saved
	 * again. Iterating from the end keeps earlier indexes valid as long as each runnable runs in
	 * loop order.
	 */
	protected void removeDeleted(SmartList<T> deleted) {
		if (!enabled)
			return;

		for (int i = deleted.size() - 1; i >= 0; i--) {
			final int index = i;

			MainThreadRunner.runOnMainThread(new Runnable() {

				@Override
				public void run() {
					BaseEntity entity = (BaseEntity) deleted.get(index);
					String entityData = entity.serializeData();
					String uniqueId = entity.getUniqueId();
					int tableId = entity.getRevision();

					BaseEntity copy = (BaseEntity) DatabaseService.getInstance().findByUniqueId(tableId, uniqueId);

					if (copy != null && entityData.equals(copy.serializeData()))
						deleted.remove(index);
				}
			});
		}
	}

	/**
	 * Reached only when enabled is true; this base version only reports.
	 */
	public void sendNotifications(SmartList<T> refreshable) {
		AppLogger.reportMessage("Tried to send a notification for a " + getClass() + " but the sendNotificationForUpdates method has not been implemented");
	}

	/**
	 * @return all records of this table that are saved in the DB.
	 */
	public SmartList<? extends Storable> getRefreshables() {
		return DatabaseService.getInstance().loadAllOfType(getTableId());
	}

	/**
	 * A result of -1 is treated as success.
	 */
	protected int refreshFromQuery(ProcessedListReply reply) {
		int result = refreshRecords(reply, reply.getItems());

		if (result == -1)
			result = 0;

		return result;
	}

	/**
	 * Performs action for the objects prior to removing them from the DB.
	 *
	 * @param obj to prepare before removing
	 */
	public void onBeforeSave(SmartList<T> obj) {
	}

	/**
	 * Performs action for the objects subsequent to saving.
	 *
	 * @param obj that have been saved
	 */
	public void onAfterSave(SmartList<T> obj) {
	}

	/**
	 * @return the request to send for this download task; subclasses give it here or as
	 * createRequest, and by default it is the table's List message
	 */
	public EntityRequest getDataSource() {
		return createRequest();
	}

	public EntityRequest createRequest() {
		return new EntityRequest(getTableId(), true);
	}

	/**
	 * Lets subclasses adjust the refreshed objects before they are merged.
	 *
	 * @param obj to prepare
	 * @return prepared object
	 */
	public SmartList<T> prepareRefreshables(SmartList<T> obj) {
		return obj;
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Allow classes that override IndexedRefreshTable determine whether the indexes may be dropped while the records
	 * are inserted. They are only dropped when the table is empty.
	 */
	public boolean shouldRebuildIndexes(ProcessedListReply reply) {
		return false;
	}

	/**
	 * Skipped while MobileTimedCache is enabled and the tracker holds this table id. For a failed
	 * reply, 1 is returned when isDoneStatus is true and 0 otherwise.
	 */
	@Override
	public final int run() {
		if (MobileTimedCache.enabled) {
			SmartList<Integer> selectableTracker = SelectableItem.getSelectableItemIds();
			if (selectableTracker.containsInt(getTableId()))
				return 0;
		}

		ServerResponse reply = ApiClient.send(getDataSource());

		if (!reply.isOk()) {
			boolean isNetworkError = isDoneStatus(reply);
			if (isNetworkError)
				return 1;
			return 0;
		}

		ProcessedListReply projectReply = (ProcessedListReply) reply.getPayload();

		boolean rebuildIndexes = false;

		//	Check to see if we want to possibly rebuild the indexes.
		if (DatabaseService.getInstance().supportsNotifications()) {
			boolean shouldRebuild = shouldRebuildIndexes(projectReply);
			if (shouldRebuild) {
				boolean tableEmpty = isTableEmpty();
				if (tableEmpty)
					rebuildIndexes = true;
			}
		}

		// The finally block re-adds the indexes even when the refresh throws.
		try {
			if (rebuildIndexes)
				dropIndexes();

			return refreshFromQuery(projectReply);
		} finally {
			//	Put the indexes back in
			if (rebuildIndexes)
				rebuildIndexes();
		}
	}

	public SmartList<T> mergeRefreshables(SmartList<T> services, SmartList<T> refreshable) {
		refreshable = SmartList.minus(prepareRefreshables(services), refreshable);
		removeDeleted(refreshable);

		return refreshable;
	}

	/**
	 * Deletes the given entities; filterRefreshables uses this to remove rows.
	 */
	public void saveAll(SmartList<T> list) {
		DatabaseService.getInstance().deleteEntities(list);
	}

	/**
	 * Changes-only mode selects clean incoming records; otherwise stale stored ones are selected.
	 * Reverse iteration leaves truncated in reverse order.
	 */
	public SmartList<T> filterRefreshables(SmartList<T> refreshables, boolean getOnlyChanges) {
		SmartList<T> truncated = new SmartList<T>();

		if (getOnlyChanges) {
			for (int i = refreshables.size() - 1; i >= 0; i--) {
				T clinicalEntity = refreshables.get(i);

				if (!((PatientSession) clinicalEntity).hasPendingChanges() && !clinicalEntity.getDirty() && !clinicalEntity.getInsertMode())
					truncated.add(clinicalEntity);
			}
		} else
			collectStale(refreshables, truncated);

		if (!CollectionUtils.isNullOrEmpty(truncated)) {
			onBeforeSave(truncated);
			saveAll(truncated);
		}
		return truncated;
	}

	protected DateTime getRefreshFilter(ProcessedListReply reply) {
		DateTime queryTime = reply.getLastRetrieved();

		// A reply without a time registers the earliest possible time.
		if (queryTime == null)
			return DateTime.earliest();

		return queryTime;
	}

	@Override
	public boolean shouldRun() {
		return true;
	}

	/**
	 * The table refreshed; subclasses give it here or under one of the names below, and by default
	 * it is the table the request asks for.
	 */
	public int getTableId() {
		return getReferenceType();
	}

	public int getReferenceType() {
		return getEntityType();
	}

	public int getEntityType() {
		return getRequestType();
	}

	public int getRequestType() {
		return getDataSource().getTypeId();
	}
}
