/*
 * Builds the XML request for reference file versions, carrying the software version, and names
 * ReferenceVersionsReply as the handler for its answer.
 */
package app.clinical;

/**
 * Requests the reference file versions.
 */
public class ReferenceVersionsRequest extends XmlMessage
{
    /**
     * Stays -1 in the request unless setSoftwareVersion is called before buildXml.
     */
    private int softwareVersion = -1;

    @Override
    public ReplyMessage getViewModel()
    {
        return new ReferenceVersionsReply();
    }

    @Override
    public XmlTag buildXml()
    {
        XmlTag tag = new XmlTag("RetrieveReferenceVersions");
        tag.setInt("ReferenenceFilesSoftwareVersion", softwareVersion);
        return tag;
    }

    public void setSoftwareVersion(int softwareVersion)
    {
        this.softwareVersion = softwareVersion;
    }

    @Override
    public boolean isNew()
    {
        return false;
    }
}
