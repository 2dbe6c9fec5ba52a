/*
 * Stored row holding a precaution id, a code and a relevance id. It describes itself to the
 * storage layer through column types, values and an index over PrecautionId and Code. The column
 * list, extras and attribute map all use the same three fields in the same order.
 */
package app.clinical;

import java.util.HashMap;

public final class Precaution extends AbstractRecord {
         
   private int      precautionId    = -1;
   private String   code            = null;
   private int      relevanceId     = -1;
   
   @Override
   public int getRevision(){ return(110); }

   @Override
   public HashMap<String,Object>  getAttributes(){
      HashMap<String,Object>  attribMap = new HashMap<String, Object>();
      attribMap.put("PrecautionId",   precautionId);
      attribMap.put("Code",           code);
      attribMap.put("RelevanceId",    relevanceId);
      return(attribMap);
   }

   @Override
	public SmartList<DataTypeInfo> getChildren() {

	    SmartList<DataTypeInfo>       al = new SmartList<DataTypeInfo>();

		al.add(new DataTypeInfo("PrecautionId",     3));
		// The Code column uses the longer DataTypeInfo form, with a length of 50.
		al.add(new DataTypeInfo("Code",             0,50L,false,true));
		al.add(new DataTypeInfo("RelevanceId",      3));

    	return(al);
	}   

	@Override
	public SmartList<Object> getExtras() {

		SmartList<Object>  vals = new SmartList<Object>();

      vals.add(Integer.valueOf(precautionId));
      vals.add(code);
      vals.add(Integer.valueOf(relevanceId));

	   return(vals);
	}

	/**
	 * One index on PrecautionId plus Code; getUniqueIndex gives none.
	 */
	@Override public SmartList<ChildLink> getItems    (        ) { 
      ChildLink tl = new ChildLink();
      tl.addField("PrecautionId" );
      tl.addField("Code" );
      return (SmartList.of(tl)); 
   }

	@Override
   public ChildLink getUniqueIndex(){ return(null); }
   
	/**
	 * Reads nothing, so rows loaded through readFrom keep the defaults of -1, null and -1.
	 */
	@Override  public void readFrom(final DataReader dataReader) throws Exception { }
}
