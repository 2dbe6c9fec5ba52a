/*
 * Batch processor that downloads templates of one type, fixed at construction. getRefreshables
 * picks local templates of that type, and submitBatch sends each batch as a GetTemplatesRequest.
 * prepareRefreshables filters the server result according to AppState's environment mode.
 * saveRefreshables saves the result and, in mode 3, also caches listed templates that are still
 * missing and then records the full id list. Progress type, label and table id all come from the
 * template type.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashSet;

public final class TemplateDownloadTask extends BatchProcessor< Template > implements Cloneable {

  /**
   * Every filter, request, progress label and table id in the class depends on this value.
   */
  private int templateType = -1;

  /** Creates the TemplateDownloadTask instance */
  public TemplateDownloadTask(final int templateType) {
    this.templateType = templateType;
  }

  /**
   * Requests the listed templates of this type that are neither cached nor in
   * the fetched batch. Returns 0 on success and 1 on failure.
   */
  private int downloadMissing(final SmartList< Template > fetched) {
    final String brigidKey = Template.getBrigidKey(this.templateType);
    // An empty or null key means no id list is configured, so the method reports success without
    // downloading.
    if (StringUtils.isEmpty(brigidKey)) {
      return 0;
    }

    // IDs already cached
    final long prefsKey = Template.getTypeCode(this.templateType);
    // The set of already-cached ids is kept in preferences under the type code.
    final HashSet<String> cachedIds = Preference2.getStringSet(prefsKey);
    // Filter the IDs of ones already downloaded
    final SmartList<String> missingTemplateIds = new SmartList<>();
    // Targets are the ids listed under the type's key; an id is missing when it is not in the
    // cached set.
    final ArrayList<String> targetIds = AppState.getStringList(brigidKey);
    for (int i = 0; i < targetIds.size(); i++) {
      final String id = targetIds.get(i);
      if (!cachedIds.contains(id)) {
        missingTemplateIds.add(id);
      }
    }

    // Filter any response copies
    for (int i = 0; i < fetched.size(); i++) {
      // Templates in the just-saved batch are already stored, so their ids are removed from the
      // missing list. For example, targets A, B and C with A cached and B fetched leave only C.
      final Template template = fetched.get(i);
      missingTemplateIds.remove(template.getTemplateUniqueId());
    }

    // The second argument is false here; cacheTemplates reports whether the download succeeded.
    final boolean succeeded = TemplateCacheTask2.cacheTemplates(missingTemplateIds, false);

    if (succeeded) {
      // Persist the complete set of IDs
      final ExtendedHashSet<String> newSet = new ExtendedHashSet<>(targetIds);
      Preference2.setListPreference(prefsKey, newSet);
    }

    // A failure leaves the cached set unchanged, so the same ids are tried again next time.
    return succeeded ? 0 : 1;
  }

  private SmartList filterByType(final SmartList< Template > all) {
    // Type 0 keeps templates used by questionnaires, type 2 keeps templates used by view links,
    // and every other type is returned unfiltered.
    if (this.templateType == 0) {
      return filterQuestionnaireLinked(all);
    }
    else if (this.templateType == 2) {
      return filterByViewLinks(all);
    }
    else {
      return all;
    }
  }

  /** Filters any templates that are not used in a Questionnaire */
  private SmartList filterQuestionnaireLinked(final SmartList< Template > all) {
    // Collect the template IDs referenced by scoring groups
    final SmartList< String > questionnaireIds = new SmartList< String >();
    // Goes through every record in table 69, treating each as a ScoringGroup.
    final ArrayList< BaseRecord > groups =
        DatabaseService.getInstance().getAll(69);
    for (int i = 0; i < groups.size(); i++) {
      final ScoringGroup group = (ScoringGroup) groups.get(i);
      // Only groups whose entry method id is 4 contribute their entry-method unique id.
      if (group.getEntryMethodId() == 4) {
        final String questionnaireId = group.getEntryMethodUniqueId();
        if (!StringUtils.isEmpty(questionnaireId)) {
          // addIfAbsent keeps each id once.
          questionnaireIds.addIfAbsent(questionnaireId);
        }
      }
    }

    // Keep just those referenced
    final SmartList< Template > result = new SmartList< Template >();
    for (int i = 0; i < all.size(); i++) {
      final Template view = all.get(i);
      // A template is kept only when its unique id is one of the collected ids.
      if (questionnaireIds.contains(view.getTemplateUniqueId())) {
        result.add(view);
      }
    }
    return result;
  }

  /** Filters any templates that are not used in a view link */
  private SmartList filterByViewLinks(final SmartList< Template > all) {
    // Find the search tokens used by links
    final SmartList< String > viewIds = new SmartList< String >();
    // Every record in table 4 is read as a Template, and all of its search tokens are gathered.
    final ArrayList< RefreshableScreen > views =
        DatabaseService.getInstance().getAll(4);
    for (int i = 0; i < views.size(); i++) {
      final RefreshableScreen record = views.get(i);
      viewIds.addAll(((Template) record).getSearchTokens());
    }
    // Filter to include just those used in view links
    final SmartList< Template > result = new SmartList< Template >();
    // Keeps templates whose unique id appears among those tokens.
    for (int i = 0; i < all.size(); i++) {
      final Template view = all.get(i);
      if (viewIds.contains(view.getTemplateUniqueId())) {
        result.add(view);
      }
    }
    return result;
  }

  /**
   * Types 0 to 5 each have a translated label; any other type is reported and gets an empty label.
   */
  public static String getProgressLabel(final int type) {
    if (type == 1) {
      return Localizer.translateSimple("Downloading questionnaires");
    }
    else if (type == 2) {
      return Localizer.translateSimple("Downloading views");
    }
    else if (type == 5) {
      return Localizer.translateSimple("Downloading task templates");
    }
    if (type == 3) {
      return Localizer.translateSimple("Downloading protocols");
    }
    else if (type == 4) {
      return Localizer.translateSimple("Downloading urls");
    }
    else if (type == 0) {
      return Localizer.translateSimple("Downloading templates");
    }
    AppLogger.reportMessage("Unexpected type " + type);
    return "";
  }

  @Override
  public int saveRefreshables(final SmartList< Template > current, final DateTime clientDate) {
    // The base save runs first; its code is returned unchanged unless it is 0.
    final int code = super.saveRefreshables(current, clientDate);
    // Only in environment mode 3 does a successful save go on to download missing listed
    // templates, and the result code of that step replaces 0.
    return (code == 0 && AppState.getEnvironmentMode() == 3) ? downloadMissing(current) : code;
  }

  @Override
  public SmartList<? extends Storable> getRefreshables() {
    final SmartList result = new SmartList<>();
    final ArrayList<RefreshableScreen> candidates =
        DatabaseService.getInstance().getAll(4);
    for (int i = 0, il = candidates.size(); i < il; i++) {
      final Template template = (Template) candidates.get(i);
      // Keeps local templates whose type equals this task's type.
      if (template.getType() == this.templateType) {
        result.add(template);
      }
    }
    return result;
  }

  @Override
  protected int submitBatch(final SmartList< Template > batch) {
    // The batch is wrapped in a new list before being put into the request.
    final SmartList< Template > template = new SmartList< Template >(batch);
    final XmlMessage rq =
        new GetTemplatesRequest(template, this.templateType, false);
    // The request is named after the job's unique id.
    rq.setName(getJobUniqueId());
    // The result code comes from evaluateResult on the server's reply.
    return evaluateResult(ApiClient.send(rq));
  }

  @Override
  public int getBatchSize() {
    // The batch size is read from client properties under the download-templates batch size flag.
    return ClientProperties.getInt(FeatureFlag.CLINICAL_INTERFACE_DOWNLOAD_TEMPLATES_BATCH_SIZE);
  }

  /**
   * The reply payload is a TemplatesReplyHandler, and it decides success.
   */
  @Override
  protected boolean isAccepted(final ServerResponse payload) {
    return ((TemplatesReplyHandler) payload.getPayload()).isSuccess();
  }

  /**
   * Filters the specified templates to just those whose IDs are listed under
   * this type's key
   */
  public SmartList filterByTemplateIds(final SmartList< Template > result) {
    // No key means there is no list to filter the result
    final String key = Template.getBrigidKey(this.templateType);
    // Only a null key skips filtering here; downloadMissing treats an empty key the same way.
    if (key == null) {
      return result;
    }
    // All the ids we want
    final ArrayList< String > ids = AppState.getStringList(key);
    // The listed ids go into a hash set so that each candidate check is a set lookup.
    final HashSet< String > targetIds = new ExtendedHashSet< String >(ids);
    // The filtered templates
    final SmartList< Template > approved = new SmartList< Template >();
    // Candidates keep their order, and those whose ids are not listed are dropped.
    for (int i = 0; i < SmartList.sizeOf(result); i++) {
      final Template candidate = result.get(i);
      if (targetIds.contains(candidate.getTemplateUniqueId())) {
        approved.add(candidate);
      }
    }
    return approved;
  }

  /**
   * Mode 2 filters by template type, mode 3 filters by the listed ids, and any other mode returns
   * the result as received.
   */
  @Override
  public SmartList prepareRefreshables(final SmartList< Template > result) {
    return ((AppState.getEnvironmentMode() == 2)
        // Filter by type
        ? filterByType(result)
        // Filter by the listed IDs
        : (AppState.getEnvironmentMode() == 3) ? filterByTemplateIds(
            result) : result);
  }

  @Override
  public EntityRequest getDataSource() {
    return new TypedSettings(this.templateType, getTableId());
  }

  @Override
  public int getProgressType() {
    return TemplateCacheTask.mapTemplateType(this.templateType);
  }

  @Override
  public String getProgressMessage() {
    return getProgressLabel(this.templateType);
  }

  /**
   * Needs connectivity whenever AppState.isOnlineOrBrigid is true.
   */
  @Override
  public boolean requiresConnectivity() {
    return AppState.isOnlineOrBrigid();
  }

  /**
   * The table id is derived from the template type, and getDataSource uses it as well.
   */
  @Override
  public int getTableId() {
    return Template.getTypeId(this.templateType);
  }

}
