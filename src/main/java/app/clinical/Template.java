/*
 * Holds one clinical form definition (template, questionnaire, view, protocol, URL entry or type
 * 5), reads and writes it as an XmlTag, and keeps its parsed ProtocolNode contents. A shared
 * static cache, guarded by lock, is filled lazily by ensureCacheLoaded from database entity type
 * 4. The cache is indexed into one list per type, a map by version unique id, and a map by id and
 * then version. Each cache accessor calls ensureCacheLoaded before copying from it, and clearCache
 * or invalidateCache force a reload on the next call. Lookups such as findLatest and latestByName
 * pick the highest version per template id, and getAvailableForms adds visibility, access and
 * online-consultation filters on top. cacheTemplates compares the forms a patient refers to
 * against the cache and queues a TemplateCacheTask for the missing ones.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class Template extends RefreshableScreen implements Summarizable, Labelled {
  
  /**
   * Set once ensureCacheLoaded has filled the indexes; clearCache and invalidateCache clear it so
   * the next static lookup rebuilds them.
   */
  private static boolean cacheLoaded;
  /**
   * Orders templates by getName; getAvailableForms sorts its result with it.
   */
  public static final SortKeyComparator<Template> NAME_ORDER = new SortKeyComparator<Template>() {
    @Override
    public Comparable primaryKey(Template o) {
      return o.getName();
    }
  };

  /**
   * Guards every static list and map below and the cacheLoaded check in ensureCacheLoaded. The
   * getters copy lists inside it, so callers get copies rather than the shared lists.
   */
  private static final Object lock = new Object();
  /**
   * Detached from entity type 4 before each reload and attached again once the indexes are
   * rebuilt.
   */
  private static StorableUpdateListener cacheListener = new StorableUpdateListener();
  /**
   * One list per template type, filled only by ensureCacheLoaded from the value of getType. A
   * template whose type matches none of them is left out of every list but is still indexed in the
   * two maps.
   */
  private static SmartList<Template> templates = new SmartList<Template>();
  private static SmartList<Template> questionnaires = new SmartList<Template>();
  private static SmartList<Template> views = new SmartList<Template>();
  private static SmartList<Template> protocols = new SmartList<Template>();
  private static SmartList<Template> urlTemplates = new SmartList<Template>();
  private static SmartList<Template> typeFiveTemplates = new SmartList<Template>();
  /**
   * Keyed by getTemplateVersionUniqueId and read by findByUniqueId.
   */
  private static MultiValueMap<String, Template> byUniqueId = new MultiValueMap<String, Template>();
  /**
   * Keyed by getTemplateUniqueId and then by version number; read by findByIdAndVersion and
   * findLatestVersion.
   */
  private static MultiValueMap<String, MultiValueMap<Long, Template>> byIdAndVersion = new MultiValueMap<String, MultiValueMap<Long, Template>>();
  
  /**
   * Together with versionNumber this forms the colon key built by makeKey and the underscore id
   * set by updateUniqueId. The version starts at -1 until readFields or setVersionNumber sets it.
   */
  private String templateUniqueId = "";
  private long versionNumber = -1;
  private String name = null;
  private String description = null;
  private String categories = null;
  private String iconUniqueId = null;
  private boolean applicableToMales = false;
  private boolean applicableToFemales = false;
  /**
   * -1 is the unset value for both age bounds, the same fallback readFields uses when the
   * attribute is absent.
   */
  private long minimumAge = -1;
  private long maximumAge = -1;
  private int type = -1;
  private DateTime dtDeleted = DateTime.nullDate();
  private String templateVersionUniqueId = null;
  private boolean inactive = false;
  private boolean visible = true;
  private String owner = "";
  private boolean referenceData = false;
  private boolean takeOwnership = false;
  private boolean ownershipRequiresVerification = false;
  private String restrictingReportId = "";
  private boolean onlineConsultation = false;
  /**
   * Parsed children of the Contents tag, or null when the record has none. getQuestionnaire,
   * getSearchTokens, getPrintText and resetContents loop over it and expect it to be set.
   */
  private SmartList<ProtocolNode> contents = null;
  
  /**
   * Maps templates by getTemplateVersionUniqueId; buildMissingTemplates uses it to test which
   * linked version ids are already cached.
   */
  private static final KeyedListMapper<String, Template> uniqueIdKey = new KeyedListMapper<String, Template>() {
    @Override
    public String keyOf(Template t) {
      return t.getTemplateVersionUniqueId();
    }
  };
  
  @Override
  public ClinicalEntity newEmptyInstance() {
    return new Template();
  }
  
  @Override
  public XmlTag getData() {
    return toRecord(false);
  }
  
  @Override
  public String getTemplateUniqueId() {
    return templateUniqueId;
  }
  
  @Override
  public boolean hasPendingChanges() {
    // Reports pending changes exactly when the template is not deleted, that is when dtDeleted is
    // the null date.
    return !isDeleted();
  }
  
  @Override
  public String getPatientUniqueId() {
    return null;
  }
  
  @Override
  public void readFields(XmlTag sourceTag) {
    // Reads the same attribute names that writeFields emits. Missing ages fall back to -1 and the
    // ownership and online consultation flags to false. Owner and RestrictingReportId fall back to
    // an empty string. Contents are parsed last and replace any earlier contents rather than
    // merging with them.
    templateUniqueId = sourceTag.getAttributeValue("TemplateUniqueId");
    versionNumber = sourceTag.getLong("VersionNumber");
    name = sourceTag.getAttributeValue("Name");
    iconUniqueId = sourceTag.getAttributeOrEmpty("IconUniqueId");
    description = sourceTag.getAttributeValue("Description");
    categories = sourceTag.getAttributeValue("Categories");
    applicableToMales = sourceTag.getBooleanAttr("ApplicableToMales");
    applicableToFemales = sourceTag.getBooleanAttr("ApplicableToFemales");
    minimumAge = sourceTag.getLongOr("MinimumAge", -1);
    maximumAge = sourceTag.getLongOr("MaximumAge", -1);
    type = sourceTag.getInt("Type");
    dtDeleted = sourceTag.getDateTimeNow("DtDeleted");
    templateVersionUniqueId = sourceTag.getAttributeValue("TemplateVersionUniqueId");
    inactive = sourceTag.getBooleanAttr("Inactive");
    visible = sourceTag.getBooleanAttr("Visible");
    owner = sourceTag.getAttribute("Owner", "");
    referenceData = sourceTag.getBooleanAttr("isReferenceData");
    takeOwnership = sourceTag.getBooleanOr("TakeOwnership", false);
    ownershipRequiresVerification = sourceTag.getBooleanOr("OwnershipRequiresVerification", false);
    restrictingReportId = sourceTag.getAttribute("RestrictingReportId", "");
    onlineConsultation = sourceTag.getBooleanOr("IsOnlineConsultation", false);
    readContents(sourceTag);
  }

  @Override
  public boolean isActive() {
    // Reference data templates report as not active here, regardless of the inactive flag, which
    // isSelectable checks instead.
    return !referenceData;
  }

  @Override
  public void writeFields(XmlTag targetTag, boolean asRequest) {
    // asRequest is not read, so the same attributes are written either way. Name, icon,
    // description and categories are omitted when null, and the version unique id is omitted when
    // empty. The Contents child is added only when contents is non-null.
    targetTag.setAttribute("TemplateUniqueId", templateUniqueId);
    targetTag.setLong("VersionNumber", versionNumber);
    targetTag.setStringIfNotNull("Name", name);
    targetTag.setStringIfNotNull("IconUniqueId", iconUniqueId);
    targetTag.setStringIfNotNull("Description", description);
    targetTag.setStringIfNotNull("Categories", categories);
    targetTag.setYesFlag("ApplicableToMales", applicableToMales);
    targetTag.setYesFlag("ApplicableToFemales", applicableToFemales);
    targetTag.setLongOffset("MinimumAge", minimumAge, -1);
    targetTag.setLongOffset("MaximumAge", maximumAge, -1);
    targetTag.setInt("Type", type);
    targetTag.setDateTimeAttr("DtDeleted", dtDeleted);
    targetTag.setStringIfNotEmpty("TemplateVersionUniqueId", templateVersionUniqueId);
    targetTag.setYesFlag("Inactive", inactive);
    targetTag.setYesFlag("Visible", visible);
    targetTag.setAttribute("Owner", owner);
    targetTag.setYesFlag("isReferenceData", referenceData);
    targetTag.setYesNo("TakeOwnership", takeOwnership);
    targetTag.setYesNo("OwnershipRequiresVerification", ownershipRequiresVerification);
    targetTag.setAttribute("RestrictingReportId", restrictingReportId);
    targetTag.setYesNo("IsOnlineConsultation", onlineConsultation);
    writeContents(targetTag);
  }
  
  @Override
  public boolean isOnline() {
    return false;
  }
  
  public boolean isVerificationRequired() {
    return ownershipRequiresVerification;
  }
  
  public String getRestrictingReportId() {
    return restrictingReportId;
  }
  
  public String getKey() {
    // For id "abc" and version 2 this gives "abc:2", the same form that mapByKey and
    // buildNewProtocols use to match cached questionnaires.
    return Template.makeKey(templateUniqueId, versionNumber);
  }
  
  /**
   * Plain string concatenation, so a null id becomes "null:2" for version 2.
   */
  public static String makeKey(String templateId, long version) {
    return templateId + ":" + version;
  }

  @Override
  public SmartList<String> getSearchFields() {
    // Returns exactly two tokens: the id:version key and a flag token, e.g. "abc:2" and
    // "isReferenceData=false".
    String key = getKey();
    SmartList<String> fields = new SmartList<String>();
    fields.add(key);
    fields.add("isReferenceData=" + referenceData);
    return fields;
  }
  
  public SmartList<ProtocolNode> getContents() {
    return contents;
  }
  
  public static Template getSummaryTemplate() {
    // Reads the configured id from code mapping PATIENT_APP_SUMMARY_TEMPLATE. A blank id returns
    // null before any database search is made.
    String summaryTemplateId = getSummaryTemplateId();
    if (StringUtils.isBlank(summaryTemplateId)) {
      return null;
    }
    return Template.findLatestMatching(summaryTemplateId);
  }
  
  public static String getSummaryTemplateId() {
    SmartList<String> templateIds = CodeMapping.getCodeStringList("PATIENT_APP_SUMMARY_TEMPLATE");
    // An absent or empty mapping yields "", which getSummaryTemplate treats as no summary
    // template; otherwise getSingle supplies the entry.
    return !SmartList.isNullOrEmpty(templateIds)
      ? templateIds.getSingle()
      : "";
  }
  
  public SmartList<ScoreGroup> getQuestionnaire() {
    // Returns the score groups of the first top-level node tagged Questionnaire, or null when
    // there is none; nested nodes are not searched.
    for (int i = 0; i < contents.size(); i++) {
      ProtocolNode item = contents.get(i);
      if (item.getTagName().equals("Questionnaire")) {
        Questionnaire q = (Questionnaire) item;
        return q.getScoreGroups();
      }
    }
    return null;
  }
  
  public ScoreGroup getQuestionnaireItem(String scoreId) {
    // Linear search by score id through getQuestionnaire's groups; returns null when there is no
    // questionnaire node or no group matches.
    ArrayList scores = getQuestionnaire();
    if (scores == null) return null;
    for (int i = 0; i < scores.size(); i++) {
      ScoreGroup s = (ScoreGroup) scores.get(i);
      if (s.getScoreId().equals(scoreId)) return s;
    }
    return null;
  }
  
  @Override
  public void applyData(XmlTag data) {
    processXml(data);
  }
  
  public String getDescription() {
    return description;
  }
  
  public String getName() {
    return name;
  }
  
  public String getTemplateVersionUniqueId() {
    return templateVersionUniqueId;
  }
  
  public SmartList<String> getSearchTokens() {
    // Collects the template unique ids targeted by top-level ViewLatestVersion nodes. The set
    // drops repeats, so two actions pointing at one id give one token, and the result order
    // follows the set.
    HashSet<String> tokens = new ExtendedHashSet<String>();
    for (int i = 0; i < contents.size(); i++) {
      ProtocolNode item = contents.get(i);
      if (item instanceof ViewLatestVersion) {
        ViewLatestVersion action = (ViewLatestVersion) item;
        tokens.add(action.getTemplateUniqueId());
      }
    }
    return new SmartList<String>(tokens);
  }
  
  public boolean isDeleted() {
    // Any non-null deletion date marks the template deleted; isSelectable and hasPendingChanges
    // build on this.
    return !dtDeleted.isNull();
  }
  
  public boolean isInactive() {
    return inactive;
  }
  
  @Override
  public int getRevision() {
    return 4;
  }
  
  public static int getTypeId(int type) {
    // Combines a type with the revision constant also returned by getRevision. Type 1 gives offset
    // 2 and 1000 * 2 + 4 = 2004; type 0 gives 1004.
    int offset = type + 1;
    int revision = 4;
    return (1000 * offset) + revision;
  }
  
  @Override
  public String getTagName() {
    return "Template";
  }
  
  @Override
  public int getVisibleCount() {
    return 11;
  }
  
  public static Template findLatestMatching(String templateUniqueId) {
    // Scans every key of the type-4 search token index and keeps those that contain
    // templateUniqueId anywhere, so the id need not match a whole key. The tokens under all kept
    // keys are combined and used to fetch candidates. The candidate with the highest version
    // number wins, and on equal versions the first one found is kept. Both phases are timed and
    // logged. Returns null when no candidate comes back.
    DateTime start = DateTime.now();
    DatabaseService dbService = DatabaseService.getInstance();
    HashMap<String, SmartList<String>> index3 = dbService.getSearchTokenIndex(4);
    SmartList<String> searchTokens = new SmartList<String>();
    for (String key : index3.keySet()) {
      if (key.indexOf(templateUniqueId) > -1) {
        SmartList<String> tokens = index3.get(key);
        searchTokens.addAll(tokens);
      }
    }
    DateTime t1 = DateTime.now();
    Template latest = null;
    ArrayList matches = dbService.findBySearchTokens(4, searchTokens);
    int size = matches.size();
    for (int i = 0; i < size; i++) {
      Template current = (Template) matches.get(i);
      if (latest == null || latest.getVersionNumber() < current.getVersionNumber()) {
        latest = current;
      }
    }
    DateTime t2 = DateTime.now();
    Logger.log("Took " + DateTime.millisBetween(start, t1) + " ms to get search tokens and " + DateTime.millisBetween(t1, t2) + " ms to get latest template for templateUniqueId " + templateUniqueId);
    return latest;
  }

  private void readContents(XmlTag sourceTag) {
    // contents is reset before parsing, so a record without a Contents child clears contents left
    // from an earlier read. Each parsed node receives this template as its parent argument.
    XmlTag contentTags = sourceTag.getSingleChildNamed("Contents");
    contents = null;
    if (contentTags != null) {
      contents = ProtocolNode.parseChildren(contentTags, this);
    }
  }
  
  private void resetContents() {
    // Sets depth 0 on every top-level node; findLatest calls it on the template it returns.
    ArrayList items = getContents();
    for (int i = 0; i < items.size(); i++) {
      ProtocolNode item = (ProtocolNode) items.get(i);
      item.setDepth(0);
    }
  }
  
  public long getVersionNumber() {
    return versionNumber;
  }
  
  public int getType() {
    return type;
  }
  
  public String getTypeDescription() {
    return getTypeName(type);
  }
  
  private void writeContents(XmlTag targetTag) {
    // When contents is null no Contents child is written at all, which readContents reads back as
    // null.
    if (contents != null) {
      XmlTag tContentTags = new XmlTag("Contents");
      ProtocolNode.appendAll(contents, tContentTags);
      targetTag.addChildTag(tContentTags);
    }
  }

  public boolean isSelectable() {
    // A template is selectable only when it is neither deleted nor flagged inactive; filterActive,
    // and through it latestByName, drop every other template.
    return !isDeleted() && !inactive;
  }

  public static long getTypeCode(int type) {
    // Only types 0 and 1 have a code; any other type logs a warning and returns -1.
    if (type == 0) return 62;
    if (type == 1) return 63;
    Logger.logWarning("Unexpected type [" + type + "]");
    return -1;
  }
  
  public static SmartList<Template> getQuestionnaires() {
    // Returns a fresh copy taken under the lock, so callers may modify or sort it without touching
    // the cache. The other per-type getters below follow the same pattern.
    ensureCacheLoaded();
    synchronized (lock) {
      return new SmartList<Template>(questionnaires);
    }
  }
  
  @Override
  public boolean isSynchronised() {
    return true;
  }
  
  public static SmartList<Template> getProtocols() {
    ensureCacheLoaded();
    synchronized (lock) {
      return new SmartList<Template>(protocols);
    }
  }

  public static SmartList<Template> getTypeFiveTemplates() {
    ensureCacheLoaded();
    synchronized (lock) {
      return new SmartList<Template>(typeFiveTemplates);
    }
  }
  
  public static Template findByUniqueId(String uniqueId) {
    ensureCacheLoaded();
    synchronized (lock) {
      // Looks up by template version unique id, not by getTemplateUniqueId; returns null when
      // absent.
      return byUniqueId.get(uniqueId);
    }
  }

  public static SmartList<ChartIndex> getAvailableProtocols() {
    // Starts from the latest selectable version of each protocol and drops hidden owners. It then
    // keeps only protocols whose ChartIndex reports a header, so a protocol without one never
    // appears.
    SmartList<Template> templates = Template.latestByName(Template.TYPE_PROTOCOL);
    templates = excludeHidden(templates);
    SmartList<ChartIndex> availableProtocols = new SmartList<ChartIndex>();
    for (int i = 0; i < templates.size(); i++) {
      Template t = templates.get(i);
      ChartIndex tci = new ChartIndex(t);
      if (tci.hasHeader()) availableProtocols.add(tci);
    }
    return availableProtocols;
  }

  private Organisation findOwnerOrganisation() {
    // Resolves the owner id through the session's background patient, so it expects a background
    // patient to be present.
    String ownerUid = getOwner();
    Patient patient = Session.getBackgroundPatient();
    return patient.findOrganisationByUid(ownerUid);
  }

  // Splits the contents into pages, mapping each page to the items that follow it
  private Pair<SmartList<Page>, MultiValueMap<Page, SmartList<ProtocolNode>>> splitIntoPages() {
    // Works on a copy of contents and skips TemplateBody nodes. Each Page starts a new item list
    // that later nodes fill until the next Page. Nodes before the first Page go into a list that
    // is never mapped, so they are dropped. Example: [A, P1, B, C, P2, D] gives pages [P1, P2]
    // with P1 -> [B, C] and P2 -> [D]. A template with no Page nodes is reported and returns empty
    // results.
    SmartList<Page> pages = new SmartList<Page>();
    ArrayList items = new SmartList<ProtocolNode>(contents);
    MultiValueMap<Page, SmartList<ProtocolNode>> pageItemMap = new MultiValueMap<Page, SmartList<ProtocolNode>>();
    SmartList<ProtocolNode> pageItems = new SmartList<ProtocolNode>();
    int size = items.size();
    for (int i = 0; i < size; i++) {
      ProtocolNode item = (ProtocolNode) items.get(i);
      String tagName = item.getTagName();
      if (!tagName.equals("TemplateBody")) {
        if (tagName.equals("Page")) {
          // The new list is put in the map before it is filled, so later adds through pageItems
          // reach the mapped list.
          pageItems = new SmartList<ProtocolNode>();
          Page page = (Page) item;
          pageItemMap.put(page, pageItems);
          pages.add(page);
        } else {
          pageItems.add(item);
        }
      }
    }
    if (SmartList.isNullOrEmpty(pages)) {
      AppLogger.reportMessage("Template with no pages. Template name: " + name + " Version: " + versionNumber);
    }
    return new Pair<SmartList<Page>, MultiValueMap<Page, SmartList<ProtocolNode>>>(pages, pageItemMap);
  }
  
  /**
   * Returns the template only when its type is TYPE_TEMPLATE. findTemplateByVersion does the same,
   * and findQuestionnaire requires TYPE_QUESTIONNAIRE.
   */
  public static Template findTemplate(String templateUid) {
    Template template = findByUniqueId(templateUid);
    return template != null && template.getType() == Template.TYPE_TEMPLATE
      ? template
      : null;
  }
  
  public static Template findTemplateByVersion(String templateUid, Long version) {
    Template template = findByIdAndVersion(templateUid, version);
    return template != null && template.getType() == Template.TYPE_TEMPLATE
      ? template
      : null;
  }
  
  public static Template findQuestionnaire(String templateUid, long version) {
    Template template = findByIdAndVersion(templateUid, version);
    return template != null && template.getType() == Template.TYPE_QUESTIONNAIRE
      ? template
      : null;
  }
  
  public static SmartList<Template> getTemplateList() {
    ensureCacheLoaded();
    synchronized (lock) {
      return new SmartList<Template>(templates);
    }
  }
  
  public static String getTypeName(int type) {
    // Translates the name of each of the five named types. Type 5 and any other value report a
    // message and return an empty label.
    String label;
    if (type == Template.TYPE_TEMPLATE) {
      label = Localizer.translateSimple("Template");
    } else if (type == Template.TYPE_QUESTIONNAIRE) {
      label = Localizer.translateSimple("Questionnaire");
    } else if (type == Template.TYPE_VIEW) {
      label = Localizer.translateSimple("View");
    } else if (type == Template.TYPE_PROTOCOL) {
      label = Localizer.translateSimple("Protocol");
    } else if (type == Template.TYPE_URL) {
      label = Localizer.translateSimple("Url");
    } else {
      AppLogger.reportMessage("Unexpected type " + type);
      label = "";
    }
    return label;
  }
  
  public static void cacheTemplates(Patient patient, int type) {
    // Questionnaire and template types build placeholder lists from what the patient refers to but
    // the cache lacks. Protocol and URL types keep the empty list, so nothing is queued for them.
    // Views and unknown types report a message and return. A TemplateCacheTask is queued only when
    // the list is non-empty.
    SmartList<Template> newTemplates = new SmartList<Template>();
    if (type == Template.TYPE_QUESTIONNAIRE) {
      newTemplates = buildNewProtocols(patient);
    } else if (type == Template.TYPE_TEMPLATE) {
      newTemplates = Template.buildMissingTemplates(patient);
    } else if (type == Template.TYPE_VIEW) {
      AppLogger.reportMessage("Not implemented caching job for template type " + type);
      return;
    } else if (type != Template.TYPE_PROTOCOL && type != Template.TYPE_URL) {
      AppLogger.reportMessage("Unexpected template type " + type);
      return;
    }
    if (!CollectionUtils.isNullOrEmpty(newTemplates)) {
      TemplateCacheTask job = new TemplateCacheTask(newTemplates, type);
      JobQueue.getInstance().addJob(job);
    }
  }
  
  public static void clearCache() {
    // Empties every index and clears the flag under the lock, so the next cache accessor reloads
    // from the database. ensureCacheLoaded calls this while already holding the lock, which Java's
    // reentrant monitors allow.
    synchronized (lock) {
      cacheLoaded = false;
      templates.clear();
      questionnaires.clear();
      views.clear();
      protocols.clear();
      urlTemplates.clear();
      typeFiveTemplates.clear();
      byUniqueId.clear();
      byIdAndVersion.clear();
    }
  }
  
  public static SmartList<Template> filterActive(SmartList<Template> templates) {
    // Copies the list first so the caller's list is untouched. It then walks backwards so that a
    // removal does not shift entries still to be visited.
    templates = new SmartList<Template>(templates);
    for (int i = templates.size() - 1; i >= 0; i--) {
      Template t = templates.get(i);
      if (!t.isSelectable()) {
        templates.remove(t);
      }
    }
    return templates;
  }
  
  public void launch() {
    // A disabled top-level node stops the launch with a message before any dispatch. Type 0 opens
    // a SurveyPage and type 1 a QuestionnaireScreen; any other type only logs a warning.
    for (int i = 0; i < SmartList.sizeOf(contents); i++) {
      if (!contents.get(i).isEnabled()) {
        Dialogs.showLegacyLocalizedKeyed("This item depends on reference data that is not yet available. Please try again later.");
        return;
      }
    }
    if (type == 0) {
      SurveyPage.open(this);
    } else if (type == 1) {
      QuestionnaireScreen.launch(this);
    } else {
      Logger.logWarning("Don't know how to launch PxTemplate[UniqueId=" + getTemplateUniqueId() + ", Type=" + type + ", TypeDesc=" + getTypeDescription() + "]");
    }
  }
  
  public static String getTemplateTextById(String templateUid) {
    // Uses the latest URL-type template with this id and returns the url of its first UrlRoot, or
    // "" when either the template or the UrlRoot is missing.
    Template template = Template.findLatest(templateUid, Template.TYPE_URL);
    if (template == null) return "";
    return template.getPrintText();
  }
  
  public static Template findLatestVersion(String templateId) {
    // Reads the versions stored under the template id, sorts the version keys with
    // sortCaseInsensitive and returns the entry under the last key. Returns null when the id has
    // no versions.
    ensureCacheLoaded();
    synchronized (lock) {
      MultiValueMap<Long, Template> idVersions = byIdAndVersion.get(templateId);
      if (CollectionUtils.isNullOrEmptyHashMap(idVersions)) return null;
      SmartList<Long> versions = idVersions.keyList();
      versions.sortCaseInsensitive();
      return idVersions.get(versions.peekLast());
    }
  }
  
  public void setTemplateUniqueId(String templateUniqueId) {
    this.templateUniqueId = templateUniqueId;
  }

  public void setVersionNumber(long versionNumber) {
    this.versionNumber = versionNumber;
  }
  
  public static void invalidateCache() {
    // Only clears the flag; the existing lists and maps stay until the next ensureCacheLoaded call
    // clears and rebuilds them.
    cacheLoaded = false;
  }
  
  public static SmartList<Template> excludeHidden(SmartList<Template> templates) {
    // Drops templates whose owner id is in the string set stored under preference 46L. The
    // remaining templates keep their order in a new list.
    HashSet<String> hiddenOwners = Preference2.getStringSet(46L);
    SmartList<Template> filtered = new SmartList<Template>();
    for (int i = 0; i < templates.size(); i++) {
      Template t = templates.get(i);
      boolean visible = !hiddenOwners.contains(t.getOwner());
      if (visible) filtered.add(t);
    }
    return filtered;
  }

  public static SmartList<Template> getViews() {
    ensureCacheLoaded();
    synchronized (lock) {
      return new SmartList<Template>(views);
    }
  }
  
  public String getOwner() {
    return owner;
  }
  
  public String getPrintText() {
    // Returns the url of the first top-level UrlRoot node, or "" when there is none;
    // getTemplateTextById relies on this for URL templates.
    for (int i = 0; i < contents.size(); i++) {
      ProtocolNode node = contents.get(i);
      if (node instanceof UrlRoot) {
        UrlRoot root = (UrlRoot) node;
        return root.getUrl();
      }
    }
    return "";
  }
  
  public static SmartList<Template> getUrlTemplates() {
    ensureCacheLoaded();
    synchronized (lock) {
      return new SmartList<Template>(urlTemplates);
    }
  }
  
  // Loads all stored templates once and indexes them by type, version unique id and id/version
  private static void ensureCacheLoaded() {
    // The flag check and the whole rebuild run under one lock, so concurrent first callers load
    // only once. Readers going through the locked getters do not see a half-built index.
    synchronized (lock) {
      if (cacheLoaded) return;
      DatabaseService dbService = DatabaseService.getInstance();
      dbService.removeEntityListener(cacheListener, 4);
      Template.clearCache();
      ArrayList existing = dbService.getAllOfType(4);
      int size = existing.size();
      for (int i = 0; i < size; i++) {
        Template t = (Template) existing.get(i);
        int type = t.getType();
        // Type 5 has no named constant but gets its own list. Types matched by none of these
        // branches are indexed only in the maps.
        if (type == Template.TYPE_TEMPLATE) {
          templates.add(t);
        } else if (type == Template.TYPE_QUESTIONNAIRE) {
          questionnaires.add(t);
        } else if (type == Template.TYPE_VIEW) {
          views.add(t);
        } else if (type == Template.TYPE_PROTOCOL) {
          protocols.add(t);
        } else if (type == Template.TYPE_URL) {
          urlTemplates.add(t);
        } else if (type == 5) {
          typeFiveTemplates.add(t);
        }
        String uniqueId = t.getTemplateVersionUniqueId();
        String key = t.getTemplateUniqueId();
        long versionNumber = t.getVersionNumber();
        // This map is keyed by template version unique id. byIdAndVersion is keyed by
        // getTemplateUniqueId and then by version number, e.g. "abc" -> {1 -> v1, 2 -> v2}.
        byUniqueId.put(uniqueId, t);
        MultiValueMap<Long, Template> idVersions = byIdAndVersion.get(key);
        // The inner map for an id is created the first time that id is seen, so every cached
        // template id has a non-null version map.
        if (idVersions == null) {
          idVersions = new MultiValueMap<Long, Template>();
          byIdAndVersion.put(key, idVersions);
        }
        idVersions.put(versionNumber, t);
      }
      cacheLoaded = true;
      dbService.addEntityListenerAt(cacheListener, 4, true);
    }
  }

  private static SmartList<Template> filterByOnlineConsultation(SmartList<Template> forms, boolean onlineConsultation) {
    // Keeps forms whose canSubmitOnlineConsultation equals the flag. Passing false therefore
    // returns only the forms that cannot be submitted as online consultations, not all forms.
    return SmartList.filterEquals(forms, onlineConsultation, new KeyExtractor<Boolean, Template>() {
      @Override
      public Boolean keyOf(Template entry) {
        return entry.canSubmitOnlineConsultation();
      }
    });
  }

  public static SmartList<Template> getAvailableForms(boolean onlineConsultation) {
    // Combines the latest selectable templates and questionnaires and drops reference data. In the
    // patient app it then removes hidden owners, keeps forms whose restricting report the
    // background patient can access, and keeps those matching the online consultation flag. In
    // environment mode 3 it keeps only the forms that brigidAvailable accepts. The result is
    // sorted by name.
    SmartList<Template> forms = excludeReferenceData(SmartList.concat(latestByName(Template.TYPE_TEMPLATE), latestByName(Template.TYPE_QUESTIONNAIRE)));
    if (AppState.isPatientApp()) {
      forms = filterByOnlineConsultation(filterAccessible(excludeHidden(forms)), onlineConsultation);
    } else if (AppState.getEnvironmentMode() == 3) {
      forms = SmartList.filterEquals(forms, Boolean.TRUE, brigidAvailable);
    }
    forms.sortBy(NAME_ORDER);
    return forms;
  }

  // Merges consecutive repeatable items into a single group
  private SmartList<ProtocolNode> groupContentItems(SmartList<ProtocolNode> items) {
    // A run of consecutive repeatable nodes becomes one ActionsGroup holding their children; a
    // non-repeatable node closes the run. Example: [R1, R2, N, R3] gives [group of R1 and R2
    // children, N, group of R3 children].
    SmartList<ProtocolNode> itemGroups = new SmartList<ProtocolNode>();
    int size = items.size();
    ActionsGroup currentGroup = null;
    for (int i = 0; i < size; i++) {
      ProtocolNode next = items.get(i);
      if (next.isRepeatable()) {
        if (currentGroup == null) {
          currentGroup = new ActionsGroup();
        }
        currentGroup.addAction(next.getChildren());
      } else {
        if (currentGroup != null) {
          itemGroups.add(currentGroup);
          currentGroup = null;
        }
        itemGroups.add(next);
      }
    }
    // Adds a group still open when the list ends with repeatable nodes.
    if (currentGroup != null) {
      itemGroups.add(currentGroup);
    }
    return itemGroups;
  }
  
  public SmartList<ProtocolNode> getPagesAndItems() {
    // Flattens the split into each page followed by its items. Each page's list is sorted in place
    // by ProtocolNode.sortKey and then grouped, so the order within a page follows the sort key,
    // not the order in contents.
    Pair<SmartList<Page>, MultiValueMap<Page, SmartList<ProtocolNode>>> pagesAndItemsPair = splitIntoPages();
    SmartList<Page> pages = pagesAndItemsPair.getFirst();
    MultiValueMap<Page, SmartList<ProtocolNode>> pageItemMap = pagesAndItemsPair.getSecond();
    SmartList<ProtocolNode> chartParts = new SmartList<ProtocolNode>();
    int size = pages.size();
    for (int i = 0; i < size; i++) {
      Page page = pages.get(i);
      chartParts.add(page);
      SmartList<ProtocolNode> chartItems = (SmartList) pageItemMap.get(page);
      chartItems.sortBy(ProtocolNode.sortKey);
      SmartList<ProtocolNode> children = groupContentItems(chartItems);
      chartParts.addAll(children);
    }
    return chartParts;
  }
  
  public static void launchByUniqueId(String templateUniqueId) {
    // Searches across all types; when nothing matches, the user is told the content has not been
    // downloaded yet.
    Template template = Template.findAnyType(templateUniqueId);
    if (template == null) {
      Dialogs.showLegacyLocalizedKeyed("This content has not been downloaded yet. Please try again later.");
    } else {
      template.launch();
    }
  }
  
  public static Template findAnyType(String templateUniqueId) {
    // Tries the types in getAllTypes order and returns the latest version from the first type that
    // has the id. A match in an earlier type wins even if a later type holds a higher version.
    SmartList<Integer> codes = Template.getAllTypes();
    for (int i = 0; i < codes.size(); i++) {
      int type = codes.intAt(i);
      Template template = Template.findLatest(templateUniqueId, type);
      if (template != null) {
        return template;
      }
    }
    return null;
  }
  
  public static SmartList<Integer> getAllTypes() {
    // The five named types followed by type 5, the same set that ensureCacheLoaded sorts into
    // lists.
    SmartList<Integer> codes = SmartList.ofInts(
      Template.TYPE_TEMPLATE,
      Template.TYPE_QUESTIONNAIRE,
      Template.TYPE_VIEW,
      Template.TYPE_PROTOCOL,
      Template.TYPE_URL,
      5      
    );
    return codes;
  }

  /**
   * Returns the highest-version template of the given type whose getTemplateUniqueId equals the id.
   * Returns null for an empty id or when nothing matches, and equal versions keep the earlier entry.
   */
  public static Template findLatest(String externalUniqueId, int type) {
    if (StringUtils.isEmpty(externalUniqueId)) return null;
    ArrayList typeTemplates = Template.getTemplatesByType(type);
    Template latest = null;
    int size = typeTemplates.size();
    for (int i = 0; i < size; i++) {
      Template t = (Template) typeTemplates.get(i);
      if (t.getTemplateUniqueId().equals(externalUniqueId)) {
        long version = t.getVersionNumber();
        if (latest == null || latest.getVersionNumber() < version) {
          latest = t;
        }
      }
    }
    // Before returning, the depth of each top-level node of the chosen template is reset.
    if (latest != null) latest.resetContents();
    return latest;
  }
  
  /**
   * Each branch for a known type returns a fresh copy from the cache; an unknown type reports a
   * message and returns null.
   */
  public static SmartList<Template> getTemplatesByType(int type) {
    if (type == Template.TYPE_TEMPLATE) {
      return Template.getTemplateList();
    } else if (type == Template.TYPE_QUESTIONNAIRE) {
      return Template.getQuestionnaires();
    } else if (type == Template.TYPE_VIEW) {
      return Template.getViews();
    } else if (type == Template.TYPE_PROTOCOL) {
      return Template.getProtocols();
    } else if (type == Template.TYPE_URL) {
      return Template.getUrlTemplates();
    } else if (type == 5) {
      return Template.getTypeFiveTemplates();
    } else {
      AppLogger.reportMessage("Unexpected type " + type);
      return null;
    }
  }
  
  // Keeps only the highest version of each selectable template of the given type
  public static SmartList<Template> latestByName(int type) {
    // filterActive runs before versions are compared. If the highest version is deleted or
    // inactive, the highest selectable version is kept instead, and an id with no selectable
    // version is absent.
    SmartList<Template> templates = Template.getTemplatesByType(type);
    templates = Template.filterActive(templates);
    SmartList<Template> latest = new SmartList<Template>();
    int size = templates.size();
    for (int i = 0; i < size; i++) {
      Template t1 = templates.get(i);
      String key1 = t1.getTemplateUniqueId();
      long version1 = t1.getVersionNumber();
      boolean existing = false;
      int latestCount = latest.size();
      for (int j = 0; j < latestCount; j++) {
        Template t2 = latest.get(j);
        String key2 = t2.getTemplateUniqueId();
        long version2 = t2.getVersionNumber();
        // Templates are grouped by getTemplateUniqueId. A higher version replaces the kept one and
        // moves to the end of the list, while an equal version keeps the first seen. Example: a:1,
        // b:1, a:2 gives b:1, a:2.
        if (key2.equals(key1)) {
          existing = true;
          if (version1 > version2) {
            latest.remove(t2);
            latest.add(t1);
          }
        }
      }
      if (!existing) {
        latest.add(t1);
      }
    }
    return latest;
  }
  
  public static SmartList<Template> excludeReferenceData(SmartList<Template> formLinks) {
    // Keeps the entries whose isReferenceData is false.
    return SmartList.filterEquals(
      formLinks, Boolean.FALSE, new KeyExtractor<Boolean, Template>() {
        @Override
        public Boolean keyOf(Template entry) {
          return entry.isReferenceData();
        }
      }
    );
  }
  
  private static void collectNewIds(Patient patient, HashSet<String> newIds, HashMap<String, Template> existingFormsByKey) {
    // Adds the template version ids referenced by the patient's diagnoses and medical drawings
    // that are not keys of existingFormsByKey. Empty ids are skipped, and the set removes repeats.
    ArrayList diagnoses = patient.getDiagnoses();
    int size = diagnoses.size();
    for (int i = 0; i < size; i++) {
      Diagnosis d = (Diagnosis) diagnoses.get(i);
      String diagnosisForm = d.getTemplateVersionId();
      if (!StringUtils.isEmpty(diagnosisForm) && !existingFormsByKey.containsKey(diagnosisForm)) {
        newIds.add(diagnosisForm);
      }
    }
    ArrayList drawings = patient.getMedicalDrawings();
    int drawingCount = drawings.size();
    for (int i = 0; i < drawingCount; i++) {
      MedicalDrawing drawing = (MedicalDrawing) drawings.get(i);
      String drawingId = drawing.getTemplVerId();
      if (!StringUtils.isEmpty(drawingId) && !existingFormsByKey.containsKey(drawingId)) {
        newIds.add(drawingId);
      }
    }
  }
  
  private static HashMap<String, Template> mapByKey(int type) {
    // Keys each template of the type by makeKey, e.g. "abc:2"; when two templates share an id and
    // version, only the later one stays.
    HashMap<String, Template> templateMap = new HashMap<String, Template>();
    ArrayList templates = Template.getTemplatesByType(type);
    int size = templates.size();
    for (int i = 0; i < size; i++) {
      Template t = (Template) templates.get(i);
      String key = Template.makeKey(t.getTemplateUniqueId(), t.getVersionNumber());
      templateMap.put(key, t);
    }
    return templateMap;
  }
  
  public static Template findByIdAndVersion(String uniqueId, Long versionNumber) {
    ensureCacheLoaded();
    synchronized (lock) {
      // Returns null when the id is unknown; otherwise returns what the inner map holds for the
      // version, which may also be null.
      MultiValueMap<Long, Template> versions = byIdAndVersion.get(uniqueId);
      if (versions != null) {
        return versions.get(versionNumber);
      } else {
        return null;
      }
    }
  }

  public static SmartList<Template> filterAccessible(SmartList<Template> formLinks) {
    // The background patient is read once and captured for every check. A blank restricting report
    // id always passes; otherwise the patient's canAccessReport decides.
    final Patient patient = Session.getBackgroundPatient();
    SmartList<Template> accessible = SmartList.filterEquals(formLinks, Boolean.TRUE, new KeyExtractor<Boolean, Template>() {
      @Override
      public Boolean keyOf(Template entry) {
        String restrictingReportUniqueId = entry.getRestrictingReportId();
        if (StringUtils.isBlank(restrictingReportUniqueId)) {
          return Boolean.TRUE;
        } else {
          return patient.canAccessReport(restrictingReportUniqueId);
        }
      }
    });
    return accessible;
  }
  
  
  public static SmartList<Template> buildMissingTemplates(Patient patient) {
    // Indexes the cached type 0 templates by version unique id. It then collects each linked
    // version id that is not indexed, plus diagnosis and drawing ids through collectNewIds. Each
    // distinct new id becomes an empty Template carrying only that version unique id, which
    // cacheTemplates hands to a TemplateCacheTask.
    HashSet<String> newIds = new HashSet<String>();
    SmartList<Template> templates = Template.getTemplateList();
    HashMap<String, Template> existingFormsByKey = uniqueIdKey.toMap(templates);
    ArrayList types = patient.getTemplateLinks();
    int size = types.size();
    for (int i = 0; i < size; i++) {
      TemplateLink type = (TemplateLink) types.get(i);
      String link = type.getTemplateVersionUid();
      if (!existingFormsByKey.containsKey(link)) {
        newIds.add(link);
      }
    }
    collectNewIds(patient, newIds, existingFormsByKey);
    SmartList<Template> newTemplates = new SmartList<Template>();
    for (String id : newIds) {
      Template temp = new Template();
      temp.setTemplateVersionUniqueId(id);
      newTemplates.add(temp);
    }
    return newTemplates;
  }
  
  private static SmartList<Template> buildNewProtocols(Patient patient) {
    // Matches the patient's questionnaires against cached questionnaire templates by id:version.
    // Each missing pair becomes a Template with that id, that version and unique id id_version;
    // for example "abc" and 3 give key "abc:3" and unique id "abc_3". Two questionnaires with the
    // same pair produce two entries, because the map is not updated inside the loop.
    HashMap<String, Template> existingTemplatesByKey = mapByKey(Template.TYPE_QUESTIONNAIRE);
    SmartList<Template> mappings = new SmartList<Template>();
    ArrayList<Questionnaire2> questionnaires = patient.getQuestionnaires();
    int size = questionnaires.size();
    for (int i = 0; i < size; i++) {
      Questionnaire2 questionnaire = questionnaires.get(i);
      String rawId = questionnaire.getTemplateId();
      long latestVersion = questionnaire.getVersionNumberValue();
      String key = Template.makeKey(rawId, latestVersion);
      Template existing = existingTemplatesByKey.get(key);
      if (existing == null) {
        Template questionnaireMapping = new Template();
        questionnaireMapping.setTemplateUniqueId(rawId);
        questionnaireMapping.setVersionNumber(latestVersion);
        questionnaireMapping.updateUniqueId();
        mappings.add(questionnaireMapping);
      }
    }
    return mappings;
  }
  
  @Override
  public String toString() {
    // Adds name, description, version, deletion date, type, version unique id and the inactive
    // flag after the parent's text.
    return super.toString() + ", " + toStringFields();
  }
  
  private String toStringFields() {
    StringBuilder sb = new StringBuilder();
    appendField(sb,  "templateName", name);
    appendField(sb, "templateDescription", description);
    appendField(sb,  "version", versionNumber);
    appendField(sb,  "dtDeleted", dtDeleted);
    appendField(sb,  "type", type);
    appendField(sb, "templateVersionUniqueId", templateVersionUniqueId);
    appendField(sb, "inactive", inactive);
    return sb.toString();
  }

  public String getOwnershipNotice() {
    // Returns null outside the patient app. When the owner organisation cannot be resolved, the
    // names fall back to translated generic wording. The online consultation branch takes
    // precedence over takeOwnership and is reached only with a non-null organisation, because
    // hasOnlineConsultation checks for one before the preference lookup. When neither branch
    // applies, nothing is appended.
    if (!AppState.isPatientApp()) {
      return null;
    }
    Organisation organisation = findOwnerOrganisation();
    String organisationName = Localizer.translateSimple("The publishing organisation");
    String organisationNameInSentence = Localizer.translateSimple("the publishing organisation");
    if (organisation != null) {
      organisationName = organisation.getName();
      organisationNameInSentence = organisationName;
    }
    StringBuilder builder = StringBuilderPool.acquire();
    if (hasOnlineConsultation(organisation)) {
      builder.append(Localizer.formatTwoObjects("This Online Consultation will be submitted to {0} after it has been saved. It will take up to {1} working days to respond.",
          organisationName, organisation.getPreferenceText("OnlineConsultationDeadlineDays")));
    } else if (takeOwnership) {
      builder.append(Localizer.formatObject("{0} will take ownership of data entered in this survey after it has been saved, to help support your care.",
          organisationName));
      builder.append("\n");
      builder.append(Localizer.translateSimple("Depending on the level of record access you have at this organisation, you may not be able to see this data in the Medical Record."));
      // The verification sentence is added only inside the takeOwnership branch, after a blank
      // line.
      if (ownershipRequiresVerification) {
        builder.append("\n\n");
        builder.append(Localizer.formatObject("Data entered in this survey will be verified by staff at {0} before it is incorporated into your record.",
            organisationNameInSentence));
      }
    }
    return StringBuilderPool.releaseToString(builder);
  }
  
  public boolean canSubmitOnlineConsultation() {
    // Requires the onlineConsultation flag, a resolvable owner organisation and that
    // organisation's EnableOnlineConsultations preference, all three.
    return hasOnlineConsultation(findOwnerOrganisation());
  }
  
  private boolean hasOnlineConsultation(Organisation organisation) {
    return onlineConsultation && organisation != null && organisation.hasPreference("EnableOnlineConsultations");
  }
  
  public void setInactive(boolean inactive) {
    this.inactive = inactive;
  }
  
  public void setReferenceData(boolean referenceData) {
    this.referenceData = referenceData;
  }

  public boolean isReferenceData() {
    return referenceData;
  }
  
  public void setTemplateVersionUniqueId(String templateVersionUniqueId) {
    this.templateVersionUniqueId = templateVersionUniqueId;
  }
  
  public void updateUniqueId() {
    // Sets the entity id to the template id and version joined by an underscore, e.g. "abc_3",
    // unlike the colon that makeKey uses.
    setUniqueId(templateUniqueId + "_" + versionNumber);
  }
  
  /**
   * These values are compared against getType throughout; type 5 is handled alongside them by its
   * literal value.
   */
  public static final int TYPE_TEMPLATE = 0;
  public static final int TYPE_QUESTIONNAIRE = 1;
  public static final int TYPE_VIEW = 2;
  public static final int TYPE_PROTOCOL = 3;
  public static final int TYPE_URL = 4;
  
  public static final String BRIGID_TEMPLATES_AVAILABLE_PREFERENCE = "TemplatesAvailableInBrigid";
  public static final String BRIGID_QUESTIONNAIRES_AVAILABLE_PREFERENCE = "QuestionnairesAvailableInBrigid";
  /**
   * True when the template's id appears in the AppState string list named by getBrigidKey for its
   * type; getAvailableForms keeps such forms in environment mode 3.
   */
  public static final KeyExtractor<Boolean, Template> brigidAvailable = new KeyExtractor<Boolean, Template>() {
    @Override
    public Boolean keyOf(Template entity) {
      int type = entity.getType();
      String key = Template.getBrigidKey(type);
      SmartList<String> c = AppState.getStringList(key);
      String label = entity.getTemplateUniqueId();
      return c.contains(label);
    }
  };

  /**
   * Only types 0 and 1 have a preference key; every other type gets null.
   */
  public static String getBrigidKey(int type) {
    if (type == Template.TYPE_TEMPLATE) {
      return Template.BRIGID_TEMPLATES_AVAILABLE_PREFERENCE;
    }
    if (type == Template.TYPE_QUESTIONNAIRE) {
      return Template.BRIGID_QUESTIONNAIRES_AVAILABLE_PREFERENCE;
    }
    return null;
  }
  
  @Override
  public String getStatusText() {
    return "Template";
  }
  
  @Override
  public CachedDataSummary getQuery() {
    return null;
  }
}
