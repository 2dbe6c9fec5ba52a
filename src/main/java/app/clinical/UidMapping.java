package app.clinical;

import java.util.ArrayList;

/**
 * A local unique id and the server id assigned to it, as an AssignedIds reply lists them for
 * saved binary data.
 */
public final class UidMapping
{
    private String localUid = null;
    private String serverUid = null;

    /**
     * One mapping for each Data child: LocalUniqueId to DataUniqueId.
     */
    public static SmartList<UidMapping> readList(XmlTag assignedIds)
    {
        SmartList<UidMapping> mappings = new SmartList<UidMapping>();
        ArrayList<XmlTag> items = assignedIds.getChildrenNamed("Data");
        for (int i = 0; i < items.size(); i++)
        {
            UidMapping mapping = new UidMapping();
            mapping.localUid = items.get(i).getAttributeValue("LocalUniqueId");
            mapping.serverUid = items.get(i).getAttributeValue("DataUniqueId");
            mappings.add(mapping);
        }
        return mappings;
    }

    public String getLocalUid()
    {
        return localUid;
    }

    public String getServerUid()
    {
        return serverUid;
    }
}
