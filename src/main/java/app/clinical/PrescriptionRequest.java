/*
 * Builds a prescription request message from notes, selected items and the target organisation,
 * and reads back the server's user message, success text and error GUIDs. writeFields emits the
 * header fields followed by one child tag per item, in list order. readXml fills the result
 * fields, and expectsResponse reports false.
 */
package app.clinical;

import java.util.ArrayList;

public class PrescriptionRequest extends MessageRequestBase
{
    private String notes = "";
    private SmartList<PrescriptionRequestWrapper> items = new SmartList<PrescriptionRequestWrapper>();
    private String orgId = "";
    private String patientId = "";
    private String userMessage = "";
    private String successText = "";
    private SmartList<String> errorGuids = new SmartList<String>();


    public PrescriptionRequest(String notes,
                               SmartList<PrescriptionRequestWrapper> items,
                               Organisation org)
    {
        this.notes = notes;
        this.items = items;
        this.orgId = org.getUniqueId();
        // The patient ID comes from the session's background patient at construction time, not
        // when the request is written.
        this.patientId = Session.getBackgroundPatientId();
    }


    @Override
    protected void writeFields(XmlTag tag)
    {
        // Empty values are left out of the tag.
        tag.setStringIfNotEmpty("notes", notes);
        tag.setStringIfNotEmpty("OrgId", orgId);
        tag.setStringIfNotEmpty("PatientUniqueId", patientId);

        for (int i = 0; i < items.size(); i++)
        {
            PrescriptionRequestWrapper item = items.get(i);
            XmlTag itemTag = item.toRequest();
            tag.addChildTag(itemTag);
        }
    }


    public SmartList<String> getErrorGuids()
    {
        return errorGuids;
    }


    public String getSuccessText()
    {
        return successText;
    }


    public String getUserMessage()
    {
        return userMessage;
    }


    @Override
    public void readXml(XmlTag tag)
    {
        this.userMessage = tag.getAttributeOrEmpty("userFriendlyMessage");
        this.successText = tag.getAttributeOrEmpty("Success");

        ArrayList<XmlTag> errorTags = tag.getChildrenNamed("ErrorGuid");
        int size = errorTags.size();

        for (int i = 0; i < size; i++)
        {
            XmlTag errorTag = errorTags.get(i);
            // A missing guid attribute adds an empty string, so the list keeps one entry per
            // ErrorGuid child, and repeated reads keep appending.
            String errorGuid = errorTag.getAttribute("guid", "");
            this.errorGuids.add(errorGuid);
        }
    }


    @Override
    public String getTagName()
    {
        return "MakePrescriptionRequest";
    }


    @Override
    public boolean isValid(XmlTag tag)
    {
        return true;
    }


    @Override
    public boolean expectsResponse()
    {
        return false;
    }
}
