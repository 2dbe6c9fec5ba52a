/*
 * Coded entry that also carries a qualifier subject and a qualifier. Both are read from and
 * written to XML attributes, shown after the label, and passed on when a diagnosis is created. The
 * entry is displayed as a checkbox.
 */
package app.clinical;

public class CTV3TickBox extends CodedEntry
{
   private String qualifierSubject = null;
   private String qualifier = null;

   /**
    * Load fields
    */
   @Override
   public void loadFields(XmlTag util)
   {
      super.loadFields(util);
      qualifierSubject = util.getAttributeValue("CTV3QualifierSubject");
      qualifier = util.getAttributeValue("CTV3Qualifier");
   }

   /**
    * Save fields
    */
   @Override
   public void saveFields(XmlTag util)
   {
      super.saveFields(util);
      // setStringIfNotNull is used for both qualifier attributes, so a null subject or qualifier
      // is not written.
      util.setStringIfNotNull("CTV3QualifierSubject", qualifierSubject);
      util.setStringIfNotNull("CTV3Qualifier", qualifier);
   }

   /**
    * Label text, followed by the qualifier subject and qualifier when a
    * qualifier is set.
    */
   @Override
   public String getLabel()
   {
      StringBuilder text = new StringBuilder(super.getLabel());
      String qualifierValue = this.getQualifier();

      // Only a non-blank qualifier changes the label, even when a subject is set. For example,
      // label "Asthma", subject "Severity" and qualifier "Mild" give "Asthma (Severity: Mild)",
      // with both parts passed through escapeValue first.
      if (!StringUtils.isBlank(qualifierValue))
      {
         String subjectText = escapeValue(this.getQualifierSubject());
         String qualifierText = escapeValue(qualifierValue);
         text.append(" (").append(subjectText).append(": ").append(qualifierText).append(")");
      }

      return text.toString();
   }

   public Diagnosis createQualifiedItem(DateTime eventTime,Patient patient,
      String entryText)
   {
      // The diagnosis is built by the base class from the entry text, patient and event time; only
      // then are the qualifier fields applied to it.
      Diagnosis diagnosis = super.createPromiseByName(entryText,patient,eventTime);
      
      // Both qualifier values are passed as stored and may be null.
      applyIfPresent(patient,diagnosis,qualifier,qualifierSubject);
      return diagnosis;
   }

   public String getQualifier()
   {
      return qualifier;
   }

   public String getQualifierSubject()
   {
      return qualifierSubject;
   }

   /**
    * Define how to display this component.
    */
   @Override
   public EntityWidget createWrapper()
   {
      return new CheckboxComponent(this);
   }

   @Override
   public String getTagName()
   {
      return "CTV3TickBox";
   }

   @Override
   public int getPriority()
   {
      return 2;
   }
}
