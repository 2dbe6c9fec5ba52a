/*
 * Handles the SaveRefreshableReply response for a list of entities saved together. isValid accepts
 * the reply only if every child carries both UniqueId and OldUniqueId. readXml stores a
 * notification when SaveSuccessful is false. Otherwise it maps each old id to its new one, deletes
 * the local insert-mode entities, and saves a non-dirty copy of each entity under its mapped id.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public class RefreshableSaveHandler<T extends BaseEntity & PatientSession> implements ResponseHandler
{

    private SmartList<T> items = null;

    public RefreshableSaveHandler(SmartList<T> items)
    {
        this.items = items;
    }

    @Override
    public boolean isValid(XmlTag root)
    {
        boolean result = true;
        ArrayList<XmlTag> roots = root.getChildren();

        for (int i = 0; i < roots.size(); i++)
        {
            XmlTag current = roots.get(i);
            String uniqueId = current.getAttributeValue("UniqueId");
            String oldUniqueId = current.getAttributeValue("OldUniqueId");

            // The first child missing either id makes the reply invalid; a reply with no children
            // passes.
            if (StringUtils.isNullOrEmpty(uniqueId) || StringUtils.isNullOrEmpty(oldUniqueId))
            {
                result = false;
                break;
            }
        }

        return result;
    }

    @Override
    public void readXml(XmlTag root) throws BookingException
    {
        boolean result = root.getBooleanAttr("SaveSuccessful");

        if (!result)
        {
            Notification2 notification = Notification2.createNew();
            notification.setMessage("There was a problem saving the refreshable.");
            RecordService.getInstance().saveStorable(notification);
            return;
        }

        // For example, a child with OldUniqueId "a" and UniqueId "b" maps "a" to "b", so the
        // entity whose id is "a" is saved again as a copy with id "b".
        HashMap<String, String> mapping = new MultiValueMap();

        ArrayList<XmlTag> roots = root.getChildren();
        for (int i = 0; i < roots.size(); i++)
        {
            XmlTag current = roots.get(i);
            String oldUniqueId = current.getAttributeValue("OldUniqueId");
            String uniqueId = current.getAttributeValue("UniqueId");

            mapping.put(oldUniqueId, uniqueId);
        }

        // Insert-mode entities are deleted before the loop saves their copies under the new ids.
        SmartList<T> insertItems = ClinicalEntity.filterInsertMode(items);
        RecordService.getInstance().deleteAll(insertItems);

        for (int i = 0; i < items.size(); i++)
        {
            T entity = items.get(i);

            String actualId = mapping.get(entity.getUniqueId());

            // The copy, not the entity in items, gets the new id and a cleared dirty flag before
            // it is stored.
            BaseEntity copy = (BaseEntity) entity.copyEntity();
            copy.setUniqueId(actualId);
            copy.setDirty(false);

            RecordService.getInstance().saveStorable(copy);
        }
    }

    @Override
    public String getTagName()
    {
        return "SaveRefreshableReply";
    }

}
