/*
 * Drives a patient list screen split into escalated and regular patients, built from observation
 * wrappers fetched with the stored filter preferences. isRefreshSuccessful stores both lists and
 * rebuilds the lookup map and the escalated set that the row callbacks read. While the screen is
 * active (hideFabButton) it listens for database entity changes, and showFabButton stops
 * listening. storablesUpdated then reacts to those changes: escalations move patients between
 * groups in place, new vital observations trigger a reload, and admission status changes remove
 * matching rows. restoreLocation separately keeps the saved location preference pointing at an
 * open-ended shift.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public final class PatientListScreen extends PatientListScreen2 implements StorableListener
{
  private StyledText filterLabel = null;
  private UserPrefs filterSettings = UserPrefs.loadPrefs();
  /**
   * Escalated and regular wrappers from the last successful refresh. Both stay null until the
   * first refresh, which the null checks elsewhere rely on.
   */
  private SmartList<ObservationWrapper> escalatedPatients = null;
  private SmartList<ObservationWrapper> patients = null;
  /**
   * Units of the escalated patients. getItemSubtitle reads it, and applyPatientChange updates it
   * in step with the two lists.
   */
  private ExtendedHashSet<PatientInfo> highAlertItems = new ExtendedHashSet<>();
  /**
   * Maps each patient unit to its wrapper for the row callbacks. It is rebuilt on every successful
   * refresh.
   */
  private MultiValueMap<PatientInfo, ObservationWrapper> itemMap = null;

  private String formatPatientName(PatientInfo unit, boolean showUnit)
  {
    if (showUnit)
    {
      return ObservationUtil.formatBreadcrumb(unit.getPatientUniqueId());
    }
    return unit.getDisplayName();
  }

  /**
   * Returns false until a completed refresh has filled itemMap. The ids are compared with
   * safeEquals.
   */
  private boolean containsPatient(String patientUid)
  {
    if (itemMap == null) {
      return false;
    }
    ArrayList<PatientInfo> patients = itemMap.keyList();
    for (int loop = 0; loop < patients.size(); loop++)
    {
      PatientInfo patient = patients.get(loop);
      String otherUid = patient.getPatientUniqueId();
      if (StringUtils.safeEquals(patientUid, otherUid))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps the saved "Locationuid" when it matches the place of any open-ended shift for the
   * current staff member. Otherwise it saves the place of the first such shift in sortKey order.
   * Shifts with an unset place uid are skipped, and nothing is saved when the chosen uid is unset.
   */
  public static void restoreLocation()
  {
    SmartList<ShiftDetail> localShifts = ShiftDetail.findByCx(AppState.getStaffUniqueId());

    localShifts.sortBy(ShiftDetail.sortKey);

    SmartList<String> validPlaceUids = new SmartList<>();
    for (int loop = 0; loop < localShifts.size(); loop++)
    {
      ShiftDetail shift = localShifts.get(loop);
      if (shift.isOpenEnded())
      {
        String shiftPlaceUid = shift.getPlaceUid();
        if (ClinicalEntity.isUniqueIdUnset(shiftPlaceUid)) {
          continue;
        }
        validPlaceUids.add(shiftPlaceUid);
      }
    }
    UserPrefs prefs = UserPrefs.loadPrefs();
    if (validPlaceUids.contains(prefs.getValue("Locationuid")))
    {
      return;
    }
    String latestLocation = validPlaceUids.first();
    if (ClinicalEntity.isUniqueIdUnset(latestLocation)) {
      return;
    }
    prefs.setValue("Locationuid", latestLocation);
    prefs.persist();
  }

  /**
   * Applies one escalation to the in-memory lists and returns true once a patient moves, or the
   * incoming flag unchanged otherwise. The flag is threaded through so one batch accumulates a
   * single result. For example, an unactioned escalation E1 for regular patient P moves P to the
   * escalated group with ids [E1]. When E1 later arrives actioned, E1 is removed, the list is
   * empty, and P moves back.
   */
  private boolean applyPatientChange(boolean changed, Escalation storable)
  {
    if (escalatedPatients == null) {
      return changed;
    }
    String patientId = storable.getPatientUniqueId();
    if (StringUtils.isBlank(patientId)) {
      return changed;
    }
    HashMap<String, ObservationWrapper> highAlertMap = ObservationWrapper.indexByPatientId(escalatedPatients);
    HashMap<String, ObservationWrapper> regularMap = ObservationWrapper.indexByPatientId(patients);

    String leadConsultantId = storable.getUniqueId();
    // A further unactioned escalation for a patient already escalated misses the regular map and
    // returns in the else branch, so its id is not added.
    if ((regularMap.containsKey(patientId)) && (!storable.isActionTaken()))
    {
      ObservationWrapper wrapper = regularMap.get(patientId);
      wrapper.setLeadConsultantIds(SmartList.singleton(leadConsultantId));
      patients.remove(wrapper);

      escalatedPatients.addIfAbsent(wrapper);

      PatientInfo patient = wrapper.getUnit();
      highAlertItems.add(patient);
    }
    else
    {
      if ((!highAlertMap.containsKey(patientId)) || (!storable.isActionTaken())) {
        return changed;
      }
      ObservationWrapper wrapper = highAlertMap.get(patientId);

      SmartList<String> escalations = wrapper.getLeadConsultantIds();
      escalations.remove(leadConsultantId);
      wrapper.setLeadConsultantIds(escalations);
      // The patient stays escalated while any other escalation ids remain.
      if (!SmartList.isNullOrEmpty(escalations)) {
        return changed;
      }
      escalatedPatients.remove(wrapper);

      patients.addIfAbsent(wrapper);

      PatientInfo patient = wrapper.getUnit();
      highAlertItems.remove(patient);
    }
    changed = true;

    return changed;
  }

  @Override
  public void hideFabButton()
  {
    super.hideFabButton();

    // The listeners added here are removed in showFabButton with the same codes, and the flag is
    // checked again there to decide on code 84.
    DatabaseService.getInstance().addEntityListener(this, 106);
    DatabaseService.getInstance().addEntityListener(this, 75);
    FeatureFlag refreshFlag = FeatureFlag.REFRESH_OBS_PATIENT_LIST_MORE_FREQUENTLY;
    if (ClientProperties.isFlagSet(refreshFlag)) {
      DatabaseService.getInstance().addEntityListener(this, 84);
    }
    UserPrefs prefs = UserPrefs.loadPrefs();
    // Changed preferences always force a reload. With the frequent-refresh flag set, a reload
    // happens only once data has been loaded before. Otherwise the existing rows are redrawn.
    if (!prefs.equals(filterSettings))
    {
      filterSettings = prefs;
      reload();
    }
    else if ((ClientProperties.isFlagSet(refreshFlag)) && (patients != null))
    {
      reload();
    }
    else
    {
      populateRows();
    }
    // filterLabel is created in createHeader, so the header must exist before this runs.
    filterLabel.setText(buildFilterSummary());

    setFiltersActive(hasFilters());
  }

  @Override
  protected boolean hasFilters()
  {
    String specialty = filterSettings.getValue("SpecialtyUid");
    String consultantId = filterSettings.getValue("LeadConsultantId");
    return (!StringUtils.isBlank(specialty)) || (!StringUtils.isBlank(consultantId));
  }

  @Override
  protected String getItemKey(PatientInfo item)
  {
    // Key and text use opposite forms: whichever of breadcrumb and display name is not the text
    // becomes the key.
    return formatPatientName(item, !filterSettings.isBedPrimary());
  }

  @Override
  protected String getItemText(PatientInfo item)
  {
    return formatPatientName(item, filterSettings.isBedPrimary());
  }

  @Override
  protected Colour getItemColourOverride(PatientInfo item)
  {
    String patientId = item.getPatientUniqueId();
    // A throwaway Patient carrying only the uid is enough to look up the admission status.
    Patient pat = new Patient();
    pat.setUniqueId(patientId);
    if (HospitalAdmissionStatus.hasDailyAdmission(pat))
    {
      HospitalAdmissionStatus status = HospitalAdmissionStatus.findOrCreate(pat, 1L);
      return status.getStatusTint();
    }
    return Colour.WHITE;
  }

  @Override
  protected String getItemSubtitle(PatientInfo item)
  {
    if (highAlertItems.contains(item)) {
      return "highalert";
    }
    return null;
  }

  @Override
  protected SmartList<Pair<String, SmartList<PatientInfo>>> loadGroups()
  {
    // Returns no groups before the first refresh. After a refresh the escalated group always comes
    // before the regular one.
    if (escalatedPatients == null) {
      return new SmartList<>();
    }
    SmartList<PatientInfo> units = SmartList.transform(escalatedPatients, ObservationWrapper.UNIT_KEY);
    SmartList<PatientInfo> patientUnits = SmartList.transform(patients, ObservationWrapper.UNIT_KEY);
    SmartList<Pair<String, SmartList<PatientInfo>>> wardGroups = new SmartList<>();
    wardGroups.addPairs(Localizer.translateSimple("Escalated Patients"), units);
    wardGroups.addPairs(Localizer.translateSimple("Patients"), patientUnits);
    return wardGroups;
  }

  @Override
  protected Colour getItemColour(PatientInfo item)
  {
    ObservationWrapper wrapper = itemMap.get(item);
    return wrapper.getPriorityIndicator();
  }

  @Override
  protected PropertyNotifier<PatientInfo> createItemHandler(ListAdapter itemList, PatientInfo item)
  {
    ArrayList<TermRecord> wrappers = itemMap.get(item).getResults();

    PropertyNotifier<PatientInfo> ctrl = new PropertyNotifier<>(item, itemList);
    // Only results with a set sort date whose source is not a Template get a "View Chart" action.
    // The action id encodes the source tag name and uid, for onUnexpectedAction to decode.
    for (int loop = 0; loop < SmartList.sizeOf(wrappers); loop++)
    {
      TermRecord wrapper = wrappers.get(loop);
      PxIdentifier source = wrapper.getSource();
      if ((!DateTime.isUnset(wrapper.getSortDate())) && 
        (!source.matchesTagName("Template")))
      {
        String type = source.getTagName();
        String uid = source.getUniqueId();
        String name = wrapper.getComment();

        ctrl.postFormatted("View Chart - {0}", "ViewChart_" + type + "_" + uid, name);
      }
    }
    ctrl.finish();

    return ctrl;
  }

  @Override
  protected void openFilters()
  {
    WardViewSettings.show();
  }

  @Override
  protected void openPatient(String patientUid)
  {
    ObservationUtil.retrievePatient(patientUid);
  }

  @Override
  protected boolean canSelectItem(PatientInfo item, StyledText text)
  {
    ObservationWrapper wrapper = itemMap.get(item);
    String desc = wrapper.getPrimaryDescription();
    String code = wrapper.getResultCode();
    desc = StringUtils.join("\r\n", new String[] { desc, code });

    text.setMaxLines(2);
    text.setText(desc);

    if (wrapper.getPrimaryResult().isWarning()) {
      text.setStyle(StyledText.TextStyle.WARNING_MEDIUM);
    } else {
      text.setStyle(StyledText.TextStyle.BODY_MEDIUM);
    }
    return true;
  }

  @Override
  protected boolean canSwipeItem(PatientInfo item, StyledText startTxt, StyledText endTxt)
  {
    ObservationWrapper wrapper = itemMap.get(item);

    String date = wrapper.getFormattedDate();
    String value = wrapper.getScoreValue();
    String scoreType = wrapper.getResultName();

    String result = StringUtils.join("\r\n", new String[] { value, scoreType });

    startTxt.setMaxLines(3);
    startTxt.setStyle(StyledText.TextStyle.BODY_SMALL);
    startTxt.setText(date);

    endTxt.setMaxLines(2);
    endTxt.setBold(true);
    endTxt.setText(result);

    return true;
  }

  @Override
  protected boolean isRefreshSuccessful(Object data)
  {
    // The fetched data must be a Pair of escalated and regular wrapper lists, as built in
    // fetchData.
    Pair<SmartList<ObservationWrapper>, SmartList<ObservationWrapper>> wrapperData = (Pair)data;
    if (wrapperData == null) {
      return false;
    }
    escalatedPatients = ((SmartList)wrapperData.getFirst());
    patients = ((SmartList)wrapperData.getSecond());

    itemMap = new MultiValueMap<>();
    // highAlertItems is captured from the keys after indexing only the escalated list, so it holds
    // escalated units alone. Regular patients are indexed afterwards.
    MultiValueMap.indexInto(escalatedPatients, ObservationWrapper.UNIT_KEY, itemMap);
    SmartList<PatientInfo> keys = itemMap.keyList();
    highAlertItems = new ExtendedHashSet<>(keys);
    MultiValueMap.indexInto(patients, ObservationWrapper.UNIT_KEY, itemMap);

    return true;
  }

  @Override
  protected Object fetchData()
  {
    return ObservationWrapper.buildWrappersForRequest(filterSettings);
  }

  @Override
  protected void onUnexpectedAction(String action, PatientInfo item)
  {
    if (action.startsWith("ViewChart_"))
    {
      // Elements 1 and 2 are the tag name and uid from the "ViewChart_type_uid" id, so this split
      // relies on neither containing an underscore.
      ArrayList<String> elements = StringUtils.split(action, "_");
      String type = elements.get(1);
      String uid = elements.get(2);
      PxIdentifier identifier = new PxIdentifier(uid, type);
      String patientId = item.getPatientUniqueId();
      ObservationWrapper wrapper = itemMap.get(item);
      PatientOverviewPage.openChart(identifier, patientId);
    }
    else
    {
      super.onUnexpectedAction(action, item);
    }
  }

  /**
   * Returns one line per active filter, joined by a newline, or an empty string when no filter is
   * set. The same two preferences decide hasFilters.
   */
  protected String buildFilterSummary()
  {
    String specialtyUid = filterSettings.getValue("SpecialtyUid");
    String consultantId = filterSettings.getValue("LeadConsultantId");
    StringBuilder sb = new StringBuilder();
    if (!StringUtils.isBlank(specialtyUid)) {
      sb.append(Localizer.translateSimple("Consultant Specialty filter applied."));
    }
    if (!StringUtils.isBlank(consultantId))
    {
      if (!StringUtils.isBlank(sb.toString())) {
        sb.append("\n");
      }
      sb.append(Localizer.translateSimple("Lead Consultant filter applied."));
    }
    return sb.toString();
  }

  @Override
  public void showFabButton()
  {
    super.showFabButton();

    DatabaseService.getInstance().removeEntityListener(this, 106);
    DatabaseService.getInstance().removeEntityListener(this, 75);

    FeatureFlag updateFlag = FeatureFlag.REFRESH_OBS_PATIENT_LIST_MORE_FREQUENTLY;
    if (ClientProperties.isFlagSet(updateFlag)) {
      DatabaseService.getInstance().removeEntityListener(this, 84);
    }
  }

  @Override
  public void storablesUpdated(SmartList<? extends Storable> items)
  {
    boolean requiresResort = false;
    boolean refreshData = false;
    ExtendedHashSet<String> ids = new ExtendedHashSet<>();
    // Admission status changes are only collected here and removed after the loop. Escalations are
    // applied at once, and a vital observation only marks a reload when its patient is on the
    // list.
    for (int loop = 0; loop < SmartList.sizeOf(items); loop++)
    {
      Storable item = (Storable)items.get(loop);
      if ((item instanceof HospitalAdmissionStatus))
      {
        HospitalAdmissionStatus status = (HospitalAdmissionStatus)item;
        ids.add(status.getPatientUid());
      }
      else if ((item instanceof Escalation))
      {
        requiresResort = applyPatientChange(requiresResort, (Escalation)item);
      }
      else if ((item instanceof VitalObservation))
      {
        String patientId = ((VitalObservation)item).getPatientUniqueId();
        refreshData = (refreshData) || (containsPatient(patientId));
      }
    }
    // An escalation move needs only a re-sort and redraw of the existing lists, while a new
    // observation reloads the data.
    if (requiresResort)
    {
      ObservationWrapper.sortWrappers(filterSettings, escalatedPatients, patients);
      populateRows();
    }
    if (refreshData)
    {
      reload();
      populateRows();
    }
    removeMatchingItems(ids);
  }

  @Override
  protected ViewItem createHeader()
  {
    filterLabel = createStyledText(buildFilterSummary(), 0);
    return filterLabel;
  }

  @Override
  protected boolean areRowsClickable()
  {
    return false;
  }

  /**
   * true asks for the storablesUpdated callbacks to arrive on the UI thread, where the rows are
   * changed.
   */
  @Override
  public boolean mustNotifyOnUiThread()
  {
    return true;
  }
}
