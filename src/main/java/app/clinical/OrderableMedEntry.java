/*
 * Schema and values for one orderable medication record with nine fields. getChildren lists each
 * field's name and type code, getExtras lists the values, and getUniqueIndex keys records on
 * OrderableMedId, which is also the only attribute. Id fields start at -1 and flags start false.
 */
package app.clinical;

import java.util.HashMap;

public class OrderableMedEntry extends AbstractRecord
{

   //Fields
   private int orderableMedId = -1;
   private boolean fdbeApproved = false;
   private boolean baseFormulationRequired = false;
   private boolean strengthRequired = false;
   private int productSetId = -1;
   private boolean pickListDisplay = false;
   private int genericOrderableMedId = -1;
   private String routeStatusText = null;
   private int routeId = -1;

   @Override
   public void readFrom(DataReader dr) throws Exception
   {
   }

   @Override
   public SmartList<DataTypeInfo> getChildren()
   {
      // The order here matches the order of the values in getExtras, so the two lists must change
      // together. The int fields use type code 3 and the booleans type code 1.
      SmartList<DataTypeInfo> children = new SmartList<DataTypeInfo>();
      children.add( new DataTypeInfo("OrderableMedId", 3));
      children.add( new DataTypeInfo("FDBEApproved", 1));
      children.add( new DataTypeInfo("BaseFormulationRequired", 1));
      children.add( new DataTypeInfo("StrengthRequired", 1));
      children.add( new DataTypeInfo("ProductSetID", 3));
      children.add( new DataTypeInfo("PickListDisplay", 1));
      children.add( new DataTypeInfo("GenericOrderableMedId", 3));
      // RouteStatusText, the one string field, is the only entry built with the longer
      // DataTypeInfo constructor.
      children.add( new DataTypeInfo("RouteStatusText", 0, (long)10, false, false));
      children.add( new DataTypeInfo("RouteId", 3));
      return children;
   }

   @Override
   public HashMap<String,Object> getAttributes()
   {
      HashMap<String,Object> attribs = new HashMap<String,Object>();
      // Only the key that getUniqueIndex uses is exposed as an attribute.
      attribs.put("OrderableMedId", orderableMedId);
      return attribs;
   }

   @Override
   public IndexSpec getUniqueIndex()
   {
      IndexSpec index = new IndexSpec();
      index.addField("OrderableMedId");
      return index;
   }

   @Override
   public SmartList<Object> getExtras()
   {
      SmartList<Object> extras = new SmartList<Object>();
      extras.add(orderableMedId);
      extras.add(fdbeApproved);
      extras.add(baseFormulationRequired);
      extras.add(strengthRequired);
      extras.add(productSetId);
      extras.add(pickListDisplay);
      extras.add(genericOrderableMedId);
      extras.add(routeStatusText);
      extras.add(routeId);
      return extras;
   }

   @Override
   public SmartList<IndexSpec> getItems()
   {
      return null;
   }

   @Override
   public int getRevision()
   {
      return 27;
   }
}
