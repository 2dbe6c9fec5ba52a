/*
 * Stores a link between an observation and a care plan as two unique ids, read from and written to
 * the ObservationUniqueId and CarePlanUniqueId XML attributes. Absent attributes are read as empty
 * strings. Both ids have read-only getters, and newEmptyInstance supplies a blank link.
 */
package app.clinical;

public class PatientObservationCarePlanLink extends AbstractEventLink {

    private String observationUniqueId = "";

    private String carePlanUniqueId = "";

    @Override
    public void readFields(XmlTag xml) {
        observationUniqueId = xml.getAttribute("ObservationUniqueId", "");
        carePlanUniqueId = xml.getAttribute("CarePlanUniqueId", "");
    }

    @Override
    public void writeFields(XmlTag xmlElem, boolean full) {
        xmlElem.setAttribute("ObservationUniqueId", observationUniqueId);
        xmlElem.setAttribute("CarePlanUniqueId", carePlanUniqueId);
    }

    @Override
    public <T extends ClinicalEntity> T newEmptyInstance() {
        return (T)new PatientObservationCarePlanLink();
    }

    @Override
    public String getTagName() {
        return "PatientObservationCarePlanLink";
    }

    public String getCarePlanUniqueId() {
        return carePlanUniqueId;
    }

    public String getObservationUniqueId() {
        return observationUniqueId;
    }

}
