/*
 * Base class for medication entries that belong to a patient. Subclasses supply dates, name,
 * dosage, schedule and a packed string whose first three ';'-separated fields are code, strength
 * and unit. The base parses that string lazily into cached fields, builds HTML display text, and
 * derives ended, flagged and locked states from the start date, end date and interval date. It
 * also finds the patient's diagnoses that refer to this entry, and stores only the
 * ReasonCannotRequest attribute in XML.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Set;

public abstract class MedicationBase extends AbstractEventLink {
   /**
    * The three shared helpers key or sort entries by ended state, by looked-up drug and by name.
    */
   public static final KeyExtractor<Boolean, MedicationBase> endedFilter = new KeyExtractor<Boolean, MedicationBase>() {
      @Override
      public Boolean keyOf(MedicationBase item) {
         return item.hasEnded();
      }
   };
   public static final KeyExtractor<MultiLexDrug, MedicationBase> drugFilter = new KeyExtractor<MultiLexDrug, MedicationBase>() {
      @Override
      public MultiLexDrug keyOf(MedicationBase item) {
         return item.getDrug();
      }
   };
   public static final SortKeyComparator<MedicationBase> nameComparator = new SortKeyComparator<MedicationBase>() {
      @Override
      public Comparable primaryKey(MedicationBase t) {
         return t.getName();
      }
   };
   public static final String colorGreen = StringUtils.rgbColor(0, 128, 0);
   public static final String colorIndigo = StringUtils.rgbColor(97, 99, 183);
   public static final String colorBrown = StringUtils.rgbColor(166, 85, 6);
   public static final String colorLightGray = StringUtils.rgbColor(150, 150, 150);
   public static final String colorDimGray = StringUtils.rgbColor(120, 120, 120);
   public static final String colorBlack = StringUtils.rgbColor(0, 0, 0);
   private String reason = "";
   private SmartList<Diagnosis> linkedItems = null;
   /**
    * packedCode holds Long.MAX_VALUE until the packed string has been parsed; loadPackedFields
    * uses this value as its not-yet-parsed marker.
    */
   private long packedCode;
   private int packedStrength;
   private int packedUnit;

   public MedicationBase() {
      this.packedCode = Long.MAX_VALUE;
      this.packedStrength = -1;
      this.packedUnit = -1;
   }

   /**
    * A string starting with "-1;-1;-1;" gives -1. Otherwise a field is parsed directly, so
    * "1234;500;3;x" gives code 1234, strength 500 and unit 3. A field that is not a number throws
    * NumberFormatException.
    */
   public static int parseStrength(String packedString) {
      return packedString.startsWith("-1;-1;-1;") ? -1 : Integer.parseInt(StringUtils.split(packedString, ";").get(1));
   }

   public static int parseUnit(String packedString) {
      return packedString.startsWith("-1;-1;-1;") ? -1 : Integer.parseInt(StringUtils.split(packedString, ";").get(2));
   }

   public static long parseCode(String packedString) {
      return packedString.startsWith("-1;-1;-1;") ? -1L : Long.parseLong(StringUtils.split(packedString, ";").get(0));
   }

   /**
    * Writes a separator, then "From <start>" or "From <start> to <end>". An unset interval falls
    * back to the end date, or to DateTime.unknownDate() (no value) when that is unset too; an
    * interval still unset after this drops the "to" part.
    */
   private void appendDateRange(StringBuilder details) {
      StringUtils.appendSeparator(details);
      DateTime startDate = this.getStartDate();
      DateTime interval = this.getInterval();
      DateTime endDate = this.getEndDate();
      DateTime noDate = DateTime.noDate();
      if (startDate.isUnset()) {
         startDate = noDate;
      }

      DateTime unknownDate = DateTime.unknownDate();
      if (interval.isUnset()) {
         if (!endDate.isUnset()) {
            interval = endDate;
         } else {
            interval = unknownDate;
         }
      }

      // The localized "unknown date" text is shown only when the start date is still unset after
      // the substitution above.
      String startDateText = Localizer.translateInContext("unknown date", "medication start date (rendered as From unknown date)");
      if (!startDate.isUnset()) {
         startDateText = startDate.toString();
      }

      if (interval.isUnset()) {
         details.append(Localizer.formatObjectInContext("From {0}", "medication starts from", startDateText));
      } else {
         details.append(Localizer.formatTwoObjectsInContext("From {0} to {1}", "medication starts from and ends at", startDateText, interval.toString()));
      }

   }

   /**
    * The string is parsed only while packedCode still holds the marker, so getCode, getStrength
    * and getUnit share one parse. The "-1;-1;-1;" prefix sets all three fields to -1.
    */
   private void loadPackedFields() {
      if (this.packedCode == Long.MAX_VALUE) {
         String s = this.getPackedString();
         if (s.startsWith("-1;-1;-1;")) {
            this.packedCode = -1L;
            this.packedStrength = -1;
            this.packedUnit = -1;
         } else {
            // At least three fields are needed; a shorter string throws when parts 1 or 2 are
            // read.
            ArrayList parts = StringUtils.split(s, ";");
            this.packedCode = Long.parseLong((String)parts.get(0));
            this.packedStrength = Integer.parseInt((String)parts.get(1));
            this.packedUnit = Integer.parseInt((String)parts.get(2));
         }

      }
   }

   public static long combineKeys(long code, long strength) {
      // The key is built by SnomedCodes.toSortKey; getCombinedKey feeds it the parsed code and
      // strength.
      return SnomedCodes.toSortKey(code, strength);
   }

   public abstract DateTime getEndDate();

   public abstract DateTime getStartDate();

   public abstract String getScheduleText();

   public abstract String getDosage();

   public abstract String getPackedString();

   public abstract String getName();

   public abstract String getEndedDescription();

   public abstract String getQuantity();

   public abstract boolean isDependentOnSchedule();

   public abstract boolean isTemporary();

   public abstract long getType();

   public abstract DateTime getInterval();

   public abstract DateTime getLastIssued();

   @Override
   public void readFields(XmlTag tag) {
      // A missing attribute gives "", which makes canBeRequested true.
      this.reason = tag.getAttribute("ReasonCannotRequest", "");
   }

   public String getDisplayName() {
      String name = this.getName();
      // The name is HTML-encoded because it is placed inside HTML display text.
      String encodedName = HtmlEntities.encodeHtml(name);
      return encodedName;
   }

   @Override
   public String getDisplayText(Patient patient) {
      StringBuilder result = StringBuilders.newBuilder();
      // The date range is written first, then the description; each part begins with a separator.
      this.appendDateRange(result);
      this.appendDescription(result);
      return StringBuilders.toStringAndWipe(result);
   }

   public String getStopReason() {
      DrugEndReason endReason = DrugEndReason.findMatching(this.getPatient(), this);
      // Gives null when no DrugEndReason matches this entry for its patient.
      return endReason != null ? endReason.getEndReasonText() : null;
   }

   public int getStrength() {
      this.loadPackedFields();
      return this.packedStrength;
   }

   public String getLastIssuedText() {
      DateTime lastIssued = this.getLastIssued();
      // An unset date shows "Last Issued: Never"; any other date is shown in short form.
      return lastIssued.isUnset() ? Localizer.translateSimple("Last Issued: Never") : Localizer.formatObject("Last Issued: {0}", lastIssued.toShortString());
   }

   @Override
   public void writeFields(XmlTag tag, boolean forBackup) {
      tag.setAttribute("ReasonCannotRequest", this.reason);
   }

   public String getTypedUniqueId() {
      // Adds a type suffix to the id, so "abc" becomes "abcT" for a temporary entry and "abcM"
      // otherwise.
      String uid = this.getUniqueId();
      if (this.isTemporary()) {
         uid = uid + "T";
      } else {
         uid = uid + "M";
      }

      return uid;
   }

   public MultiLexDrug getDrug() {
      // Code, strength and unit together look up the cached drug, and the first of these calls
      // triggers the parse.
      return MultiLexDrug.findCached(this.getCode(), this.getStrength(), this.getUnit());
   }

   public int getUnit() {
      this.loadPackedFields();
      return this.packedUnit;
   }

   public long getCode() {
      this.loadPackedFields();
      return this.packedCode;
   }

   public String getDrugDescription() {
      return Localizer.formatTwoObjectsInContext("{0} - {1}", "A drug quantity followed by a drug dosage", this.getQuantity(), this.getDosage());
   }

   public String getReason() {
      return this.reason;
   }

   /**
    * True when the entry has ended: its interval date is set (not the empty date of an entry
    * added with no end) and is today or earlier.
    */
   public boolean hasEnded() {
      DateTime today = DateTime.today();
      return !this.getInterval().isUnset() && this.getInterval().isOnOrBefore(today);
   }

   public boolean isActiveOn(DateTime date) {
      // True when the interval date is on or after the given date; an unset interval is not tested
      // here.
      DateTime interval = this.getInterval();
      return interval.isOnOrAfter(date);
   }

   /**
    * True only for an ended entry whose interval differs from its end date.
    */
   public boolean hasModifiedEnd() {
      DateTime endDate = this.getEndDate();
      DateTime interval = this.getInterval();
      boolean noEndDate = interval.equals(endDate);
      return this.hasEnded() && !noEndDate;
   }

   @Override
   public String getNameFor(Patient p) {
      return this.getDisplayName();
   }

   /**
    * True only when the start date lies after the current moment.
    */
   public boolean isActive() {
      DateTime now = DateTime.now();
      return this.getStartDate().isAfter(now);
   }

   public boolean canBeRequested() {
      // Any non-blank reason blocks a request.
      return StringUtils.isBlank(this.getReason());
   }

   public boolean isTypeTwelve() {
      return this.getType() == 12L;
   }

   public boolean isTypeTwentyEight() {
      return this.getType() == 28L;
   }

   public boolean isSecondaryCare() {
      // The type counts as secondary care when SnomedCodes.isKnownTypeCode accepts it.
      return SnomedCodes.isKnownTypeCode(this.getType());
   }

   public boolean isUnknown() {
      // Uses the same prefix test as the parse methods to mark an entry whose drug fields are all
      // -1.
      return this.getPackedString().startsWith("-1;-1;-1;");
   }

   public boolean isFlagged() {
      // Flagged when the end was modified or an ended description is present.
      return this.hasModifiedEnd() || !StringUtils.isNullOrEmpty(this.getEndedDescription());
   }

   /**
    * Locked means neither ended nor starting in the future.
    */
   public boolean isLocked() {
      return !this.hasEnded() && !this.isActive();
   }

   public void appendDescription(StringBuilder details) {
      // The branch order decides the text. Schedule-dependent entries come first, then type 28.
      // Secondary care only reports an error and appends nothing. Otherwise quantity and dosage
      // are written when either the quantity or the schedule text is non-empty.
      String color = colorGreen;
      if (this.isDependentOnSchedule()) {
         StringUtils.appendSeparator(details);
         StringUtils.appendColored(details, HtmlEntities.encodeHtml(Localizer.formatObject("{0} dependent on schedule", this.getScheduleText())), false, color);
      } else if (this.isTypeTwentyEight()) {
         StringUtils.appendSeparator(details);
         StringUtils.appendColored(details, HtmlEntities.encodeHtml(this.getScheduleText()), false, color);
      } else if (this.isSecondaryCare()) {
         ErrorReporter.reportError("Secondary care meds not supported!");
      } else if (!StringUtils.isNullOrEmpty(this.getQuantity()) || !StringUtils.isNullOrEmpty(this.getScheduleText())) {
         StringUtils.appendSeparator(details);
         String quantity = this.getQuantity();
         StringUtils.appendColored(details, HtmlEntities.encodeHtml(quantity), false, color);
         String dosage = this.getDosage();
         if (!StringUtils.isNullOrEmpty(dosage)) {
            String encodedDosage = HtmlEntities.encodeHtml(dosage);
            String dose;
            // A dash is placed between quantity and dosage only when there is a quantity. "28
            // tablets" and "one daily" give "28 tablets - one daily"; a blank quantity gives "one
            // daily" alone.
            if (!StringUtils.isBlank(quantity)) {
               dose = " - " + encodedDosage;
            } else {
               dose = encodedDosage;
            }

            StringUtils.appendColored(details, dose, false, color);
         }
      }

      if (this.isSecondaryCare()) {
         ErrorReporter.reportError("Secondary care meds not supported!");
      }
   }

   protected void appendEndDetails(StringBuilder details) {
      DateTime endDate = this.getEndDate();
      // The scheduled end line appears only when the end date is non-null and set.
      if (!DateTime.isNullOrUnset(endDate)) {
         StringUtils.appendSeparator(details);
         StringUtils.appendText(details, Localizer.formatObject("Scheduled end date: {0}", endDate), false);
      }

      String reason = this.getStopReason();
      // The reason is HTML-encoded before insertion, and the line is left out when no end reason
      // matches.
      if (reason != null) {
         String encodedReason = HtmlEntities.encodeHtml(reason);
         StringUtils.appendSeparator(details);
         StringUtils.appendText(details, Localizer.formatObject("End reason: {0}", encodedReason), false);
      }

   }

   public void appendNote(StringBuilder result) {
      boolean sc = this.isSecondaryCare();
      if (sc) {
         ErrorReporter.reportError("Secondary care meds not supported!");
      }

   }

   public void appendSummary(StringBuilder details, String icon) {
      String tn = HtmlEntities.encodeHtml(icon);
      String notes = HtmlEntities.encodeHtml(this.getEndedDescription());
      String summaryText = tn + ": " + this.getInterval() + " " + notes;
      // When the device hides notes, the ended description is dropped, leaving "icon: interval".
      if (AppState.getDeviceSettings().isNotesHidden()) {
         summaryText = tn + ": " + this.getInterval();
      }

      StringUtils.appendSeparator(details);
      StringUtils.appendText(details, summaryText, true);
   }

   public SmartList<Diagnosis> getLinkedItems() {
      // The linked diagnoses are gathered once and cached, so later changes to the patient's
      // problems are not seen. Temporary entries are matched against each diagnosis's drug
      // template ids; other entries are matched against its drug ids.
      if (this.linkedItems == null) {
         String eventId = this.getUniqueId();
         ArrayList<Diagnosis> problems = this.getPatient().getProblems();
         this.linkedItems = new SmartList();
         int i = 0;

         for(int numProblems = problems.size(); i < numProblems; ++i) {
            Diagnosis diagnosis = problems.get(i);
            Set<String> linkedIds;
            if (this.isTemporary()) {
               linkedIds = diagnosis.getDrugTemplateIds();
            } else {
               linkedIds = diagnosis.getDrugIds();
            }

            if (linkedIds.contains(eventId)) {
               this.linkedItems.add(diagnosis);
            }
         }
      }

      return this.linkedItems;
   }

   public static String getMissingDetailsText() {
      return "<< Missing drug details >>";
   }

   public long getCombinedKey() {
      return combineKeys(this.getCode(), (long)this.getStrength());
   }
}
