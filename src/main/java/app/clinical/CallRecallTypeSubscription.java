/*
 * Represents one subscription to a call/recall type, which is read from and written to an XML tag
 * and fetched through DatabaseService under type id 105. readFields and writeFields use the same
 * attribute names for each field, so a written record reads back into the same fields. The default
 * period is a count plus a unit code from getPeriodTypes (1 days, 2 weeks, 3 months, 4 years).
 * applyDefaultPeriod shifts a scheduled DateTime by that period, and getDefaultPeriodText labels
 * it. A record counts as active and pending only while its deleted value has no date.
 */
package app.clinical;

import java.util.Calendar;

public class CallRecallTypeSubscription extends SelectableItem {

  /**
   * Key function that listAll uses to index records by their callRecallTypeUid.
   */
  public static final KeyExtractor<String, CallRecallTypeSubscription> uidFunction = new KeyExtractor<String, CallRecallTypeSubscription>() {
    public String keyOf(CallRecallTypeSubscription callRecallType) {
      return callRecallType.getCallRecallTypeUid();
    }
  };

  public static MultiValueMap<String, CallRecallTypeSubscription> listAll() {
    // Records are fetched with type id 105, the same value getRevision returns, and indexed by uid.
    return MultiValueMap.indexBy(DatabaseService.getInstance().getAllOfType(105), uidFunction);
  } 

  /**
   * Looks up one record by uid under type 105; the cast assumes findById returns this class for
   * that type.
   */
  public static CallRecallTypeSubscription findByUid(String uid) {
    return (CallRecallTypeSubscription) DatabaseService.getInstance().findById(105, uid);
  }

  /**
   * Builds a fresh list on every call. Keys 1 to 4 are the codes that applyDefaultPeriod switches
   * on and getDefaultPeriodTypeName looks up, so adding a unit here needs a matching case there.
   */
  public static PairList getPeriodTypes() {
    PairList periodTypes = new PairList<>();
    periodTypes.addLongLabel(1L, "Days");
    periodTypes.addLongLabel(2L, "Weeks");
    periodTypes.addLongLabel(3L, "Months");
    periodTypes.addLong(4L, Localizer.translateInContext("Years", "relative units of time (e.g., 3 years in the future)"));
    return periodTypes;
  }

  private String callRecallTypeUid = "";
  private String category = "";
  private ContextValue created = ContextValue.ofNow();
  private ContextValue deleted = ContextValue.ofNow();
  private long gendersSupported = -1;
  private boolean useCytologyResult = false;
  private boolean useCytologyNextOne = false;
  private boolean useVaccs = false;
  private boolean useContraception = false;
  /**
   * Age bounds in years; -1 is what readFields stores when MinAgeYears or MaxAgeYears is absent,
   * and writeFields writes it back unchanged.
   */
  private long minAgeYears = -1;
  private long maxAgeYears = -1;
  /**
   * -1 means no default period: applyDefaultPeriod leaves the date alone and getDefaultPeriodText
   * returns an empty string.
   */
  private int defaultPeriod = -1;  
  /**
   * A new instance starts at 3, but readFields replaces this with -1 when DefaultPeriodType is
   * missing, and applyDefaultPeriod then logs it as unexpected.
   */
  private int defaultPeriodType = 3; // default in months

  @Override
  public void readFields(XmlTag tag) {
    // A missing uid falls back to the same value that writeFields passes as its third argument to
    // setAttributeIfChanged.
    this.callRecallTypeUid = tag.getAttribute("CallRecallTypeUid", "ffffffffffffffff");
    this.category = tag.getAttribute("Category", "");
    this.created.loadDefault(tag, "Created");
    this.deleted.loadDefault(tag, "Deleted");
    this.gendersSupported = tag.getLongOr("GendersSupported", -1L);
    this.useCytologyResult = tag.getBooleanAttr("UseCytologyResult");
    this.useCytologyNextOne = tag.getBooleanAttr("UseCytologyNextOne");
    this.useVaccs = tag.getBooleanAttr("UseVaccs");
    this.useContraception = tag.getBooleanAttr("UseContraception");
    this.minAgeYears = tag.getLongOr("MinAgeYears", -1L);
    this.maxAgeYears = tag.getLongOr("MaxAgeYears", -1L);
    this.defaultPeriod = tag.getIntOr("DefaultPeriod", -1);
    // Falls back to -1, not to the field's initial 3, when the attribute is absent.
    this.defaultPeriodType = tag.getIntOr("DefaultPeriodType", -1);
  }

  @Override
  public String getTagName() {
    return "CallRecallTypeSubscription";
  }

  @Override
  public void writeFields(XmlTag tag, boolean compress) {
    tag.setAttributeIfChanged("CallRecallTypeUid", callRecallTypeUid, "ffffffffffffffff");
    tag.setAttribute("Category", category);
    // Created and Deleted are stored through ContextValue under these prefixes, matching the names
    // loadDefault reads in readFields.
    created.saveWithPrefix(tag, "Created");
    deleted.saveWithPrefix(tag, "Deleted");
    tag.setLong("GendersSupported", gendersSupported);
    tag.setYesFlag("UseCytologyResult", useCytologyResult);
    tag.setYesFlag("UseCytologyNextOne", useCytologyNextOne);
    tag.setYesFlag("UseVaccs", useVaccs);
    tag.setYesFlag("UseContraception", useContraception);
    tag.setLong("MinAgeYears", minAgeYears);
    tag.setLong("MaxAgeYears", maxAgeYears);
    tag.setInt("DefaultPeriod", defaultPeriod);
    tag.setInt("DefaultPeriodType", defaultPeriodType);
  }

  @Override
  public SmartList<String> getSearchFields() {
    // Only the uid is offered for searching; category and the other fields are not matched.
    return SmartList.singleton(callRecallTypeUid);
  }

  public boolean hasDeletedDates() {
    return this.deleted.hasDate();
  }

  @Override
  public String getStatusText() {
    return Localizer.translateSimple("Call Recall Type Subscriptions");
  }

  @Override
  public boolean isActive() {
    // Active means the deleted value carries no date, the same test that hasPendingChanges uses.
    return !hasDeletedDates();
  }

  /**
   * Pending only while the record is not deleted, as for Team.
   */
  @Override
  public boolean hasPendingChanges() {
    return !hasDeletedDates();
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
  public int getValue() {
    return 178;
  }

  @Override
  public int getRevision() {
    return 105;
  }

  @Override
  public boolean isSelectable() {
    // Subscriptions can be selected everywhere except in the patient app.
    return !AppState.isPatientApp();
  }

  /**
   * Changes the passed DateTime in place instead of returning a new one. Example: defaultPeriod 6
   * with type 3 adds six months, and with type 2 adds six weeks. A type code outside 1 to 4 only
   * logs a warning and leaves the date as it was.
   */
  public void applyDefaultPeriod(DateTime scheduled) {
    if (defaultPeriod == -1) {
      return; // nothing to apply
    }
    switch (defaultPeriodType) {
      case 1:
        scheduled.add(defaultPeriod, Calendar.DAY_OF_YEAR);
        break;
      case 2:
        scheduled.add(defaultPeriod, Calendar.WEEK_OF_YEAR);
        break;
      case 3:
        scheduled.add(defaultPeriod, Calendar.MONTH);
        break;
      case 4:
        scheduled.add(defaultPeriod, Calendar.YEAR);
        break;
      default:
        Logger.logWarning("Unexpected defaultPeriodType: [" + defaultPeriodType + "]");
    }
  }

  public String getCallRecallTypeUid() {
    return callRecallTypeUid;
  }

  /**
   * Example: defaultPeriod 2 with type 2 gives "2 Weeks", and defaultPeriod -1 gives an empty
   * string whatever the type.
   */
  public String getDefaultPeriodText() {
    if (defaultPeriod == -1) {
      return "";
    } else {
      return defaultPeriod + " " + getDefaultPeriodTypeName();
    }
  }

  public int getDefaultPeriod() {
    return defaultPeriod;
  }

  /**
   * Builds a new period list on each call and returns the label stored for the current code.
   */
  public String getDefaultPeriodTypeName() {
    return getPeriodTypes().labelFor(defaultPeriodType);
  }

}
