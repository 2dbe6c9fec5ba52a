/*
 * Allocates placeholder ids for records that are not yet saved, formed as "UNSAVED_x" followed by
 * a counter. The last allocated number is held in a static field and loaded once from the stored
 * AllocatedKey column. Every allocation saves the new number back as a row of this kind through
 * the database service.
 */
package app.clinical;

import java.util.HashMap;

public class   UnsavedKey extends AbstractRecord {

   /**
    * -1 means not yet loaded; read and changed only under lock.
    */
   private static long      lastAllocatedKey = -1;
   private static final Object      lock    = new Object();

   private long   key     = -1;

   public UnsavedKey() {

   }

   public UnsavedKey(long key) {

      this.key = key;

   }

   @Override
   public int getRevision(){ return(14); }

   public static String nextUnsavedId() {

      synchronized(lock) {

         //Don't have the latest allocated ID so go get it
         if(lastAllocatedKey == -1) {

            String query = "SELECT AllocatedKey FROM " + DatabaseEntry.findEntity(14).getName();

            try {

               DataReader dataReader = DatabaseService.getInstance().queryReader(query, 3);
               // If the query returns no row, the counter stays -1, so the first id is
               // "UNSAVED_x0".
               if(dataReader.next()){
                   lastAllocatedKey = dataReader.readInt();
               }
            } catch(Exception exception){
            	AppLogger.logThrowable(exception);
            	// A failed load throws IllegalStateException, so no id is issued.
            	throw new IllegalStateException("Could not load the last allocated key", exception);
            }
         }

         // Increment and save both happen under the lock, so concurrent callers get distinct
         // numbers; for example, 41 becomes 42 and the id is "UNSAVED_x42".
         lastAllocatedKey++;

         //Persist the latest allocated key.
         UnsavedKey entity = new UnsavedKey(lastAllocatedKey);
         DatabaseService.getInstance().saveStorable(entity);

         return("UNSAVED_x" + lastAllocatedKey);
      }
   }
   
   @Override
   public void readFrom(final DataReader dataReader) throws Exception {
      
   	key           = dataReader.readTime     ();
   }

	@Override
	public SmartList<DataTypeInfo> getChildren() {

	    DataTypeInfo   ii  = new DataTypeInfo("AllocatedKey", 3);
	    SmartList<DataTypeInfo>          al  = new SmartList<DataTypeInfo>();

		al.add(ii);
		return (al);
	}

	@Override
	public SmartList<ChildLink> getItems() { return(null); }

	@Override
	public SmartList<Object> getExtras() {

		SmartList<Object>     vals = new SmartList<Object>();

      vals.add(Long.valueOf(key));

	    return(vals);
	}

	@Override
	public ChildLink getUniqueIndex() { return(null); }
	
	@Override
	public HashMap<String,Object>       getAttributes() { return(null); }
}
