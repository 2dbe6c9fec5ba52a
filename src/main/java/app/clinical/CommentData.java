/*
 * Holds one comment's attributes, which are read from and written back to a "Comment" XML tag. The
 * relationship name and relationship type id are read and written only when the relationship
 * unique id is not blank. So a comment without a relationship keeps the earlier values of those
 * two fields and leaves them out of the output. remapUniqueIds swaps the stored relationship and
 * note ids for the values found through a lookup map.
 */
package app.clinical;

import java.util.HashMap;

public class CommentData {

   private String   type                      = null;
   private String   relationshipName          = null;
   private String   noteUniqueId              = null;
   private String   relationshipUniqueId      = null;
   private String   relationshipTypeUniqueId  = null;
   private String   fallbackId                = null;
   
   public String        getFallbackId  (         ) { return(fallbackId);      }
   public String        getNoteUniqueId(         ) { return(noteUniqueId);    }
   
   public void loadFrom(final XmlTag source) {
      
      type        = source.getAttributeValue("Type" );
      noteUniqueId= source.getAttributeValue("NoteUniqueId" );
      
      relationshipUniqueId     = source.getAttributeValue("RelationshipUniqueId");
      // Type id and name are read only alongside a relationship id; otherwise their earlier values
      // are left untouched.
      if (!StringUtils.isBlank(relationshipUniqueId)) {
         relationshipTypeUniqueId = source.getAttributeValue("RelationshipTypeUniqueId");
         relationshipName         = source.getAttributeValue("RelationshipName"        );
      }
   }
   
   public void setNoteUniqueId(final String noteId) { noteUniqueId = noteId; }
   
   /**
    * Each id is replaced by whatever ClinicalEntity.substituteUniqueId returns for it, given the
    * entity kind name and the map.
    */
   public void remapUniqueIds(final HashMap<String,String>  map) {
      
      relationshipUniqueId = ClinicalEntity.substituteUniqueId("Relationship", relationshipUniqueId, map);
      noteUniqueId         = ClinicalEntity.substituteUniqueId("Note"        , noteUniqueId        , map);
   }
   
   public XmlTag toRecord() {
      
      final XmlTag result = new XmlTag("Comment");
      
      result.setAttribute("Type",               type);
      result.setAttribute("NoteUniqueId",       noteUniqueId);
      
      // The same blank check as loadFrom, so the three relationship attributes are written
      // together or not at all.
      if (!StringUtils.isBlank(relationshipUniqueId)) {
         
         result.setAttribute("RelationshipUniqueId",      relationshipUniqueId);
         result.setAttribute("RelationshipName",          relationshipName);
         result.setAttribute("RelationshipTypeUniqueId",  relationshipTypeUniqueId);         
      }
      
      return(result);
   }
}
