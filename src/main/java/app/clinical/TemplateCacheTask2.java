/*
 * Background job that downloads templates missing locally. execute takes the ids given to
 * setTemplateNames, or else the scoring groups' ids, and passes them to syncTemplates.
 * syncTemplates asks the server for current version ids and requests those with no local Template.
 * The search tokens of the named templates are then synced the same way. Status 5 counts as
 * success with nothing to do, and execute returns 1 on the first failure.
 */
package app.clinical;

import java.util.HashSet;

public final class TemplateCacheTask2 extends BaseJob {
	/**
	 * Null means the ids come from the scoring-group catalog instead.
	 */
	private SmartList<String> templateNames = null;
	/**
	 * Sent with each template request. When false, filterUncached also clears the reference-data
	 * flag on templates already cached.
	 */
	private boolean forceRefresh = true;

	/**
	 * Null or empty input succeeds without running. Otherwise the task runs at once and succeeds
	 * only if its result is 0.
	 */
	public static boolean cacheTemplates(SmartList<String> clinical, boolean forceRefresh) {
		if (SmartList.isNullOrEmpty(clinical)) return true;
		TemplateCacheTask2 task = new TemplateCacheTask2();
		task.setTemplateNames(clinical);
		task.forceRefresh = forceRefresh;
		return task.runAndRecordResult() == 0;
	}

	/**
	 * Only ClinicalTask entries contribute ids, and these are always fetched with forceRefresh on.
	 */
	public static boolean cacheTemplateEntries(SmartList<?> clinical) {
		SmartList<ClinicalTask> templateEntries = clinical.filterByType(ClinicalTask.class);
		SmartList<String> hashes = toNames(templateEntries);
		return cacheTemplates(hashes, true);
	}

	private boolean cacheWithServer(SmartList<String> requiredIds) {
		SmartList<Template> templateTodo = toTemplateRecords(requiredIds);
		ServerResponse response = ApiClient.send(new GetTemplatesRequest(templateTodo, -1, forceRefresh));
		int status = response.getStatus();
		// Any nonzero status other than 5 fails. A payload that reports failure is only logged;
		// the cache is still invalidated and true returned.
		if (status == 5) return true;
		if (status != 0) return false;

		TemplatesReplyHandler info = (TemplatesReplyHandler) response.getPayload();
		if (!info.isSuccess()) {
			SmartList.dumpVector(requiredIds);
			StringBuilder sb = new StringBuilder();
			sb.append("Caching templates failed with server response status code [");
			sb.append(status);
			sb.append("] and handler status code [");
			sb.append(info.getStatus());
			sb.append(']');
			AppLogger.reportMessage(sb.toString());
		}
		Template.invalidateCache();
		return true;
	}

	private SmartList<Template> toTemplateRecords(SmartList<String> uniqueIds) {
		SmartList<Template> ret = new SmartList<Template>(uniqueIds.size());
		for (int i = 0; i < uniqueIds.size(); i++) {
			String uniqueId = uniqueIds.get(i);
			Template short_ = new Template();
			short_.setTemplateVersionUniqueId(uniqueId);
			ret.add(short_);
		}
		return ret;
	}

	private boolean syncTemplates(SmartList<String> uniqueIds) {
		SmartList<String> fetchedIds = fetchServerTemplates(uniqueIds);
		// Null means the request failed. An empty list, including after status 5, skips the
		// download and succeeds.
		if (fetchedIds == null) return false;

		SmartList<String> requiredIds = filterUncached(fetchedIds);
		if (!requiredIds.isEmpty()) {
			boolean b = cacheWithServer(requiredIds);
			if (!b) return false;
		}
		return true;
	}

	private SmartList<? extends Labelled> getCatalogItems() {
		SmartList<Labelled> clinical = new SmartList<Labelled>();
		clinical.addAll(ScoringGroup.getScoringGroups());
		return clinical;
	}

	private SmartList<String> getTemplateNames() {
		if (templateNames != null) return templateNames;
		return toNames(getCatalogItems());
	}

	private SmartList<String> expandDependencies(SmartList<String> templateIds) {
		// The set drops tokens shared by several templates. This runs after the first sync in
		// execute, so templates cached there can already be found.
		HashSet<String> requiredIds = new ExtendedHashSet<String>();
		for (int i = 0; i < templateIds.size(); i++) {
			String id = templateIds.get(i);
			Template template = Template.findLatest(id, Template.TYPE_TEMPLATE);
			if (template == null) continue;
			requiredIds.addAll(template.getSearchTokens());
		}
		return new SmartList<String>(requiredIds);
	}

	private static SmartList<String> toNames(SmartList<? extends Labelled> clinical) {
		// Null or empty input gives an empty list. Blank ids are skipped and duplicates dropped,
		// and the result follows set order, not input order.
		if (SmartList.isNullOrEmpty(clinical)) return new SmartList<String>();
		ExtendedHashSet<String> ret = new ExtendedHashSet<String>(clinical.size());
		for (int i = 0; i < clinical.size(); i++) {
			Labelled entry = clinical.get(i);
			String label = entry.getTemplateUniqueId();
			if (StringUtils.isBlank(label)) {
				continue;
			}
			ret.add(label);
		}
		return new SmartList<String>(ret);
	}

	private SmartList<String> filterUncached(SmartList<String> templateIds) {
		SmartList<String> requiredIds = new SmartList<String>(templateIds.size());
		for (int i = 0; i < templateIds.size(); i++) {
			String id = templateIds.get(i);
			Template template = Template.findByUniqueId(id);
			// For example, for ids A and B where only A is cached, the result is just B. Cached
			// templates are never re-downloaded.
			if (template == null) {
				requiredIds.add(id);
				continue;
			}
			if (template.isReferenceData() && !forceRefresh) {
				template.setReferenceData(false);
				DatabaseService.getInstance().saveStorable(template);
			}
		}
		return requiredIds;
	}

	private SmartList<String> fetchServerTemplates(SmartList<String> templateNames) {
		RetrieveTemplateVersionsRequest q = new RetrieveTemplateVersionsRequest(templateNames);
		ServerResponse fetchResponse = ApiClient.send(q);
		int status = fetchResponse.getStatus();

		if (status == 5) return new SmartList<String>();

		if (status != 0) return null;

		TemplateVersionIdsReply reply = (TemplateVersionIdsReply) fetchResponse.getPayload();
		SmartList<String> fetchedIds = reply.getUniqueIds();
		return fetchedIds;
	}

	@Override
	public int execute() {
		SmartList<String> templateIds = getTemplateNames();
		if (!templateIds.isEmpty()) {
			boolean success = syncTemplates(templateIds);
			if (!success) return 1;
		}

		SmartList<String> requiredIds = expandDependencies(templateIds);
		if (!requiredIds.isEmpty()) {
			boolean partSuccess = syncTemplates(requiredIds);
			if (!partSuccess) return 1;
		}
		return 0;
	}

	@Override
	public String getUniqueId() {
		// Derived from this object's identity hash, so the id belongs to the instance rather than
		// to the ids it caches.
		return String.valueOf(System.identityHashCode(this));
	}

	@Override
	public boolean isEnabled() {
		return ObsMode.isObsEnabled();
	}

	@Override
	public String getTitle() {
		return TemplateDownloadTask.getProgressLabel(0);
	}

	public void setTemplateNames(SmartList<String> templateNames) {
		this.templateNames = templateNames;
	}

	@Override
	public int getTaskId() {
		return 271;
	}
}
