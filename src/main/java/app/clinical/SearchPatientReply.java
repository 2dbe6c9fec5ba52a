package app.clinical;

import java.util.ArrayList;

/**
 * Represents the patient-list returned in response to a search
 */
public class SearchPatientReply implements ReplyMessage {

    private boolean moreResults = false;
    private PackableList<Patient> patients = new PackableList<Patient>();
    
    /**
     * @return True if there were more rows matching the search criteria, but the query return was capped to the max value
     */
    public boolean hasMoreRows() {
        return moreResults;
    }

    /**
     * @return resolved patients
     */
    public PackableList<Patient> getPatients() {
        return patients;
    }

    public void readXml(XmlTag node) throws BookingException {
        
        String tagName = node.getName();
        // Any root tag other than SearchPatientReply is rejected.
        if (tagName.equals("SearchPatientReply") == false) {
            throw new BookingException("Unexpected tag " + tagName);
        } 
        
        // check whether we have a full set of search results or not
        String flagValue = node.getAttributeValue("MaxRows");
        // Only the exact value "y" sets the flag; an absent or different value leaves it false.
        if ((flagValue != null) && flagValue.equals("y")) {
            moreResults = true;
        }

        ArrayList children = node.getChildrenNamed("Patient");        
        int childCount = children.size();
        for (int i = 0; i < childCount; i++) {

            XmlTag child = (XmlTag) children.get(i);
            Patient patient = new Patient();
            patient.processXml(child);
            // Results are flagged as not local records before they are cached.
            patient.setLocalRecord(false);
            patients.add(patient);
        }
        
        // All parsed patients are cached, even when the list is empty.
        PatientDetailsCache.cachePatients(patients);
    }

    public String getTagName() {
        return "SearchPatientReply";
    }

    public boolean isValid(XmlTag node) {
        return true;
    }

}
