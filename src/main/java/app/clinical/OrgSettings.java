/*
 * Holds an organisation's appointment and medication-request settings and its per-servlet
 * messages. load reads them from an "OrgSettings" child tag, and toRecord writes them back in the
 * same attribute names. The fields start at defaults (a 600-character reason limit, required flags
 * of 1, custom requests on), which load reuses for any missing attribute. When the OrgSettings
 * child is absent, load leaves every value unchanged.
 */
package app.clinical;

public class OrgSettings implements LookupConstants {

    private String permNotificationMessage = "";
    private int apptReasonMaxLength = 600;
    private int apptReasonRequired = 1;
    private int medReqReasonRequired = 1;
    private boolean medReqCustom = true;
    private int medReqDrugNotesRequired = 1;
    /**
     * Maps a servlet name to its message; load replaces the whole map with the one read from the
     * ServletMessages child.
     */
    private MultiValueMap<String, String> servletMessages = new MultiValueMap<>();

    public int getApptReasonMaxLength() {
        return apptReasonMaxLength;
    }

    public int getApptReasonRequired() {
        return apptReasonRequired;
    }

    public int getMedReqDrugNotesRequired() {
        return medReqDrugNotesRequired;
    }

    public int getMedReqReasonRequired() {
        return medReqReasonRequired;
    }

    public boolean isMedReqCustom() {
        return medReqCustom;
    }

    /**
     * Returns "" both when the map is null and when the name has no entry, so callers can test for
     * blank instead of null.
     */
    public String getServletMessage(String servletName) {
        if (servletMessages == null) {
            Logger.logWarning("Trying to get message for [" + servletName + "] but hashmap is null.");
            return "";
        }
        return this.servletMessages.getOrFallback(servletName, "");
    }

    public String getPermNotificationMessage() {
        return permNotificationMessage;
    }

    public void load(XmlTag xml) {
        XmlTag settings = xml.getSingleChildNamed("OrgSettings");
        if (settings != null) {
            // Uses the same names toRecord writes, so a saved record loads back the same values;
            // the drug-notes flag is stored as "MedReqDrugNotesReq".
            permNotificationMessage = settings.getAttribute("PermNotificationMessage", "");
            apptReasonMaxLength = settings.getIntOr("ApptReasonMaxLength", 600);
            apptReasonRequired = settings.getIntOr("ApptReasonRequired", 1);
            medReqReasonRequired = settings.getIntOr("MedReqReasonRequired", 1);
            medReqCustom = settings.getBooleanOr("MedReqCustom", true);
            medReqDrugNotesRequired = settings.getIntOr("MedReqDrugNotesReq", 1);
            servletMessages = settings.getChildMap("ServletMessages");
        }
    }

    public XmlTag toRecord() {
        XmlTag xml = new XmlTag("OrgSettings");
        xml.setAttribute("PermNotificationMessage", permNotificationMessage);
        xml.setInt("ApptReasonMaxLength", apptReasonMaxLength);
        xml.setInt("ApptReasonRequired", apptReasonRequired);
        xml.setInt("MedReqReasonRequired", medReqReasonRequired);
        xml.setYesNo("MedReqCustom", medReqCustom);
        xml.setInt("MedReqDrugNotesReq", medReqDrugNotesRequired);
        xml.addChildMap("ServletMessages", servletMessages);

        // Also store the appointment and medication messages as attributes
        String msg = getServletMessage("ListSlots");
        // ApptMessage and MedReqMessage come from the ListSlots and Medication entries, or "" when
        // absent; load never reads them back.
        String pMsg = getServletMessage("Medication");
        xml.setAttribute("ApptMessage", msg);
        xml.setAttribute("MedReqMessage", pMsg);
        return xml;
    }

    public XmlTag copyTo(XmlTag parent) {
        // Builds a new record on each call, attaches it to the parent and returns that child.
        XmlTag child = toRecord();
        parent.addChildTag(child);
        return child;
    }

}
