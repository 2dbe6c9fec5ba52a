/*
 * Holds one blood pressure reading: systolic and diastolic values where -1 means unset, a type
 * that picks the code-mapping keys, optional coded qualifiers and notes. Both save methods go
 * through saveEntryRecords, which writes the systolic diagnosis first and then hangs the
 * diastolic, cuff size and Korotkoff entries off its unique id. The static list builders supply
 * the choices for each qualifier, each with a blank entry first. The Long accessors map -1 to
 * Long.MAX_VALUE and back.
 */
package app.clinical;

public class BloodPressure2 implements Marker {

   /**
    * -1 marks no value: isEmpty tests for it, and the Long getters turn it into Long.MAX_VALUE.
    */
   private int systolic = -1;
   private int diastolic = -1;
   /**
    * The type supplies the CodeMapping keys that give the systolic and diastolic codes in
    * saveEntryRecords.
    */
   private BloodPressureType type = BloodPressureType.UNSPECIFIED;
   private ReadCode korotkoffSound = null;
   private ReadCode cuffSize = null;
   private ReadCode laterality = null;
   private ReadCode bodyRegion = null;
   // Notes saved with the systolic reading
   private String notes = "";
   private String bpStrEditing = "";

   /**
    * Units and decimal places both come from the NumberValidator for the same code, so the stored
    * value matches that code's numeric rules; the comparator is always set to 4.
    */
   private Diagnosis createEntry(Patient node, Event eventModel, String code, String notes, int value) {
      Diagnosis entry = Diagnosis.createAndLink(code, notes, node, eventModel);
      NumberValidator nv = NumberValidator.forCode(code);
      String units = nv.getUnits();
      short decimalPlaces = nv.getDecimalPlaces();
      entry.setValueWithUnits(value, units, Long.valueOf(decimalPlaces));
      entry.setComparator(4L);
      return entry;
   }

   /**
    * When bpEntry is non-null, entries are created through it at takenOnDate and eventModel is
    * unused; otherwise they are linked straight to eventModel. Systolic must be saved first
    * because its unique id becomes the parent of every later entry.
    */
   private void saveEntryRecords(Patient node, Event eventModel, BloodPressure bpEntry, DateTime takenOnDate) {
      // A null qualifier becomes an empty string, so the isNullOrEmpty checks below skip it.
      String lateralityReadCode = laterality != null ? laterality.getCode() : "";
      String bodyRegionReadCode = bodyRegion != null ? bodyRegion.getCode() : "";
      String lateralityUNVId = CodeMapping.getUniqueCode("LATERALITY_SIDE");
      String bodyRegionSectionUNVId = CodeMapping.findUniqueCode("BP_BODY_REGION_SECTION_CODE", false);

      String systolicReadCode = CodeMapping.getUniqueCode(type.getSystolicKey());
      Diagnosis systolicDiagnosis;
      if (bpEntry != null) {
         systolicDiagnosis = bpEntry.createObservation(notes, node, takenOnDate, systolicReadCode, systolic);
      }
      else {
         systolicDiagnosis = createEntry(node, eventModel, systolicReadCode, notes, systolic);
      }
      // Laterality and body region qualify only the systolic diagnosis, never the diastolic one.
      if (!StringUtils.isNullOrEmpty(lateralityReadCode)) {
         QualifiedDiagnosis.create(node, systolicDiagnosis, lateralityReadCode, lateralityUNVId);
      }
      String systUniqueId = systolicDiagnosis.getUniqueId();
      // The body region qualifier is added only when the section mapping gives a non-blank code
      // and a body region was chosen.
      if (!StringUtils.isBlank(bodyRegionSectionUNVId)) {
         if (!StringUtils.isNullOrEmpty(bodyRegionReadCode)) {
            QualifiedDiagnosis.create(node, systolicDiagnosis, bodyRegionReadCode, bodyRegionSectionUNVId);
         }
      }
      String uniqueCode = CodeMapping.getUniqueCode(type.getDiastolicKey());
      Diagnosis diastolicDiagnosis;
      if (bpEntry != null) {
         // The diastolic entry gets empty notes, so the notes are stored only once, on the
         // systolic reading.
         diastolicDiagnosis = bpEntry.createObservation("", node, takenOnDate, uniqueCode, diastolic);
      }
      else {
         diastolicDiagnosis = createEntry(node, eventModel, uniqueCode, "", diastolic);
      }
      diastolicDiagnosis.setParentDiagnosisUid(systUniqueId);
      // Cuff size and Korotkoff sound are optional; each is saved as a child of the systolic entry
      // only when set.
      if (cuffSize != null) {
         String code = cuffSize.getCode();
         Diagnosis d = bpEntry != null ? bpEntry.createPromiseByDate(takenOnDate, node, code, "")
               : Diagnosis.createAndLink(code, "", node, eventModel);
         d.setParentDiagnosisUid(systUniqueId);
      }
      if (korotkoffSound != null) {
         String code = korotkoffSound.getCode();
         Diagnosis d = bpEntry != null ? bpEntry.createPromiseByDate(takenOnDate, node, code, "")
               : Diagnosis.createAndLink(code, "", node, eventModel);
         d.setParentDiagnosisUid(systUniqueId);
      }
   }

   /**
    * True when the body-region section mapping exists.
    */
   public static boolean hasBodyRegionSection() {
      return CodeMapping.findMapping("BP_BODY_REGION_SECTION_CODE", false) != null;
   }

   /**
    * Mapped codes are sorted by code value, with a blank entry put first.
    */
   public static PairList<ReadCode> getBodyRegionList() {
      SmartList<ReadCode> values = SmartList.mapSized(CodeMapping.getMappings("BP_BODY_REGION"), CodeMapping.codingConverter);
      values.sortBy(LabelledCode.codeValueSorter);
      return PairList.withBlankFirst(values);
   }

   /**
    * A null item with an empty label comes first, then the four sizes in a fixed order: large,
    * standard, small, paediatric.
    */
   public static PairList<ReadCode> getCuffSizeList() {
      PairList<ReadCode> values = new PairList<ReadCode>();
      values.addItem(null, "");
      values.addObject(CodeMapping.getMapping("CUFF_SIZE_LARGE"));
      values.addObject(CodeMapping.getMapping("CUFF_SIZE_STANDARD"));
      values.addObject(CodeMapping.getMapping("CUFF_SIZE_SMALL"));
      values.addObject(CodeMapping.getMapping("CUFF_SIZE_PAEDIATRIC"));
      return values;
   }

   /**
    * Only Korotkoff sounds 4 and 5 are offered, labelled "4" and "5", after a null blank entry.
    */
   public static PairList<ReadCode> getKorotkoffSoundList() {
      PairList<ReadCode> values = new PairList<ReadCode>();
      values.addItem(null, "");
      values.addItem(CodeMapping.getMapping("KOROTKOFF_SOUND_4"), "4");
      values.addItem(CodeMapping.getMapping("KOROTKOFF_SOUND_5"), "5");
      return values;
   }

   public static PairList<ReadCode> getLateralityList() {
      SmartList<ReadCode> values = SmartList.mapSized(CodeMapping.getMappings("LATERALITY"), CodeMapping.codingConverter);
      values.sortBy(LabelledCode.codeValueSorter);
      return PairList.withBlankFirst(values);
   }

   public String getBpString() {
      return BloodPressureReading.formatSystolicDiastolic(systolic, diastolic);
   }

   /**
    * Empty if either value is unset; for example, systolic 120 with diastolic -1 counts as empty.
    */
   public boolean isEmpty() {
      return systolic == -1 || diastolic == -1;
   }

   public void saveTo(Patient node, Event eventModel) {
      saveEntryRecords(node, eventModel, null, null);
   }

   public void saveWithEvent(Patient node, BloodPressure bpEntry, DateTime takenOnDate) {
      saveEntryRecords(node, null, bpEntry, takenOnDate);
   }

   public ReadCode getBodyRegion() {
      return bodyRegion;
   }

   public String getBpStrEditing() {
      return bpStrEditing;
   }

   public ReadCode getCuffSize() {
      return cuffSize;
   }

   public int getDiastolic() {
      return diastolic;
   }

   /**
    * Any negative value, not just -1, gives Long.MAX_VALUE; for example, 80 gives 80 and -1 gives
    * Long.MAX_VALUE.
    */
   public long getDiastolicLong() {
      return diastolic < 0 ? Long.MAX_VALUE : diastolic;
   }

   public ReadCode getKorotkoffSound() {
      return korotkoffSound;
   }

   public ReadCode getLaterality() {
      return laterality;
   }

   public String getNotes() {
      return notes;
   }

   public int getSystolic() {
      return systolic;
   }

   public long getSystolicLong() {
      return systolic < 0 ? Long.MAX_VALUE : systolic;
   }

   public BloodPressureType getType() {
      return type;
   }

   public void setBodyRegion(ReadCode bodyRegion) {
      this.bodyRegion = bodyRegion;
   }

   public void setBpStrEditing(String bpStrEditing) {
      this.bpStrEditing = bpStrEditing;
   }

   public void setCuffSize(ReadCode cuffSize) {
      this.cuffSize = cuffSize;
   }

   public void setDiastolic(int diastolic) {
      this.diastolic = diastolic;
   }

   public void setDiastolicLong(long diastolic) {
      // Reverses getDiastolicLong: Long.MAX_VALUE becomes -1, and any other value is cast to int,
      // so values outside int range wrap.
      this.diastolic = (int)(diastolic == Long.MAX_VALUE ? -1 : diastolic);
   }

   public void setKorotkoffSound(ReadCode korotkoffSound) {
      this.korotkoffSound = korotkoffSound;
   }

   public void setLaterality(ReadCode laterality) {
      this.laterality = laterality;
   }

   public void setNotes(String notes) {
      this.notes = notes;
   }

   public void setSystolic(int systolic) {
      this.systolic = systolic;
   }

   public void setSystolicLong(long systolic) {
      // Long.MAX_VALUE becomes -1, as in setDiastolicLong.
      this.systolic = (int)(systolic == Long.MAX_VALUE ? -1 : systolic);
   }

   public void setType(BloodPressureType type) {
      this.type = type;
   }
}
