/*
 * A message with an expiry time, carried as a "FlashMessage" XML tag with Message and ExpiryDate
 * attributes. It reports itself as always active, never online or synchronised, and with no
 * pending changes. It also has no search fields, query or patient, so it serves only as a holder
 * for the text and its expiry.
 */
package app.clinical;

public class FlashMessage extends RefreshableScreen {

   private String     message    = "";
   /**
    * Starts as DateTime.empty(); isExpired compares whatever value is held against the current
    * time.
    */
   private DateTime   expiryDate = DateTime.empty();

   @Override public void             applyData      (XmlTag source) { processXml(source);   }
   @Override public XmlTag           getData        (          ) { return(toSendRecord()); }
   @Override public SmartList<String>    getSearchFields(     ) { return(new SmartList<String>());    }
   @Override public String           getTagName     (          ) { return("FlashMessage" );  }
   @Override public boolean          isActive       (          ) { return(true);             }
   @Override public boolean          isOnline       (          ) { return(false);            }
   @Override public boolean          isSynchronised (          ) { return(false);            }
   @Override public boolean          hasPendingChanges(        ) { return(false);            }
   @Override public String           getStatusText  (          ) { return("Flash Message");  }
   @Override public CachedDataSummary     getQuery       (          ) { return(null);             }
   /**
    * Ignores the patient, since the message is not tied to one.
    */
   @Override public void             setPatient     (   Patient patient  ) {                   }
   @Override public String           getPatientUniqueId(     ) { return(null);             }
   @Override public int              getRevision(){ return(49);      }

   public String getMessage() {

      return(message);
   }

   /**
    * Compares against a fresh DateTime.now() at each call, so the answer can change between calls.
    */
   public boolean isExpired() {

      return(expiryDate.isBefore(DateTime.now()));
   }

   @Override public ClinicalEntity newEmptyInstance() { return(new FlashMessage()); }

   @Override
   public void writeFields(final XmlTag record, boolean summary) {

      record.setAttribute(  "Message" , message   );
      record.setDateTimeAttr(  "ExpiryDate"  , expiryDate );
   }
   
   @Override
   public void readFields(final XmlTag record) {

      // Replaces the empty-string default with whatever getAttributeValue returns, including for a
      // missing attribute.
      message   = record.getAttributeValue(  "Message"   );
      expiryDate = record.getDateTimeAttrLegacy(  "ExpiryDate" );
   }

}
