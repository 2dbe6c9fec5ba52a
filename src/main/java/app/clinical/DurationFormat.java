/*
 * Abstract base for formatters that render a long value as short or long text, each identified by
 * a short code. ALL holds one instance of each of fifteen formats, built in a fixed order by
 * createAll. format picks formatShort or formatLong from its flag.
 */
package app.clinical;

public abstract class DurationFormat {
   private static final SmartList<DurationFormat> ALL = createAll();

   static {
      buildIndex();
   }

   protected DurationFormat() {
   }

   public static SmartList<DurationFormat> getAll() {
      return ALL;
   }

   private static SmartList<DurationFormat> createAll() {
      SmartList formats = new SmartList();
      formats.add(new ChiefComplaintField());
      formats.add(new ConsultationFieldLabels());
      formats.add(new PastHistoryField());
      formats.add(new ConsultationField());
      formats.add(new TcmAnalysisField());
      formats.add(new ConsultationFieldTitles());
      formats.add(new InterventionFieldSpec());
      formats.add(new MedicationField());
      formats.add(new PlanTitleProvider());
      formats.add(new PresentingComplaintTitles());
      formats.add(new HistoryTitles());
      formats.add(new ExaminationField());
      formats.add(new AeInvestigationTitle());
      formats.add(new DiagnosisTitles());
      formats.add(new TreatmentFieldTitles());
      return formats;
   }

   /**
    * Calls createAll again, so its instances are separate objects from those in ALL. It groups
    * them in a multi-value map keyed by getCode, which allows several formats under one code.
    */
   private static MultiValueMap<Short, DurationFormat> buildIndex() {
      SmartList formats = createAll();
      int size = formats.size();
      MultiValueMap index = new MultiValueMap(size);

      for(int i = 0; i < size; ++i) {
         DurationFormat format = (DurationFormat)formats.get(i);
         index.put(format.getCode(), format);
      }

      return index;
   }

   public String format(boolean shortForm, long value) {
      return shortForm ? this.formatShort(value) : this.formatLong(value);
   }

   /**
    * Equality and hashCode depend only on getCode. Two formats of different classes with the same
    * code are therefore equal and share a hash bucket.
    */
   public boolean equals(Object other) {
      return other == null ? false : (other instanceof DurationFormat ? this.getCode() == ((DurationFormat)other).getCode() : false);
   }

   public int hashCode() {
      return Short.valueOf(this.getCode()).hashCode();
   }

   public abstract String formatShort(long value);

   public abstract String formatLong(long value);

   public abstract short getCode();
}
