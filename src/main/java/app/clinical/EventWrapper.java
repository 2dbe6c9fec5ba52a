/*
 * Adapts a coded entry and a patient to the ClinicalSession interface. Most getters forward to the
 * wrapped entry: its priority, category, dates, original unique id, sequence number and flags 4, 8
 * and 32. The user name, current date and display name come from values held here. The display
 * name starts as the entry's CTV3 code and can be replaced with setDescription.
 */
package app.clinical;

public class EventWrapper implements ClinicalSession {
   
   private CodedEntry wrappedEvent = null;
   private DateTime         date = null;
   private Patient     patient = null;
   private String      label = null;
   private String      description = null;
   
   @Override public long     getSessionLength()    { return (this.wrappedEvent.getFlagPriority());      }
   @Override public boolean   isActive()      { return (this.wrappedEvent.isFlagged4());   }
   @Override public long     getExpiry()        { return (this.wrappedEvent.getCategoryDate());      }
   /**
    * Null until setLabel is called.
    */
   @Override public String   getUserName()       { return (this.label );    }
   @Override public Patient           getPatient()         { return (this.patient);      }
   @Override public String        getSiteCode()        { return (this.wrappedEvent.getOriginalUniqueId());  }
   @Override public long     getWardId()     { return (this.wrappedEvent.getCategory());  }
   @Override public boolean   isLocked()       { return (this.wrappedEvent.isFlagged8());  }

   /**
    * Null until setDate is called.
    */
   @Override public DateTime getCurrentDate() { return this.date;  }
   @Override public String getDisplayName(){ return (this.description); }
   @Override public boolean isOffline() { return(this.wrappedEvent.isFlagged32()); }
   @Override public long     getStartTime()     { return this.wrappedEvent.getSequenceNumber();  }

   public EventWrapper(CodedEntry wrappedEvent, Patient patient) {
      this.wrappedEvent = wrappedEvent;
      this.patient = patient;
      this.description = wrappedEvent.getCtv3Code();
   }
   
   public void setDate(DateTime date) { this.date = date; }
   public void setLabel(String label) { this.label = label; }
   public void setDescription(String description) { 
      this.description=description;
   }

}
