/*
 * Holds one hospital medication order, read from and written to XML, and renders it as HTML and
 * plain text for display. readFields fills the order type, route, dates, numbers that default to
 * -1, the components and the schedules, and writeFields writes the same attribute names back.
 * Display goes through appendHtmlBody: the component text, coloured by active state, comes first,
 * then appendDetails, whose summary branch buildSummary picks from the type code and the shape of
 * the schedules. Schedules are grouped by day in a sorted map for the summary and the first-dose
 * lookup, and releaseResources detaches them, so it must be the last call.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

/**
 * A hospital medication with its components and scheduled administrations.
 */
public class HospitalMedication extends AbstractEventLink implements ItemDetail, Toggleable, NotificationSummary
{
  /**
   * Order type code read by the is* helpers: 0 is the scheduled case tested by the variable,
   * once-only and single checks, 1 discontinued, 2 supplied, 3 not yet prescribed, 4 continuous.
   */
  private long type = 0;
  /**
   * Route id resolved by getRouteName in getRouteDisplay; stays -1 until readFields runs.
   */
  private int route = -1;
  private String unitOfMeasure = null;
  private String reason = null;
  private DateTime firstDate = null;
  private DateTime lastDate = null;
  /**
   * Repeat interval in days; appendRepeat shows text only for 1 or more, so the -1 default shows
   * nothing.
   */
  private int repeatDays = -1;

  private String endedDesc = "";
  /**
   * Diluent id, or -1 for none; hasDiluent tests for > -1, and getRouteDisplay adds the name when
   * MedicationUtil accepts the id.
   */
  private int diluent = -1;

  /**
   * Administration duration in milliseconds; at -1, buildRepeatedText leaves out the " over "
   * part.
   */
  private long adminDuration = -1;
  private DateTime startDate = null;
  private DateTime endDate = null;
  /**
   * Free text shown as the dose text for continuous orders instead of the component names.
   */
  private String misc = "";

  private SmartList<MedicationComponent> components = new SmartList<>();
  private SmartList<MedicationSchedule> administrations = new SmartList<>();
  /**
   * Stays null unless the XML has an ObservationTarget child.
   */
  private ObservationTarget observationTarget = null;

  /**
   * Cache of the patient's diagnoses that list this medication's id; null until getRelatedNotes
   * first runs.
   */
  private SmartList<Diagnosis> relatedNotes = null;

  /**
   * Formats the supplied double as text.
   *
   * @return The supplied double as text.
   */
  public static String formatDouble(final double there)
  {
    return CachedDecimalFormat.formatDoubleTrimmed(false, 3, there);
  }

  /**
   * @return The dose summary text.
   */
  private String buildSummary()
  {
    final String summary;

    // Branch order matters: the empty-schedule check must come before the last branch, because
    // buildRepeatedText reads the first key of the day map and an empty map has none.
    if(isSupplied() || isDiscontinued())
    {
      summary = buildSingleAdminText();
    }
    else if(isNotYetPrescribed())
    {
      summary = Localizer.translateSimple("This medication has not yet been prescribed, but is intended to be prescribed soon.");
    }
    else if(isSingleAdministration())
    {
      // A single administration is type 0 with one untimed schedule, so it reads as an as-required
      // dose.
      summary = buildAsRequiredText();
    }
    else if(isVariableDose())
    {
      summary = buildVariableDoseText();
    }
    else if(hasNoAdministrations())
    {
      summary = Localizer.translateSimple("Unknown administration times");
    }
    else
    {
      summary = buildRepeatedText();
    }

    return summary;
  }

  /**
   * @return The supplied duration in text form.
   */
  public static String formatDuration(final long milliseconds)
  {
    // Durations over one hour (3600000 ms) use the hour-and-minute form; for example 5400000 ms
    // takes that branch, while exactly 3600000 goes to the other formatter.
    return milliseconds > 3600000L
           ? StringUtils.formatHoursMinutes(milliseconds, 3600000L, "h", 60000L, "m")
           : StringUtils.formatDurationWithOptions(milliseconds, true, false, (short)3, true);
  }

  /**
   * @return The text for an as-required medication.
   */
  private String buildAsRequiredText()
  {
    StringBuilder result = new StringBuilder();
    // The dose comes from the first schedule of the earliest day; buildSummary only reaches this
    // method when there is exactly one schedule.
    getFirstAdministration().appendDoseText(result);
    result.append(" (");
    result.append(getRouteDisplay());
    result.append(") as required");

    // The reason is HTML-encoded because the summary ends up inside HTML markup.
    if(!StringUtils.isNullOrEmpty(reason))
    {
      StringUtils.addLineBreak(result);
      result.append("When to give: ");
      result.append(HtmlEntities.encodeHtml(reason));
    }

    return result.toString();
  }

  /**
   * @return The display name of the given diluent.
   */
  public static String getDiluentName(final int name)
  {
    return diluentNames.getLocalised(name);
  }

  /**
   * Built once when the class loads and read by getDiluentName.
   */
  private static MultiValueMap<Integer, String> diluentNames = buildDiluentNames();

  /**
   * @return The names of the components, one per line.
   */
  private String buildComponentsText()
  {
    StringBuilder result = StringBuilders.newBuilder();
    // Mix doses are shown only on type 0 or 4 orders that have more than one component.
    boolean multi = isMultiComponent();

    for(int loop = 0; loop < components.size(); loop++)
    {
      if(loop > 0)
      {
        // The newline goes only between components, so a single component yields just its name.
        result.append("\n");
      }

      MedicationComponent component = components.get(loop);

      result.append(component.getDrugName(getPatient()));

      if(multi)
      {
        double doseAmount = component.getMixDose();

        // A mix dose of -1 means none, and the line is then only the drug name.
        if(doseAmount != -1)
        {
          String dose = formatDouble(doseAmount);
          String units = component.getMixUnitOfMeasure();

          result.append(" (").append(dose);

          double upperDose = component.getMixUpperDose();

          // A range is shown only when the upper dose is set and differs: dose 5 with upper 10
          // appends " - " and the formatted 10 before the units, while an upper of 5 or -1 appends
          // nothing.
          if(upperDose != -1 && upperDose != doseAmount)
          {
            String doseText = formatDouble(upperDose);
            result.append(" - ").append(doseText);
          }

          result.append(' ').append(units).append(')');
        }
      }
    }

    return StringBuilders.toStringAndWipe(result);
  }

  private String getStyleClass()
  {
    // Locked orders (not started and not ended) stay black, active ones are indigo, and the
    // remaining case, inactive but ended, is dim gray.
    String colour = MedicationBase.colorBlack;

    if(isActive())
    {
      colour = MedicationBase.colorIndigo;
    }
    else if(!isLocked())
    {
      colour = MedicationBase.colorDimGray;
    }

    return colour;
  }

  private SmartList<String> buildScheduleLines()
  {
    SmartList<String> result;

    result = new SmartList<>();

    // Supplied orders show the until-date only when lastDate is set and otherwise return an empty
    // list; not-yet-prescribed and discontinued orders get one empty line.
    if(isSupplied())
    {
      if(!DateTime.isUnset(lastDate))
      {
        result.add(Localizer.formatObject("Supplied until {0}", DateTime.formatDate(lastDate, 1)));
      }
    }
    else if(isNotYetPrescribed())
    {
      result.add("");
    }
    else if(isDiscontinued())
    {
      result.add("");
    }
    else if(isOnceOnly())
    {
      if(DateTime.isUnset(firstDate))
      {
        result.add(Localizer.translateSimple("No scheduled administrations yet"));
      }
      else
      {
        result.add(Localizer.formatObject("Once-only administration on {0}", firstDate));
      }
    }
    else
    {
      // Repeated orders describe the date span in one of three forms: no firstDate, firstDate
      // only, or both ends.
      String summary = Localizer.translateSimple("No scheduled administrations yet");

      if(DateTime.isUnset(firstDate))
      {
        result.add(summary);
      }
      else if(DateTime.isUnset(lastDate))
      {
        result.add(Localizer.formatObject("Scheduled administrations from {0}", firstDate));
      }
      else
      {
        result.add(Localizer.formatTwoObjects("Scheduled administrations from {0} until {1}", firstDate, lastDate));
      }
    }

    return result;
  }

  private String buildSingleAdminText()
  {
    // Uses the first stored schedule, not the earliest day as getFirstAdministration does.
    MedicationSchedule administration = administrations.get(0);
    StringBuilder result = new StringBuilder();
    administration.appendDoseText(result);

    return result.toString();
  }

  private String buildRepeatedText()
  {
    StringBuilder result = new StringBuilder();
    TreeMap<Integer, SmartList<MedicationSchedule>> days = groupByDay();
    Set<Integer> keys = days.keySet();
    // The TreeMap keeps days ascending, so the first key is the earliest day, and its first
    // schedule supplies the dose text shared by all.
    SmartList<MedicationSchedule> firstDay = days.get(keys.toArray()[0]);
    firstDay.get(0).appendDoseText(result);

    if(adminDuration > -1)
    {
      result.append(" over ").append(formatDuration(adminDuration));
    }

    result.append(" (");
    result.append(getRouteDisplay());
    result.append(')');

    // Times are listed only when at least one schedule is not at midnight; schedules that are all
    // at midnight count as having no set times.
    if(hasDoseValues())
    {
      // One day prints the times inline; several days print one line each, and day 0 shows as "Day
      // 1".
      if(keys.size() == 1)
      {
        result.append(" to be administered at ");
        appendDoseTimes(result, firstDay);
      }
      else
      {
        for(Integer day : keys)
        {
          StringUtils.addLineBreak(result);
          result.append("Day ").append(day + 1).append(": ");
          appendDoseTimes(result, days.get(day));
        }
      }
    }

    return result.toString();
  }

  /**
   * @return The display name of the given route.
   */
  public static String getRouteName(final int name)
  {
    return MedicationUtil.getRouteName(name);
  }

  private String buildVariableDoseText()
  {
    StringBuilder result = new StringBuilder();
    TreeMap<Integer, SmartList<MedicationSchedule>> days = groupByDay();
    Set<Integer> keys = days.keySet();
    result.append("Variable Dose (").append(getRouteDisplay()).append(')');

    // Each day gets its own line listing every dose text followed by " @ " and its time, separated
    // by commas.
    for(Integer day : keys)
    {
      StringUtils.addLineBreak(result);
      result.append("Day ").append(day + 1).append(": ");
      ArrayList<MedicationSchedule> schedules = days.get(day);

      for(int loop = 0; loop < schedules.size(); loop++)
      {
        if(loop > 0)
        {
          result.append(", ");
        }

        MedicationSchedule schedule = schedules.get(loop);
        schedule.appendDoseText(result);
        String boo = DateTime.formatTime(schedule.getTime());
        result.append(" @ ").append(boo);
      }
    }

    return result.toString();
  }

  private boolean hasDoseValues()
  {
    boolean result = false;

    for(int loop = 0; loop < administrations.size(); loop++)
    {
      MedicationSchedule administration = administrations.get(loop);
      DateTime time = administration.getTime();

      // Stops at the first schedule whose time is not midnight.
      if(!MedicationUtil.isMidnight(time))
      {
        result = true;
        break;
      }
    }

    return result;
  }

  /**
   * @return A flag indicating whether this entity may contain more than one component.
   */
  private boolean isMultiComponent()
  {
    return (type == 0 || type == 4)
           && components.size() > 1;
  }

  /**
   * @return A flag indicating whether this medication was discontinued.
   */
  private boolean isDiscontinued()
  {
    return type == 1;
  }

  /**
   * @return A flag indicating whether this schedule is for a once-only event.
   */
  private boolean isOnceOnly()
  {
    // Once-only needs type 0 and equal first and last dates; a null lastDate never qualifies.
    return type == 0 && lastDate != null && lastDate.equals(firstDate);
  }

  /**
   * @return A flag indicating whether this schedule has not yet been prescribed.
   */
  private boolean isNotYetPrescribed()
  {
    return type == 3;
  }

  /**
   * @return A flag indicating whether this is a continuous order.
   */
  private boolean isContinuous()
  {
    return type == 4;
  }

  /**
   * @return A flag indicating whether this medication was supplied previously.
   */
  private boolean isSupplied()
  {
    return type == 2;
  }

  private boolean hasNoAdministrations()
  {
    return administrations.size() == 0;
  }

  /**
   * @return <code>true</code> if this entity describes a variable dose.
   */
  private boolean isVariableDose()
  {
    boolean result = false;

    // Only type 0 orders can be variable; every other type returns false.
    if(type == 0)
    {
      double first = -1;

      for(int loop = 0; loop < administrations.size(); loop++)
      {
        MedicationSchedule administration = administrations.get(loop);
        double doseAmount = administration.getDose();

        // The first dose read becomes the reference; for example doses 2, 2, 4 return true at the
        // third.
        if(first == -1)
        {
          first = doseAmount;
        }
        else if(first != doseAmount)
        {
          result = true;
          break;
        }
      }
    }

    return result;
  }

  private void appendLimits(final StringBuilder to)
  {
    // Limits apply only to a single, untimed administration.
    if(!isSingleAdministration())
    {
      return;
    }

    StringBuilder text = new StringBuilder();
    MedicationSchedule schedule = getFirstAdministration();
    double limit = schedule.getDoseLimit();

    // A limit of -1 means none; the line uses the order's unit of measure and the schedule's
    // period text.
    if(limit > -1)
    {
      StringUtils.addLineBreak(text);
      text.append("Take no more than ");
      text.append(formatDouble(limit));
      text.append(" ");
      text.append(unitOfMeasure);
      text.append(" in ");
      text.append(schedule.getDoseLimitPeriodText());
    }

    long interval = schedule.getDoseLimitInterval();

    // An interval of -1 means no minimum interval; otherwise the milliseconds go to
    // DurationFormatter.
    if(interval > -1)
    {
      StringUtils.addLineBreak(text);
      text.append("Minimum interval ");
      text.append(DurationFormatter.formatMillis(interval));
    }

    // The limit lines are collected in their own builder and passed on in one appendText call.
    StringUtils.appendText(to, text.toString(), true);
  }

  private void appendDose(final StringBuilder html)
  {
    String summary = buildSummary();

    StringUtils.addLineBreak(html);
    StringUtils.appendColouredText(html, summary, false, MedicationBase.colorGreen);
  }

  /**
   * @param html The {@link StringBuilder} to which to append the main text.
   */
  private void appendMainText(final StringBuilder html)
  {
    // The dose text is HTML-encoded before colouring, and its colour follows the active and locked
    // state from getStyleClass.
    StringUtils.appendColouredText(html, HtmlEntities.encodeHtml(getDoseText()), false, getStyleClass());
  }

  /**
   * @param html The {@link StringBuilder} to which to append the detail components.
   */
  private void appendDetails(final StringBuilder html)
  {
    // This order fixes the display sequence: summary, limits, repeat, observation target,
    // administrative notes, then linked diagnoses.
    appendDose(html);
    appendLimits(html);
    appendRepeat(html);
    appendObservationTarget(html);
    appendAdminNotes(html);
    appendLinkedNotes(html);
  }

  private void appendAdminNotes(final StringBuilder html)
  {
    // Continuous orders never show administrative notes.
    if(isContinuous())
    {
      return;
    }

    String adminNotes = getNoteText();

    if(!StringUtils.isNullOrEmpty(adminNotes))
    {
      StringUtils.addLineBreak(html);
      StringUtils.appendStyledText(html, HtmlEntities.encodeHtml(Localizer.formatObject("Administrative Notes: {0}", adminNotes)), false, true, MedicationBase.colorLightGray);
    }
  }

  /**
   * @param html The object to which to append the repeat text.
   */
  private void appendRepeat(final StringBuilder html)
  {
    String repeat;

    // For example repeatDays 3 gives "Repeat every 3 days", while 0 or the -1 default adds
    // nothing.
    if(repeatDays == 1)
    {
      repeat = Localizer.translateSimple("Repeat every day");
    }
    else if(repeatDays > 1)
    {
      repeat = Localizer.formatInt("Repeat every {0} days", repeatDays);
    }
    else
    {
      repeat = "";
    }

    if(!StringUtils.isNullOrEmpty(repeat))
    {
      StringUtils.addLineBreak(html);
      StringUtils.appendColouredText(html, repeat, false, MedicationBase.colorGreen);
    }
  }

  private void appendDoseTimes(final StringBuilder result, final SmartList<MedicationSchedule> schedules)
  {
    // Times are joined with commas in the order the day's group holds them.
    for(int loop = 0; loop < schedules.size(); loop++)
    {
      MedicationSchedule schedule = schedules.get(loop);

      if(loop > 0)
      {
        result.append(", ");
      }

      result.append(DateTime.formatTime(schedule.getTime()));
    }
  }

  private void appendObservationTarget(final StringBuilder html)
  {
    // Nothing is added when readFields found no ObservationTarget child.
    if(observationTarget != null)
    {
      String text = HtmlEntities.encodeHtml(observationTarget.getDescription());
      StringUtils.addLineBreak(html);
      html.append(text);
    }
  }


  /**
   * Maps each diluent id to its display name, with 255 for an unspecified diluent.
   */
  public static MultiValueMap<Integer, String> buildDiluentNames()
  {
    MultiValueMap<Integer, String> diluents = new MultiValueMap<>();

    diluents.putString(255, "Unspecified diluent");

    diluents.putString(0, "Own diluent");
    diluents.putString(2, "Glucose 5%");
    diluents.putString(14, "Glucose 10%");
    diluents.putString(3, "Sodium Chloride 0.18% / Glucose 4%");
    diluents.putString(1, "Sodium Chloride 0.9%");
    diluents.putString(11, "Suitable Infusion Fluid");
    diluents.putString(4, "Ringer's");
    diluents.putString(10, "Water for Injection");

    return diluents;
  }


  public String getUnitOfMeasure()
  {
    return unitOfMeasure;
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("nls")
  @Override
  public void readFields(final XmlTag from)
  {
    type = from.getInt("Type");
    route = from.getInt("Route");
    unitOfMeasure = from.getAttributeValue("UoM");
    reason = from.getAttribute("Reason", "");
    firstDate = from.getDateTimeNow("DFirst");
    lastDate = from.getDateTimeNow("DLast");
    // Missing Repeat, Diluent and AdminDur attributes fall back to -1, which matches the -1 values
    // the display code treats as unset.
    repeatDays = from.getIntOr("Repeat", -1);

    endedDesc = from.getAttributeValue("EndedDesc");
    diluent = from.getIntOr("Diluent", -1);

    adminDuration = from.getLongOr("AdminDur", -1);
    startDate = from.getDateTimeOrNow("StartDate");
    endDate = from.getDateTimeOrNow("DEnd");
    misc = from.getAttribute("Misc", "");

    // Components and schedules are replaced as whole lists; the schedule loader receives this
    // object, and releaseResources later clears that back-reference.
    components = MedicationComponent.loadAll(from);
    administrations = MedicationSchedule.fromXmlList(from, this);

    XmlTag observation = from.getSingleChildNamed("ObservationTarget");

    // The observation target is created only when its child tag exists.
    if(observation != null)
    {
      observationTarget = new ObservationTarget();
      observationTarget.processXml(observation);
    }
  }

  public SmartList<Diagnosis> getRelatedNotes()
  {
    // Built on the first call and reused afterwards: it scans every diagnosis of the patient and
    // keeps those whose drug id set contains this medication's unique id.
    if(relatedNotes == null)
    {
      String id = getUniqueId();
      ArrayList<Diagnosis> notes = getPatient().getDiagnoses();
      relatedNotes = new SmartList<>();
      int count = notes.size();

      for(int loop = 0; loop < count; loop++)
      {
        Diagnosis note = notes.get(loop);
        Set<String> drugIds = note.getDrugIds();

        if(drugIds.contains(id))
        {
          relatedNotes.add(note);
        }
      }
    }

    return relatedNotes;
  }

  /**
   * Return the Text that is displayed in the Notes view for this Medication.
   *
   * @return The display text for this Medication.
   */
  @Override
  public String getDisplayText(final Patient context)
  {
    StringBuilder result = StringBuilders.newBuilder();
    // Only the details are rendered, not the main dose line, and the HTML is then reduced to plain
    // text.
    appendDetails(result);
    String text = StringBuilders.toStringAndWipe(result);

    return HtmlRenderer.toPlainText(text);
  }

  /**
   * @return The text to be displayed as the first line of the page.
   */
  public String getDoseText()
  {
    String result;

    if(isContinuous())
    {
      // Stored free text, not components:
      result = misc;
    }
    else
    {
      result = buildComponentsText();
    }

    return result;
  }

  public DateTime getFirstDate()
  {
    return firstDate;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SmartList<String> getItems(final Patient context)
  {
    // The whole body is wrapped in one HTML element and returned as a list with one item.
    StringBuilder result = StringBuilders.newBuilder();
    result.append("<HTML>");
    appendHtmlBody(result);
    result.append("</HTML>");

    return SmartList.singleton(StringBuilders.toStringAndWipe(result));
  }

  @Override
  @SuppressWarnings("nls")
  public void writeFields(final XmlTag to, final boolean system)
  {
    to.setLong("Type", type);
    to.setInt("Route", route);
    to.setAttribute("UoM", unitOfMeasure);
    to.setStringIfNotEmpty("Reason", reason);

    // Each date is written only when it is non-null, and setDateTimeIfChanged compares it with the
    // unset value.
    if(firstDate != null)
    {
      to.setDateTimeIfChanged("DFirst", firstDate, DateTime.unset());
    }

    if(lastDate != null)
    {
      to.setDateTimeIfChanged("DLast", lastDate, DateTime.unset());
    }

    if(startDate != null)
    {
      to.setDateTimeIfChanged("StartDate", startDate, DateTime.unset());
    }

    if(endDate != null)
    {
      to.setDateTimeIfChanged("DEnd", endDate, DateTime.unset());
    }

    to.setInt("Repeat", repeatDays);
    to.setAttribute("EndedDesc", endedDesc);
    to.setIntPair("Diluent", diluent, -1);

    to.setLongOffset("AdminDur", adminDuration, -1);
    to.setAttribute("Misc", misc);

    // Each component gets its own MedComponent child, which is added to the parent before the
    // component fills it.
    for(int loop = 0, count = components.size(); loop < count; loop++)
    {
      MedicationComponent component = components.get(loop);
      XmlTag child = new XmlTag("MedComponent");
      to.addChildTag(child);
      component.writeFields(child, system);
    }

    MedicationSchedule.writeList(administrations, to, system);

    if(observationTarget != null)
    {
      XmlTag target = observationTarget.toRecord(system);
      to.addChildTag(target);
    }
  }

  public MedicationSchedule getFirstAdministration()
  {
    // Returns the first schedule of the lowest day number; for example schedules on days 2, 0, 0
    // return the first day-0 one. Needs at least one schedule, since it indexes the first key.
    TreeMap<Integer, SmartList<MedicationSchedule>> groups = groupByDay();
    Set<Integer> keys = groups.keySet();
    SmartList<MedicationSchedule> first = groups.get(keys.toArray()[0]);

    return first.get(0);
  }

  public String getRouteDisplay()
  {
    String result = getRouteName(route);

    if(StringUtils.isNullOrEmpty(result))
    {
      result = Localizer.translateInContext("<<Unknown Route>>", "Drug administration route");
    }

    // The diluent name is added when MedicationUtil accepts the diluent id, giving "route in
    // diluent"; the result is HTML-encoded once, here.
    if(MedicationUtil.isValidRoute(diluent))
    {
      String diluentName = getDiluentName(diluent);
      result = Localizer.formatTwoObjectsInContext("{0} in {1}", "<Route> in <Diluent> (for rate-controlled drugs)", result, diluentName);
    }

    return HtmlEntities.encodeHtml(result);
  }

  public TreeMap<Integer, SmartList<MedicationSchedule>> groupByDay()
  {
    // The TreeMap sorts days ascending, and each group keeps the schedules in their stored order.
    TreeMap<Integer, SmartList<MedicationSchedule>> groups = new TreeMap<>();

    for(int loop = 0; loop < administrations.size(); loop++)
    {
      MedicationSchedule administration = administrations.get(loop);
      int day = administration.getDay();
      SmartList<MedicationSchedule> group = groups.get(day);

      if(group == null)
      {
        group = new SmartList<>();
        groups.put(day, group);
      }

      group.add(administration);
    }

    return groups;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TreeNode getSource()
  {
    return getFirstDate();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SmartList<SmartList<String>> getNestedItems(final Patient context)
  {
    SmartList<SmartList<String>> lines = new SmartList<>();
    // The first list always holds the schedule lines; continuous orders add the component names,
    // since their dose text is the stored free text.
    lines.add(buildScheduleLines());

    if(isContinuous())
    {
      SmartList<String> components = SmartList.singleton(buildComponentsText());
      lines.add(components);
    }

    return lines;
  }

  /**
   * @return A flag indicating whether this is a single administration without a set time.
   */
  public boolean isSingleAdministration()
  {
    // True only for type 0 with exactly one schedule whose time is unset.
    return type == 0 && administrations.size() == 1
           && DateTime.isUnset(administrations.get(0).getTime());
  }

  public boolean isEnded()
  {
    boolean result = false;
    // An order has ended when endDate is before today's date; a null endDate never ends.
    DateTime now = DateTime.today();

    if(endDate != null && endDate.isBefore(now))
    {
      result = true;
    }

    return result;
  }

  public boolean hasEnded()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isActionable()
  {
    return hasEnded();
  }


  @Override
  public String getNameFor(final Patient patient)
  {
    String text = getDoseText();

    return StringUtils.isBlank(text) ?
           Localizer.translateSimple("Unknown medication")
                   : text;
  }

  /**
   * @return {@code true} if this item is a rate-control infusion.
   */
  public boolean hasDiluent()
  {
    return diluent > -1;
  }

  @Override
  public boolean isActive()
  {
    // firstDate is preferred, and startDate is used when firstDate is null or unset.
    DateTime first = firstDate;

    if(first == null || first.isUnset())
    {
      first = startDate;
    }

    // With no date at all, the order counts as active.
    if(first == null)
    {
      return true;
    }

    // Comparing from the start of that day makes an order dated later today count as active
    // already; for example a firstDate of today 18:00 is active at 09:00.
    final DateTime startOfToday = DateTime.startOfDay(first);
    final DateTime now = DateTime.now();

    return startOfToday.isOnOrBefore(now);
  }

  @Override
  public RootNodeSource getDetails()
  {
    // Needs at least one component and returns the drug of the first.
    return components.get(0).getDrug();
  }

  @Override
  public short getIcon()
  {
    // Icons other than 4 are chosen only in the patient app, and a continuous order takes
    // precedence over a diluent.
    short result = 4;

    if(AppState.isPatientApp())
    {
      if(isContinuous())
      {
        result = 40;
      }
      else if(hasDiluent())
      {
        result = 41;
      }
    }

    return result;
  }

  @Override
  public boolean getShouldBeDisplayed()
  {
    // Discontinued orders (type 1) are hidden.
    return !isDiscontinued();
  }

  public long getType()
  {
    return type;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ClinicalEntity newEmptyInstance()
  {
    return new HospitalMedication();
  }

  /**
   * @return A flag indicating whether this medication is neither active nor ended.
   */
  @Override
  public boolean isLocked()
  {
    // Locked means not started yet and not ended; getStyleClass draws this case in black.
    return !isActive() && !isEnded();
  }

  @Override
  public void releaseResources()
  {
    super.releaseResources();

    // Each schedule's back-reference is cleared before the lists are dropped; no other method
    // should run afterwards, because both lists are then null.
    for(int loop = 0; loop < administrations.size(); loop++)
    {
      MedicationSchedule schedule = administrations.get(loop);
      schedule.clearMedication();
    }

    administrations = null;

    components = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getTimestamp()
  {
    return getType();
  }

  /**
   * Appends the main text followed by the details.
   *
   * @param html The {@link StringBuilder} to which append the text.
   */
  public void appendHtmlBody(final StringBuilder html)
  {
    appendMainText(html);
    appendDetails(html);
  }

  public void appendLinkedNotes(final StringBuilder html)
  {
    SmartList<Diagnosis> diagnoses = new SmartList<>();
    // The cached list is copied into a new one, and each diagnosis summary is HTML-encoded onto
    // its own brown line.
    diagnoses.addAll(getRelatedNotes());

    if(!CollectionUtils.isNullOrEmpty(diagnoses))
    {
      int count = diagnoses.size();

      for(int loop = 0; loop < count; loop++)
      {
        Diagnosis diagnosis = diagnoses.get(loop);
        String text = HtmlEntities.encodeHtml(diagnosis.getSummaryText());
        StringUtils.addLineBreak(html);
        StringUtils.appendStyledText(html, text, false, true, MedicationBase.colorBrown);
      }
    }
  }

  @Override
  @SuppressWarnings("nls")
  public String getTagName()
  {
    // XML tag name under which this record is stored.
    return "HospitalMed";
  }

  @Override
  public String getTypeDescription()
  {
    return "Hospital Medication";
  }
}
