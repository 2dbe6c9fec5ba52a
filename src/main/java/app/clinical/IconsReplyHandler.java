/*
 * Stores the icons from a "GetIconsReply" in the local database. Each "Data" child becomes an
 * attachment, which is matched to an existing cached entity of type 3 by its icon unique id, or to
 * a new entity in this handler's icon set. That entity's items are replaced by the single icon and
 * saved. The id map is read once per reply and passed into each lookup.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public class IconsReplyHandler implements ReplyMessage
{
   private int iconSetId = -1;

   public IconsReplyHandler(int iconSetId)
   {
      this.iconSetId = iconSetId;
   }


   /**
    * Takes the ids under the first key that contains the icon id as a substring. It loads those
    * entities and returns the one whose "IconUniqueId" parameter equals the id exactly. If no key
    * or entity matches, it creates a new entity with this handler's icon set id and the icon id.
    */
   private CachedData2 findIcon(String iconUniqueId, HashMap<String, SmartList<String>> idsByKey)
   {
      SmartList<String> ids = new SmartList<String>();

      for (String item : idsByKey.keySet())
      {
         if (item.indexOf(iconUniqueId) > -1)
         {
            ids.addAll(idsByKey.get(item));
            break;
         }
      }

      DatabaseService db = DatabaseService.getInstance();
      ArrayList iconEntities = db.loadEntities(3, ids);

      int itemCount = iconEntities.size();

      for (int i = 0; i < itemCount; i++)
      {
         CachedData2 candidateIcon = (CachedData2) iconEntities.get(i);
         String candidateUniqueId = candidateIcon.getParam("IconUniqueId");

         if (candidateUniqueId.equals(iconUniqueId))
            return candidateIcon;
      }

      return CachedData2.createWithId(iconSetId, iconUniqueId);

   }

   @Override public void readXml(XmlTag msg) throws BookingException
   {
      DatabaseService db = DatabaseService.getInstance();
      HashMap<String, SmartList<String>> idsByKey = db.getIdsByKey(3);
      ArrayList<XmlTag> dataItems = msg.getChildrenNamed("Data");
      int itemCount = dataItems.size();

      for (int i = 0; i < itemCount; i++)
      {
         XmlTag item = dataItems.get(i);

         AttachmentData icon = new AttachmentData();
         icon.readFromRecord(item);

         String iconUniqueId = icon.getIconUniqueId();

         // The unique id is read out and then cleared on the attachment, so it lives only on the
         // containing entity.
         icon.setIconUniqueId(null);

         CachedData2 iconSetEntity = findIcon(iconUniqueId, idsByKey);

         SmartList<AttachmentData> icons = new SmartList<AttachmentData>();
         icons.add(icon);

         // Replaces the entity's items, so any earlier icon in that entity is dropped.
         iconSetEntity.setItems(icons);
         db.saveStorable(iconSetEntity);
      }
   }

   @Override public String getTagName()
   {
      return "GetIconsReply";
   }

   @Override public boolean isValid(XmlTag msg)
   {
      return true;
   }

}
