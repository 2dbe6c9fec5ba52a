/*
 * Stores a care-plan agreement as an XML tag of that name, holding two plan ids, the id of the
 * choice that agreed it and the agreement date, and tells a reference scanner to skip that choice
 * id.
 */
package app.clinical;

public class CarePlanAgreement extends AbstractEventLink implements ResultHandler
{
    private String carePlanId = "";
	private String mentalHealthCarePlanId = "";
    private String agreedByChoiceId = "";
    private DateTime dtAgreed = DateTime.createDefault();

    @Override
    public void readFields (XmlTag tag)
    {
        // These attribute names, including the lower-case carePlanId, must match the ones written
        // in writeFields, or a save and reload loses the value.
        carePlanId = tag.getAttribute("carePlanId", "");
		mentalHealthCarePlanId = tag.getAttribute("MentalHealthCarePlanId", "");
        agreedByChoiceId = tag.getAttribute("AgreedByChoiceId", "");
        // A missing DtAgreed loads as DateTime.unset(), not the createDefault() value a new
        // instance starts with.
        dtAgreed = tag.getDateTimeOrAttr("DtAgreed", DateTime.unset());
    }

    @Override
    public void writeFields (XmlTag tag, boolean forSave)
    {
        tag.setAttribute("carePlanId", carePlanId);
		tag.setAttribute("MentalHealthCarePlanId", mentalHealthCarePlanId);
        tag.setAttribute("AgreedByChoiceId", agreedByChoiceId);
        tag.setDateTimeAttr("DtAgreed", dtAgreed);
    }

    @Override
    public <T extends ClinicalEntity> T newEmptyInstance ()
    {
        return (T) new CarePlanAgreement();
    }

    @Override
    public void handleResult (EntityReferenceScanner keyScanner)
    {
        keyScanner.addIgnoredKey(agreedByChoiceId);
    }

    @Override
    public String getTagName ()
    {
        return "CarePlanAgreement";
    }

}
