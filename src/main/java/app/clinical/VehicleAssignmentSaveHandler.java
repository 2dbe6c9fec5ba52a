/*
 * Handles the reply to a vehicle-assignment save. When requireIdMatch is set, isValid accepts only
 * a reply whose VehicleUniqueId equals the vehicle's own id; otherwise every reply is accepted.
 * readXml reads SaveSuccessful and, on success, clears the vehicle's dirty flag and stores it in
 * the local database.
 */
package app.clinical;

public class VehicleAssignmentSaveHandler implements ReplyMessage, LookupConstants
{
   private boolean saveSuccessful = true;
   private Vehicle vehicle = null;
   private boolean requireIdMatch = false;

   public VehicleAssignmentSaveHandler(Vehicle vehicle, boolean requireIdMatch)
   {
      this.vehicle = vehicle;
      this.requireIdMatch = requireIdMatch;
   }

   @Override
   public boolean isValid(XmlTag rootElement)
   {
      if (requireIdMatch == false)
         return true;

      String requestUniqueId = rootElement.getAttributeValue("VehicleUniqueId");
      String originalUniqueId = vehicle.getUniqueId();
      // An empty or missing id fails, as does any mismatch; the failure is logged with both ids.
      boolean rc = (StringUtils.isEmpty(requestUniqueId) == false) && (requestUniqueId.equals(originalUniqueId));

      if (rc == false)
         Logger.log("ID received from server [" + requestUniqueId + "] is different to ID on client [" + originalUniqueId + "]");

      return rc;
   }

   @Override
   public void readXml(XmlTag rootElement) throws BookingException
   {
      saveSuccessful = rootElement.getBooleanAttr("SaveSuccessful");
      if (saveSuccessful == true)
      {
         if (vehicle != null)
         {
            // The dirty flag is cleared before the save so that the stored copy is saved as not
            // dirty. A failed reply leaves the vehicle untouched.
            vehicle.setDirty(false);
            DatabaseService.getInstance().saveStorable(vehicle);
         }
      }
   }

   @Override
   public String getTagName()
   {
      return "SaveVehicleAssignmentReply";
   }
}
