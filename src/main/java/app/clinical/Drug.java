/*
 * Models one patient medication entry. readFields and writeFields move its dose, dates, type code,
 * units and schedule list through XML attributes, then hand the remaining fields to
 * MedicationBase. getName turns the packed key into display text. appendDetails chains the add*
 * helpers into a single StringBuilder, which getItems and buildHtml wrap in HTML tags. The numeric
 * type code drives labels, icons and the ended state, and acceptVisitor posts the actions offered
 * for the entry. Static helpers shift dates, count days between dates and expand dose shortcuts.
 */
package app.clinical;

import java.util.ArrayList;

public class Drug extends MedicationBase implements ItemDetail, Toggleable, NotificationSummary {
    /**
     * Attribute names shared by readFields and writeFields. Renaming one changes the stored
     * format, so records written under the old name no longer read back into that field.
     */
    private static String drugTempIdKey = "DrugTempId";
    private static String drDescIdKey = "DrDescId";
    private static String doseKey = "Dose";
    private static String quanKey = "Quan";
    private static String dEndKey = "DEnd";
    private static String doEndKey = "DOEnd";
    private static String scrNotesKey = "ScrNotes";
    private static String endedDescKey = "EndedDesc";
    private static String dStartKey = "DStart";
    private static String typeKey = "Type";
    private static String supUnitsKey = "SupUnits";
    private static String doseUnitsKey = "DoseUnits";
    private static String strengthKey = "Strength";
    private static String installQuanKey = "InstallQuan";
    /**
     * Static and shared by every Drug. It is assigned through setPermissionChecker, and
     * isValidValue calls it without a null check, so it must be set before any value is validated.
     */
    private static ItemFilter2 permissionChecker;
    /**
     * Keys drugs by drugId, the value read from the DrugTempId attribute. Drugs without a template
     * id all map to the empty string.
     */
    public static final KeyExtractor<String, Drug> uniqueIdFunction = new KeyExtractor<String, Drug>() {
        public String keyOf(Drug drug) {
            return drug.getDrugId();
        }
    };
    private String drugId;
    private String pxKey;
    private String dose;
    private String quantity;
    private String scriptNotes;
    private DateTime endDate;
    private DateTime scheduledEnd;
    private String endedDescription;
    private DateTime startDate;
    private long type;
    private String installQuantity;
    private String supUnits;
    private String doseUnits;
    private String strength;
    private SmartList<MedicationSchedule> repeats;
    private int repeat;

    /**
     * Strings start empty, dates start null, type starts at 0 and repeat at -1, so a drug built
     * here holds no id or dates until readFields or the setters fill them.
     */
    public Drug() {
      this.drugId = "";
      this.pxKey = "";
      this.dose = "";
      this.quantity = "";
      this.scriptNotes = "";
      this.endDate = null;
      this.scheduledEnd = null;
      this.endedDescription = "";
      this.startDate = null;
      this.type = 0L;
      this.installQuantity = "";
      this.supUnits = "";
      this.doseUnits = "";
      this.strength = "";
      this.repeats = new SmartList();
      this.repeat = -1;
   }

   /**
    * Appends details without the drug name. If nothing was written, it returns an empty list
    * instead of a bare "<HTML></HTML>" item. Otherwise it trims trailing characters, wraps the
    * text in HTML tags and returns it as the only string of a one-element nested list.
    */
   private SmartList<SmartList<String>> buildHtml(Patient patient) {
      StringBuilder builder = new StringBuilder();
      this.appendDetails(builder, false);
      if (builder.length() > 0) {
         StringUtils.trimTrailing(builder);
         builder.insert(0, "<HTML>");
         builder.append("</HTML>");
         return SmartList.singleton(SmartList.singleton(builder.toString()));
      } else {
         return new SmartList();
      }
   }

   /**
    * The label is dropped when AccessRules reports password protection, so addNotes then shows the
    * note text with no heading.
    */
   private String getAdminNotesPrefix() {
      return AccessRules.isPasswordProtected() ? "" : "Administrative Notes: ";
   }

   private boolean hasMultiLexDrug() {
      return MultiLexDrug.fromKey(this.getPackedString()) != null;
   }

   public static void setPermissionChecker(ItemFilter2 checker) {
      permissionChecker = checker;
   }

   /**
    * Only writes log messages, one for each unsupported case found: secondary care, any medication
    * queries, any historical medications.
    */
   private void checkSupported(StringBuilder builder) {
      if (this.isSecondaryCare()) {
         AppLogger.reportMessage("Secondary care meds not supported");
      }

      if (this.hasMedicationQueries()) {
         AppLogger.reportMessage("Cannot get medication queries");
      }

      if (!CollectionUtils.isNullOrEmpty(this.getHistoricalMedications())) {
         AppLogger.reportMessage("Unable to get historical medication queries");
      }
   }

   /**
    * Returns a shifted copy, so the caller's date is not changed. A null offset, the
    * Long.MAX_VALUE sentinel or a "never" input date all give DateTime.never(). The date is
    * dereferenced only when the offset is usable.
    */
   public static DateTime offsetDate(DateTime date, Long offset) {
      if (offset != null && offset != Long.MAX_VALUE && !date.isNever()) {
         DateTime result = DateTime.copyOf(date);
         result.addOffset(offset);
         return result;
      }
      return DateTime.never();
   }

   /**
    * Null when either date is missing, either is "never", or the two are equal, so equal dates
    * give null rather than 0. Otherwise it returns the difference counted in units of 86400000 ms,
    * which is one day.
    */
   public static Long daysBetween(DateTime from, DateTime to) {
      return from != null && to != null && !from.isNever() && !to.isNever() && !from.equals(to) ? Long.valueOf(DateTime.difference(from, to, 86400000L)) : null;
   }

   /**
    * Starts from all incomplete tasks of type 2 for the patient. It walks backwards so each
    * removal does not shift entries that are still to be visited. Tasks whose DrugId attribute is
    * empty or differs from this drug's unique id are dropped.
    */
   private SmartList<ClinicalTask> getStopRequests() {
      String uniqueId = getUniqueId();
      SmartList tasks = ClinicalTask.getIncompleteTasksOfType(this.getPatient(), 2L);

      for(int i = tasks.size() - 1; i >= 0; --i) {
         String taskDrugId = ((ClinicalTask)tasks.get(i)).getExtraDetails().getAttributeValue("DrugId");
         if (StringUtils.isNullOrEmpty(taskDrugId)) {
            tasks.remove(i);
         } else if (!taskDrugId.equals(uniqueId)) {
            tasks.remove(i);
         }
      }

      return tasks;
   }

   /**
    * Always returns three strings in the order start, end, duration. A missing part becomes an
    * empty string, so the position of each part stays fixed. For type 12 the end is labelled
    * "Ended" and no duration is shown.
    */
   private SmartList<String> buildDateSummary() {
      String startText = this.startDate != null && !this.startDate.isUnknown() && !this.startDate.isNullDate() ? "Start date: " + this.startDate : "";
      // scheduledEnd is dereferenced here without a null check.
      String endText = !this.scheduledEnd.isNullDate() ? (this.isTypeTwelve() ? "Ended: " : "Scheduled end: ") + this.scheduledEnd : "";
      String durationText = "";
      if (!this.isTypeTwelve()) {
         Long days = this.getDurationDays();
         if (days != null) {
            durationText = "Days duration: " + days;
         }
      }

      SmartList summary = new SmartList();
      summary.add(startText);
      summary.add(endText);
      summary.add(durationText);
      return summary;
   }

   /**
    * Linear scan that returns the first shortcut whose name matches exactly, or null if none does.
    */
   private static DoseShortcut findByName(String name) {
      ArrayList shortcuts = DoseShortcut.getAllShortcuts();

      for(int i = 0; i < shortcuts.size(); ++i) {
         DoseShortcut shortcut = (DoseShortcut)shortcuts.get(i);
         if (shortcut.getShortcut().equals(name)) {
            return shortcut;
         }
      }

      return null;
   }

   /**
    * Expects parseDose to split the dose into exactly two parts: a prefix and a shortcut name. For
    * example, parts ["2", "BD"] with a shortcut BD whose dose is "twice daily" give "2, twice
    * daily". A null parse, any other part count, or an unknown shortcut returns the dose
    * unchanged; only a wrong part count logs a warning.
    */
   public static String appendLookupDescription(String dose, String context) {
      ArrayList parts = MedicationUtil.parseDose(dose);
      if (parts == null) {
         return dose;
      } else if (parts.size() != 2) {
         Logger.logWarning("Unexpected parts [" + parts + "], expected 2 elements - " + context);
         return dose;
      } else {
         String prefix = (String)parts.get(0);
         String shortcutName = (String)parts.get(1);
         DoseShortcut shortcut = findByName(shortcutName);
         if (shortcut == null) {
            return dose;
         } else {
            return prefix + ", " + shortcut.getDose();
         }
      }
   }

   /**
    * Active drugs are indigo. Inactive drugs that are not locked are dim gray. Inactive locked
    * drugs stay black.
    */
   private String getTextStyle() {
      String style = colorBlack;
      if (this.isActive()) {
         style = colorIndigo;
      } else if (!this.isLocked()) {
         style = colorDimGray;
      }

      return style;
   }

   /**
    * Returns scheduledEnd, the DOEnd attribute. The DEnd value is exposed through getInterval
    * instead.
    */
   public DateTime getEndDate() {
      return this.scheduledEnd;
   }

   public String getDrugId() {
      return this.drugId;
   }

   public DateTime getStartDate() {
      return this.startDate;
   }

   public String getScheduleText() {
      return this.dose;
   }

   /**
    * A drug counts as ended only when its type code is 12.
    */
   public boolean isEnded() {
      return this.isTypeTwelve();
   }

   /**
    * Shortcut expansion happens only when AccessRules reports online, non-demo use. Otherwise the
    * stored dose text is returned as is.
    */
   public String getDosage() {
      if (AccessRules.isOnlineNotDemo()) {
         String currentDose = this.dose;
         String context = "Medication " + this.getUniqueId();
         return appendLookupDescription(currentDose, context);
      } else {
         return this.dose;
      }
   }

   public SmartList<Object> getHistoricalMedications() {
      if (this.isSecondaryCare()) {
         AppLogger.reportMessage("Unable to get historical medication queries");
      }

      return new SmartList();
   }

   /**
    * drugId and installQuantity use getAttributeOrEmpty, while the other strings use
    * getAttributeValue. scheduledEnd is read with getDateTimeOrNow, and buildDateSummary and
    * getDurationDays call methods on it unchecked. Units are canonicalized straight after reading.
    * super.readFields runs last, after this class's own fields.
    */
   public void readFields(XmlTag tag) {
      this.drugId = tag.getAttributeOrEmpty(drugTempIdKey);
      this.pxKey = tag.getAttributeValue(drDescIdKey);
      this.dose = tag.getAttributeValue(doseKey);
      this.quantity = tag.getAttributeValue(quanKey);
      this.endDate = tag.getDateTimeLegacy(dEndKey);
      this.scheduledEnd = tag.getDateTimeOrNow(doEndKey);
      this.scriptNotes = tag.getAttributeValue(scrNotesKey);
      this.endedDescription = tag.getAttributeValue(endedDescKey);
      this.startDate = tag.getDateTimeLegacy(dStartKey);
      this.type = tag.getLong(typeKey);
      this.supUnits = tag.getAttributeValue(supUnitsKey);
      this.doseUnits = tag.getAttributeValue(doseUnitsKey);
      this.supUnits = StringHelper.canonicalize(this.supUnits);
      this.doseUnits = StringHelper.canonicalize(this.doseUnits);
      this.strength = tag.getAttributeValue(strengthKey);
      this.installQuantity = tag.getAttributeOrEmpty(installQuanKey);
      this.repeats = MedicationSchedule.fromXmlList(tag, null);
      this.repeat = tag.getInt("Repeat");
      super.readFields(tag);
   }

   public String getPackedString() {
      return this.pxKey;
   }

   /**
    * Resolution order: the patient's note summary for the key, then keys with the "-1;-1;-1;"
    * prefix, then SNOMED ids, then a cached MultiLexDrug. For a prefixed key, substring(9) removes
    * the nine-character prefix, so "-1;-1;-1;Eye drops" gives "Eye drops". A MultiLexDrug match
    * returns its full name at once. Anything still unresolved is logged and replaced by the
    * missing-details text.
    */
   public String getName() {
      Object name = this.getPatient().getNoteSummary(this.pxKey);
      if (name == null) {
         if (this.pxKey.startsWith("-1;-1;-1;")) {
            name = this.pxKey.substring(9);
         } else if (SnomedCodes.isSnomedId(this.pxKey)) {
            name = SnomedCodes.parseDrugDescriptionId(this.pxKey).getSecond();
         } else {
            MultiLexDrug drug = MultiLexDrug.findCached(this.getCode(), this.getStrength(), this.getUnit());
            if (drug != null) {
               return drug.getFullName();
            }
         }
      }

      if (name == null) {
         AppLogger.logInfo("Null PxMedication for drug: '" + this.getCode() + ";" + this.getStrength() + ";" + this.getUnit() + "'");
         AppLogger.logInfo("The drug database is probably out of date on this mobile working device. Has Multilex been upgraded recently?");
         name = MedicationBase.getMissingDetailsText();
      }

      return (String)name;
   }

   /**
    * Joins code, strength and unit with semicolons, the same three-part layout that getName logs
    * when no name is found.
    */
   public String buildPxKey() {
      return this.getCode() + ";" + this.getStrength() + ";" + this.getUnit();
   }

   public SmartList<String> getMedicationQueries() {
      if (this.isSecondaryCare()) {
         AppLogger.reportMessage("Cannot get medication queries");
      }

      return new SmartList();
   }

   public String getEndedDescription() {
      return this.endedDescription;
   }

   public boolean hasNoDrugId() {
      return !this.hasDrugId();
   }

   /**
    * Types 17 and 27 make addScriptNotes use the "When to Give" label.
    */
   public boolean isTypeSeventeen() {
      return this.type == 17L;
   }

   public boolean isTypeTwentySeven() {
      return this.type == 27L;
   }

   /**
    * Without a drugId, no template matches. Otherwise the drug links to a template when the
    * template's unique id equals drugId.
    */
   public boolean isLinkedTo(DrugTemplate template) {
      if (!this.hasDrugId()) {
         return false;
      } else {
         String templateId = template.getUniqueId();
         return templateId.equals(this.drugId);
      }
   }

   /**
    * Unlike buildHtml, this includes the drug name and always returns one HTML item, even when no
    * details were appended.
    */
   public SmartList<String> getItems(Patient patient) {
      SmartList items = new SmartList();
      StringBuilder builder = new StringBuilder();
      builder.append("<HTML>");
      this.appendDetails(builder, true);
      builder.append("</HTML>");
      items.add(builder.toString());
      return items;
   }

   /**
    * Types 4, 10 and 11 form this group. getIcon uses it to choose icon 21 when AccessRules
    * reports no password protection.
    */
   public boolean isTypeGroupB() {
      return this.type == 4L || this.type == 10L || this.type == 11L;
   }

   /**
    * Writes the same attributes readFields reads, with the schedule list and Repeat, then defers
    * to super.writeFields. The full flag is passed on to the schedule list and the superclass.
    */
   public void writeFields(XmlTag tag, boolean full) {
      tag.setAttribute(drugTempIdKey, this.drugId);
      tag.setAttribute(drDescIdKey, this.pxKey);
      tag.setAttribute(doseKey, this.dose);
      tag.setAttribute(quanKey, this.quantity);
      tag.setDateTimeAttr(dEndKey, this.endDate);
      tag.setDateTimeAttr(doEndKey, this.scheduledEnd);
      tag.setAttribute(scrNotesKey, this.scriptNotes);
      tag.setAttribute(endedDescKey, this.endedDescription);
      tag.setDateTimeAttr(dStartKey, this.startDate);
      tag.setLong(typeKey, this.type);
      tag.setAttribute(supUnitsKey, this.supUnits);
      tag.setAttribute(doseUnitsKey, this.doseUnits);
      tag.setAttribute(strengthKey, this.strength);
      tag.setAttribute(installQuanKey, this.installQuantity);
      MedicationSchedule.writeList(this.repeats, tag, full);
      tag.setInt("Repeat", this.repeat);
      super.writeFields(tag, full);
   }

   public boolean hasMedicationQueries() {
      return !CollectionUtils.isNullOrEmpty(this.getMedicationQueries());
   }

   /**
    * Whether the medication can still be stopped: it has no end date (the minimum date the form
    * saves, or the maximum date the record gives for no end) or one still to come.
    */
   public boolean canBeStopped() {
      return this.getInterval().isUnset() || this.getInterval().isAfter(DateTime.today());
   }

   public boolean hasDrugId() {
      return !StringUtils.isNullOrEmpty(this.drugId);
   }

   public void setScheduledEnd(DateTime date) {
      this.scheduledEnd = date;
   }

   /**
    * Posts the actions offered for this drug. All except "No longer on this medication" are
    * offered only in the patient app. The favourites label follows the drug's flag.
    */
   public void acceptVisitor(PropertyNotifier notifier) {
      if (!this.hasEnded() && this.canBeStopped()) {
         notifier.post("No longer on this medication");
      }

      if (AppState.isPatientApp() && !this.isUnknown() && this.hasMultiLexDrug()) {
         notifier.post("Add again");
      }

      if (AppState.isPatientApp() && !this.isUnknown()) {
         notifier.post("Reminders");
      }

      if (AppState.isPatientApp() && OnlinePatientAccess.orgHasService(this.getOwningOrganisation(), 4L)) {
         notifier.post("Request Again");
      }

      if (AppState.isPatientApp()) {
         MultiLexDrug drug = this.getDrug();
         if (drug != null) {
            if (drug.isFlagged()) {
               notifier.post("Remove from my favourites");
            } else {
               notifier.post("Add to my favourites");
            }
         }
      }

   }

   /**
    * Siblings are the patient's full drug list.
    */
   protected SmartList<? extends AbstractEventLink> getSiblingItems() {
      return this.getPatient().getDrugsList();
   }

   public void setEndDate(DateTime date) {
      this.endDate = date;
   }

   public void setStartDate(DateTime date) {
      this.startDate = date;
   }

   public void setDose(String dose) {
      this.dose = dose;
   }

   /**
    * The start date is returned as the source node.
    */
   public TreeNode getSource() {
      return this.getStartDate();
   }

   public String getQuantity() {
      return this.quantity;
   }

   public void setPxKey(String pxKey) {
      this.pxKey = pxKey;
   }

   /**
    * In HTML mode the result may be an empty list. In other modes it is always one nested list
    * holding the three date-summary strings.
    */
   public SmartList<SmartList<String>> getNestedItems(Patient patient) {
      if (AppState.getDeviceSettings().isHtmlMode()) {
         return this.buildHtml(patient);
      } else {
         SmartList summary = this.buildDateSummary();
         SmartList items = new SmartList();
         items.add(summary);
         return items;
      }
   }

   public void setType(long type) {
      this.type = type;
   }

   public long getTimestamp() {
      return this.getType();
   }

   public boolean isActionable() {
      return this.hasDrugId();
   }

   /**
    * Only type 5 depends on a schedule. Every other type returns false, after logging when the
    * drug is secondary care.
    */
   public boolean isDependentOnSchedule() {
      if (this.type == 5L) {
         return true;
      } else {
         if (this.isSecondaryCare()) {
            AppLogger.reportMessage("Secondary care meds not supported!");
         }

         return false;
      }
   }

   public RootNodeSource getDetails() {
      return this.getDrug();
   }

   /**
    * An accepting permissionChecker short-circuits to true. A rejection does not fail the value;
    * it falls through to the superclass check.
    */
   public boolean isValidValue(String key, Object value) {
      return permissionChecker.accept(key, this, value) ? true : super.isValidValue(key, value);
   }

   /**
    * Type 12 gets icon 8. Group B gets 21 unless AccessRules reports password protection.
    * Everything else gets 4.
    */
   public short getIcon() {
      if (this.isTypeTwelve()) {
         return 8;
      } else {
         return (short) (this.isTypeGroupB() && !AccessRules.isPasswordProtected() ? 21 : 4);
      }
   }

   public long getType() {
      return this.type;
   }

   public void addSecondaryNotes(StringBuilder builder) {
      if (this.isSecondaryCare()) {
         AppLogger.reportMessage("Secondary care meds not supported!");
      }

   }

   /**
    * The name and the optional suffix both follow the ended flag and the activity colour from
    * getTextStyle. The suffix is added only for unknown items while isNotDemoMode is false.
    */
   public void addDrugName(StringBuilder builder) {
      boolean ended = this.isEnded();
      StringUtils.appendStyled(builder, this.getDisplayName(), ended, this.getTextStyle());
      if (this.isUnknown() && !AccessRules.isNotDemoMode()) {
         StringUtils.appendStyled(builder, " (Non-Multilex Item)", ended, this.getTextStyle());
      }

   }

   /**
    * Only flagged drugs get stopped text. HTML mode appends the end details; other modes append a
    * translated "Stopped" summary.
    */
   public void addStoppedText(StringBuilder builder) {
      if (this.isFlagged()) {
         if (AppState.getDeviceSettings().isHtmlMode()) {
            this.appendEndDetails(builder);
         } else {
            this.appendSummary(builder, Localizer.translateSimple("Stopped"));
         }
      }

   }

   public ClinicalEntity newEmptyInstance() {
      return new Drug();
   }

   /**
    * Sections are written in a fixed order, so reordering these calls reorders the displayed text.
    * The description is added only outside HTML mode. checkSupported runs last and writes nothing
    * to the builder.
    */
   public void appendDetails(StringBuilder builder, boolean includeName) {
      if (includeName) {
         this.addDrugName(builder);
      }

      this.addSecondaryCare(builder);
      this.addStoppedText(builder);
      if (!AppState.getDeviceSettings().isHtmlMode()) {
         this.appendDescription(builder);
      }

      this.addScriptNotes(builder);
      this.addSecondaryNotes(builder);
      this.addNotes(builder);
      this.appendNote(builder);
      this.addDocumentLinks(builder);
      this.addStopRequestNotes(builder);
      this.checkSupported(builder);
   }

   public void addSecondaryCare(StringBuilder builder) {
      if (this.isSecondaryCare()) {
         AppLogger.reportMessage("Secondary care meds not supported!");
      }

   }

   /**
    * Gathers this drug's own linked items plus those of its template when drugId resolves to one.
    * Every link is cast to Diagnosis, so a linked item of any other class throws
    * ClassCastException. Each link goes on its own line as encoded brown text.
    */
   public void addDocumentLinks(StringBuilder builder) {
      SmartList links = new SmartList();
      links.addAll(this.getLinkedItems());
      if (this.hasDrugId()) {
         Patient patient = this.getPatient();
         MedicationBase template = patient.findDrugTemplate(this.drugId);
         if (template != null) {
            links.addAll(template.getLinkedItems());
         }
      }

      if (!CollectionUtils.isNullOrEmpty(links)) {
         int size = links.size();

         for(int i = 0; i < size; ++i) {
            Diagnosis link = (Diagnosis)links.get(i);
            String text = link.getDisplayName();
            StringUtils.appendLineBreak(builder);
            StringUtils.appendFormatted(builder, HtmlEntities.encodeHtml(text), false, true, colorBrown);
         }

      }
   }

   /**
    * Only locked drugs show stop requests. A task with an unsent update reads "from" its recipient
    * description; otherwise it reads "sent to" its recipient name. A null person becomes a
    * translated "Unknown". The whole sentence is HTML-encoded after formatting.
    */
   public void addStopRequestNotes(StringBuilder builder) {
      if (this.isLocked()) {
         SmartList requests = this.getStopRequests();
         int size = requests.size();

         for(int i = 0; i < size; ++i) {
            ClinicalTask task = (ClinicalTask)requests.get(i);
            XmlTag details = task.getExtraDetails();
            String notes = details.getAttributeValue("Notes");
            StringUtils.appendLineBreak(builder);
            String person;
            String text;
            if (task.hasUnsentUpdate()) {
               person = task.getRecipientDescription();
               if (person == null) {
                  person = Localizer.translateInContext("Unknown", "Unknown persons name");
               }

               text = HtmlEntities.encodeHtml(Localizer.formatTwoObjects("Unactioned stop request from {0}: {1}", person, notes));
               StringUtils.appendText(builder, text, true);
            } else {
               person = task.getRecipientName();
               if (person == null) {
                  person = Localizer.translateInContext("Unknown", "Unknown persons name");
               }

               text = HtmlEntities.encodeHtml(Localizer.formatTwoObjects("Unactioned stop request sent to {0}: {1}", person, notes));
               StringUtils.appendText(builder, text, true);
            }
         }

      }
   }

   /**
    * The label is chosen by type: types 17 and 27 use "When to Give", all others use "Script
    * Notes". Only the notes are HTML-encoded; the translated label is prepended unencoded.
    */
   public void addScriptNotes(StringBuilder builder) {
      if (!StringUtils.isNullOrEmpty(this.scriptNotes)) {
         StringUtils.appendLineBreak(builder);
         String label = "Script Notes: ";
         label = Localizer.translateSimple(label);
         if (this.isTypeSeventeen() || this.isTypeTwentySeven()) {
            label = "When to Give: ";
            label = Localizer.translateSimple(label);
         }

         label = label + HtmlEntities.encodeHtml(this.scriptNotes);
         StringUtils.appendFormatted(builder, label, false, true, colorLightGray);
      }
   }

   /**
    * The admin prefix is joined before encoding, so the label and the note are encoded together as
    * one string.
    */
   public void addNotes(StringBuilder builder) {
      if (this.isSecondaryCare()) {
         AppLogger.reportMessage("Secondary care meds not supported!");
      }

      String noteText = this.getNoteText();
      if (!StringUtils.isNullOrEmpty(noteText)) {
         String prefix = this.getAdminNotesPrefix();
         noteText = prefix + noteText;
         StringUtils.appendLineBreak(builder);
         StringUtils.appendFormatted(builder, HtmlEntities.encodeHtml(noteText), false, true, colorLightGray);
      }
   }

   /**
    * Returns a copy one day before endDate; the stored endDate is not changed.
    */
   public DateTime getPreviousEndDate() {
      DateTime date = DateTime.copyOf(this.endDate);
      date.addDays(-1);
      return date;
   }

   /**
    * Checks run in this order: secondary care, missing endDate, unusable start date, both end
    * dates null-dated. Each of these gives null. Otherwise the days run from the start to
    * scheduledEnd when scheduledEnd is usable, and to endDate when it is not.
    */
   public Long getDurationDays() {
      if (this.isSecondaryCare()) {
         AppLogger.reportMessage("Secondary care meds not supported!");
         return null;
      } else if (this.endDate == null) {
         return null;
      } else if (!this.startDate.isUnknown() && !this.startDate.isNullDate()) {
         if (this.scheduledEnd.isNullDate() && this.endDate.isNullDate()) {
            return null;
         } else if (!this.scheduledEnd.isNullDate() && !this.scheduledEnd.isUnknown()) {
            Long days = DateTime.difference(this.startDate, this.scheduledEnd, 86400000L);
            return days;
         } else {
            Long days = DateTime.difference(this.startDate, this.endDate, 86400000L);
            return days;
         }
      } else {
         return null;
      }
   }

   /**
    * Returns endDate. canBeStopped tests this value, not scheduledEnd.
    */
   public DateTime getInterval() {
      return this.endDate;
   }

   public DateTime getLastIssued() {
      return this.getStartDate();
   }

   public boolean isNoteOnly() {
      return true;
   }

   public boolean isTemporary() {
      return false;
   }

   public boolean getShouldBeDisplayed() {
      return true;
   }

   public String getTagName() {
      return "Drug";
   }

   public String getTypeDescription() {
      return "Medication";
   }

   public Drug(MultiLexDrug drug) {
      this();
   }
}
