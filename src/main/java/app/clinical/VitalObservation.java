/*
 * Represents one vital-sign reading for a patient, a value with a code, an optional qualifier and
 * a time, stored as XML fields. The static loaders fetch all readings for a patient, from the
 * local database or the server depending on a feature flag. They group the readings by code string
 * and keep the newest reading of each group. The instance methods fill in the record methods of
 * the base class, with readFields and writeFields using the same attribute names.
 */
package app.clinical;

import java.util.ArrayList;

public class VitalObservation extends SelectableItem implements ScoreValue
{
  /**
   * Groups readings by their code string; the key is null for a reading without a code.
   */
  private static final KeyExtractor<String, VitalObservation> codeExtractor = new KeyExtractor<String, VitalObservation>()
          {
    @Override
    public String keyOf(VitalObservation observation)
    {
      return observation.getCodeString();
    }
          };
  private String patientId = "";
  private float value = -Float.MAX_VALUE;
  private ReadCode code = null;
  private ReadCode codeQualifier = null;
  private DateTime dateTime = DateTime.minimum();

  /**
   * Starts from the minimum time and replaces the pick only when isAfter holds against the best so
   * far, so an empty list returns null.
   */
  public static VitalObservation latest(SmartList<VitalObservation> observations)
  {
    DateTime newestTime = DateTime.minimum();
    VitalObservation newest = null;
    int i = 0;
    while(i < observations.size()) {
      VitalObservation observation = observations.get(i);
      DateTime time = observation.getDateTime();

      if (time.isAfter(newestTime)) {
        newest = observation;
        newestTime = time;
      }

      i += 1;
    }

    return newest;
  }

  /**
   * Picks the newest reading per code in key-list order, dropping any group that yields no
   * reading.
   */
  private static SmartList<VitalObservation> latestPerCode(MultiValueMap<String, SmartList<VitalObservation>> groups)
  {
    SmartList<VitalObservation> result = new SmartList<>();
    var codes = (ArrayList<String>) groups.keyList();
    int i = 0;

    while (i < codes.size()) {
      var group = groups.get(codes.get(i));

      VitalObservation newest = VitalObservation.latest(group);

      if (newest != null) {
        result.add(newest);
      }

      i += 1;
    }

    return result;
  }

  public static SmartList<VitalObservation> loadLatest(String patientId)
  {
    MultiValueMap<String, SmartList<VitalObservation>> groups = loadGroups(patientId);
    if (groups == null) {
      return new SmartList<>();
    }

    return latestPerCode(groups);
  }

  /**
   * Trims the grouped map's key set to the requested codes before picking the newest readings.
   */
  public static SmartList<VitalObservation> loadLatestFiltered(String patientId, ExtendedHashSet<String> codes)
  {
    MultiValueMap<String, SmartList<VitalObservation>> groups = loadGroups(patientId);
    if (groups == null) {
      return new SmartList<>();
    }
    groups.keySet().retainAll(codes);

    return latestPerCode(groups);
  }

  private static MultiValueMap<String, SmartList<VitalObservation>> loadGroups(String patientId)
  {
    SmartList<VitalObservation> observations = fetchObservations(patientId);

    return observations == null ? null : MultiValueMap.groupBy(observations, codeExtractor);
  }

  /**
   * With the flag set, readings come from the local database. Otherwise a server request is sent,
   * and a non-zero status yields null, which the loaders turn into an empty list.
   */
  private static SmartList<VitalObservation> fetchObservations(String patientId)
  {
    if (ClientProperties.isFlagSet(FeatureFlag.UseRefreshableVitalObservations)) {
      return DatabaseService.getInstance().findEntities(84, patientId);
    }
    VitalObservationsRequest request = new VitalObservationsRequest(patientId);
    ServerResponse response = ApiClient.send(request);

    return response.getStatus() != 0 ? null
      : ((VitalObservationsReply) response.getPayload()).getObservations();
  }

  /**
   * A missing value falls back to -Float.MAX_VALUE, the same sentinel writeFields passes with the
   * value. A missing time defaults to the current time.
   */
  @Override
  public void readFields(XmlTag tag) {
    patientId = tag.getAttribute("PatientUniqueId", "");
    value = tag.getFloatOr("VitalObservationValue", -Float.MAX_VALUE);
    code = ReadCode.findByCode(tag.getAttribute("VitalObservationCode", ""));
    dateTime = tag.getDateTimeOrAttr("VitalObservationDateTime", DateTime.ofNow());
    codeQualifier = ReadCode.findByCode(tag.getAttribute("VitalObservationCodeQualifier", ""));
  }

  @Override
  public float getScore() {
    return value;
  }

  @Override
  public void writeFields(XmlTag tag, boolean full) {
    tag.setAttribute("PatientUniqueId", patientId);
    tag.setFloatPair("VitalObservationValue", value, -Float.MAX_VALUE);
    tag.setAttribute("VitalObservationCode", code == null ? "" : code.getCode());
    tag.setDateTimeAttr("VitalObservationDateTime", dateTime);
    tag.setAttribute("VitalObservationCodeQualifier", codeQualifier == null ? "" : codeQualifier.getCode());
  }

  @Override
  public SmartList<String> getSearchFields() {
    SmartList<String> list = new SmartList<>();
    list.add(patientId);
    return list;
  }

  @Override
  public void applyData(XmlTag tag) {
    processXml(tag);
  }

  @Override
  public XmlTag getData() {
    return toRecord(false);
  }

  @Override
  public String getStatusText() {
    return Localizer.translateSimple("Latest Readings");
  }

  @Override
  public boolean isRecorded() {
    return value == -Float.MAX_VALUE;
  }

  @Override
  public String getPatientUniqueId() {
    return patientId;
  }

  @Override
  public boolean isSelectable() {
    return AppState.isAirmidEnvironment();
  }

  @Override
  public VitalObservation newEmptyInstance() {
    return new VitalObservation();
  }

  @Override
  public String getTagName() {
    return "VitalObservation";
  }

  @Override
  public int getValue() {
    return 456;
  }

  public DateTime getDateTime() {
    return dateTime;
  }

  public ReadCode getCodeObject() {
    return code;
  }

  public String getCodeQualifierString() {
    return codeQualifier == null ? null : codeQualifier.getCode();
  }

  /**
   * Divides the milliseconds between the reading time and now by a day's worth using integer
   * division. Example: 23 hours gives 82,800,000 / 86,400,000 = 0, which is pending; 25 hours
   * gives 1, which is not.
   */
  @Override
  public boolean hasPendingChanges() {
    DateTime now = DateTime.now();

    // recorded less than a day ago
    return DateTime.millisBetween(dateTime, now) / 86400000L < 1L;
  }

  public String getCodeString() {
    return code == null ? null : code.getCode();
  }

  @Override
  public boolean isOnline() {
    return true;
  }

  @Override
  public boolean isSynchronised() {
    return false;
  }

  @Override
  public CachedDataSummary getQuery() {
    return null;
  }

  @Override
  public int getRevision() {
    return 84;
  }
}
