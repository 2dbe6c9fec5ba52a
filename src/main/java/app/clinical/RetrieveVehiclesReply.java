/*
 * Reads Vehicle elements from a reply and stores them all, then re-initialises Vehicle when
 * storing them changed which vehicle is current.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Used to deliver entries from the Vehicle table.
 */
public class RetrieveVehiclesReply implements ReplyMessage, LookupConstants
{
  @Override
  public void readXml(XmlTag tag) throws BookingException
  {
    ArrayList<XmlTag> vehicleTags = tag.getChildrenNamed("Vehicle");
    final int size = vehicleTags.size();
    final SmartList<ClinicalEntity> vehicles = new SmartList<ClinicalEntity>(size);
    for (int i = 0; i < size; i ++)
    {
      final XmlTag vehicleTag = vehicleTags.get(i);
      final ClinicalEntity vehicle = new Vehicle();
      vehicle.processXml(vehicleTag);
      vehicles.add(vehicle);
    }

    // Comparing the current unique id before and after storeAll means Vehicle.init runs only when
    // the stored list changed the current vehicle.
    final String oldSelected = Vehicle.currentUniqueId();
    DatabaseService.getInstance().storeAll(61, vehicles);
    final String newSelected = Vehicle.currentUniqueId();

    if (!ArrayUtils.equalsNullable(oldSelected, newSelected))
    {
      Vehicle.init();
    }
  }

  @Override
  public String getTagName()
  {
    return "RetrieveVehiclesReply";
  }

  @Override
  public boolean isValid(XmlTag tag)
  {
    return true;
  }
}
