/*
 * Key and description reference entries, stored as entities of revision 119 whose unique id is the
 * key. A static cache from key to description is filled from all stored entities on the first
 * lookup; setReference writes through both that cache and the database, but only when the
 * description changes. XML carries just the description, in the Desc attribute.
 */
package app.clinical;

import java.util.ArrayList;

public class ReferenceData2 extends BaseEntity
{
    /**
     * Null until the first getDescription call, then kept and updated only through setReference.
     */
    private static MultiValueMap<String, String> referenceCache;

    private String description = "";

    public ReferenceData2()
    {
    }

    private static void loadReferenceCache()
    {
        if (referenceCache == null)
        {
            ArrayList list = DatabaseService.getInstance().listEntities(119);
            MultiValueMap<String, String> cache = new MultiValueMap<String, String>();

            int size = list.size();
            for (int i = 0; i < size; i++)
            {
                ReferenceData2 ref = (ReferenceData2) list.get(i);
                cache.put(ref.getKey(), ref.getDescriptionText());
            }

            referenceCache = cache;
        }
    }

    public static String getDescription(String key)
    {
        loadReferenceCache();
        return referenceCache.get(key);
    }

    public static boolean hasKey(String key)
    {
        // A stored empty description still counts, since only null means absent.
        return getDescription(key) != null;
    }

    public static void importReferenceRecords(XmlTag referenceTable)
    {
        ArrayList<? extends XmlTag> refs = referenceTable.getChildrenNamed("Ref");
        int size = refs.size();
        for (int i = 0; i < size; i++)
        {
            XmlTag child = refs.get(i);
            // Missing Key or Data attributes fall back to empty text.
            setReference(child.getAttribute("Key", ""), child.getAttribute("Data", ""));
        }
    }

    public static void setReference(String key, String data)
    {
        // This lookup also loads the cache, which the put below needs to be non-null.
        String existingData = getDescription(key);
        // data must be non-null; for an existing "A" and a new "A" nothing is written.
        boolean isUpdated = !data.equals(existingData);
        if (isUpdated)
        {
            // Changes to an existing key are logged only in the development environment, and never
            // for the key ODS_ORG_.
            if (AppState.isDevEnvironment() && existingData != null)
            {
                if (!key.equals("ODS_ORG_"))
                    Logger.logWarning("Changing reference data for key " + key + ". Original desc: " + existingData + ". New desc: " + data);
            }

            referenceCache.put(key, data);
            DatabaseService.getInstance().saveStorable(new ReferenceData2(key, data));
        }
    }

    @Override
    public void readFields(XmlTag source)
    {
        description = source.getAttribute("Desc", "");
    }

    @Override
    public void writeFields(XmlTag target, boolean complete)
    {
        target.setAttribute("Desc", description);
    }

    @Override
    public SmartList<String> getSearchFields()
    {
        return new SmartList<String>();
    }

    public String getDescriptionText()
    {
        return description;
    }

    public String getKey()
    {
        return getUniqueId();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ClinicalEntity> T newEmptyInstance()
    {
        return (T) new ReferenceData2();
    }

    public ReferenceData2(String key, String data)
    {
        setUniqueId(key);
        description = data;
    }

    @Override
    public RecordSource getQuery()
    {
        return null;
    }

    @Override
    public String getTagName()
    {
        return "ReferenceData";
    }

    @Override
    public int getRevision()
    {
        return 119;
    }
}
