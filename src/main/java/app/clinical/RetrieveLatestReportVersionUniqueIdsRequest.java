/*
 * Sends the report unique ids as one comma-joined attribute and reads back, for each Report node,
 * the unique id of that report's latest version into a MultiValueMap keyed by report id.
 * getLatestVersions returns null until readXml has run.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Request to retrieve the latest version of the reports.
 */
public final class RetrieveLatestReportVersionUniqueIdsRequest extends MessageRequestBase {

    private SmartList<String> uniqueIds = null;
    private MultiValueMap<String, String> latestVersions = null;

    public RetrieveLatestReportVersionUniqueIdsRequest(SmartList<String> uniqueIds)
    {
        this.uniqueIds = uniqueIds;
    }

    @Override
    protected void writeFields(XmlTag xml)
    {
        // Example: ids a, b and c are sent as "a,b,c".
        xml.setAttribute("UniqueIds", SmartList.join(uniqueIds, ","));
    }

    public MultiValueMap<String, String> getLatestVersions()
    {
        return latestVersions;
    }

    @Override
    public void readXml(XmlTag xml)
    {
        ArrayList<XmlTag> reports = xml.getChildrenNamed("Report");
        // The map is recreated on every read and sized to the number of Report nodes, so earlier
        // results are not carried over.
        latestVersions = new MultiValueMap(reports.size());
        for (int count = 0; count < reports.size(); count++) {
            XmlTag reportNode = reports.get(count);
            String uniqueId = reportNode.getAttributeValue("UniqueId");
            String latestUniqueVersion = reportNode.getAttributeValue("UidLatestVersion");
            latestVersions.put(uniqueId, latestUniqueVersion);
        }
    }

    @Override
    public String getTagName()
    {
        return "RetrieveLatestReportVersionUniqueIds";
    }

    @Override
    public boolean isValid(XmlTag xml)
    {
        return true;
    }

    @Override
	public boolean isNew() {
        return false;
    }

}
