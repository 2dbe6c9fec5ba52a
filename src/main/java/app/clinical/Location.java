/*
 * Represents a location record that is read from and written to XML tags, and offers static
 * lookups over stored locations of entity type 57 in DatabaseService. findByUniqueId, getAll and
 * getWithChildren fetch records, and the description lookups and getUniqueIdsWithChildren build on
 * them. getWithChildren walks descendants through addDescendants. Instance state is five fields
 * filled by readFields and written back by writeFields, and the parent id is the one search field.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Comparator;

public final class Location extends RefreshableScreen implements ScrollPositioner {
   private String uniqueId = "";
   private String parentUniqueId = "";
   private String description = "";
   /**
    * -1 is both the default and the value readFields uses when SystemPlaceType is missing; 2 marks
    * a reserved place type.
    */
   private long systemPlaceType = -1;
   private boolean showAdmissionStatus = false;
   public static final KeyExtractor<String, Location> DESCRIPTION_KEY;
   public static final Comparator<Location> DESCRIPTION_ORDER;
   public static final KeyExtractor<String, Location> PARENT_ID_KEY;

   /**
    * Searches type 57 entities by the ancestor's unique id, treats the results as its children and
    * adds them in order; when recursive, it descends depth first into each child before moving to
    * the next.
    */
   private static void addDescendants(SmartList<Location> result, Location ancestor, boolean recursive) {
      String uniqueId = ancestor.getUniqueId();
      ArrayList children = DatabaseService.getInstance().searchEntities(57, uniqueId);
      result.addAll(children);
      if (recursive) {
         int size = children.size();

         for (int i = 0; i < size; i++) {
            Location child = (Location) children.get(i);
            addDescendants(result, child, recursive);
         }
      }
   }

   /**
    * Sorts the fetched list in place by description through DESCRIPTION_ORDER before returning it.
    */
   public static SmartList<Location> getAll() {
      SmartList allEntities = DatabaseService.getInstance().getAllEntities(57);
      allEntities.sortBy(DESCRIPTION_ORDER);
      return allEntities;
   }

   /**
    * An unknown id gives an empty list; otherwise the ancestor comes first, followed by its
    * children, or by all descendants when recursive is set.
    */
   public static SmartList<Location> getWithChildren(String uniqueId, boolean recursive) {
      Location ancestor = findByUniqueId(uniqueId);
      if (ancestor == null) {
         return new SmartList<Location>();
      }
      SmartList<Location> result = SmartList.singleton(ancestor);
      addDescendants(result, ancestor, recursive);
      return result;
   }

   public static String getDescriptionOrUnknown(String uniqueId) {
      return lookupDescription(uniqueId, Localizer.translateSimple("Unknown Location"));
   }

   /**
    * Returns defaultValue for an empty id and for an id that matches no stored location.
    */
   public static String lookupDescription(String uniqueId, String defaultValue) {
      if (!StringUtils.isEmpty(uniqueId)) {
         Location l = findByUniqueId(uniqueId);
         if (l != null) {
            return l.getDescription();
         }
      }
      return defaultValue;
   }

   public static Location findByUniqueId(String uniqueId) {
      return (Location) DatabaseService.getInstance().getEntityById(57, uniqueId);
   }

   /**
    * Without includeChildren, the given id is returned alone and is not checked against stored
    * locations; with it, an unknown id gives an empty list.
    */
   public static SmartList<String> getUniqueIdsWithChildren(String uniqueId, boolean includeChildren, boolean recursive) {
      if (!includeChildren) {
         return SmartList.singleton(uniqueId);
      }
      SmartList<String> locationSearchThese = new SmartList<String>();
      SmartList<Location> locationList = getWithChildren(uniqueId, recursive);

      for (int i = 0; i < locationList.size(); i++) {
         Location location = locationList.get(i);
         locationSearchThese.add(location.getUniqueId());
      }

      return locationSearchThese;
   }

   public void readFields(XmlTag tag) {
      this.uniqueId = tag.getAttributeValue("UniqueId");
      this.parentUniqueId = tag.getAttributeValue("ParentUniqueId");
      this.description = tag.getAttributeValue("Description");
      this.systemPlaceType = tag.getLongOr("SystemPlaceType", -1L);
      this.showAdmissionStatus = tag.getBooleanOr("ShowAdmissionStatus", false);
   }

   /**
    * setLongOffset is given -1, the same value readFields falls back to for SystemPlaceType.
    */
   public void writeFields(XmlTag parent, boolean isPartialData) {
      parent.setStringIfNotEmpty("UniqueId", this.uniqueId);
      parent.setStringIfNotEmpty("ParentUniqueId", this.parentUniqueId);
      parent.setStringIfNotEmpty("Description", this.description);
      parent.setLongOffset("SystemPlaceType", new Long(this.systemPlaceType), -1);
      parent.setYesNo("ShowAdmissionStatus", this.showAdmissionStatus);
   }

   /**
    * The parent id is the only search field.
    */
   @Override
   public SmartList<String> getSearchFields() {
      SmartList<String> searchList = new SmartList<String>();
      searchList.add(this.parentUniqueId);
      return searchList;
   }

   public void applyData(XmlTag tag) {
      this.processXml(tag);
   }

   public XmlTag getData() {
      return this.toSendRecord();
   }

   @Override
   public int getVisibleCount() {
      return 2;
   }

   public boolean isActive() {
      return true;
   }

   public boolean isOnline() {
      return false;
   }

   public boolean isSynchronised() {
      return false;
   }

   public CachedDataSummary getQuery() {
      return null;
   }

   @Override
   public String getPatientUniqueId() {
      return null;
   }

   @Override
   public String getStatusText() {
      return Localizer.translateSimple("Location");
   }

   public String getDescription() {
      return this.description;
   }

   @Override
   public String getTagName() {
      return "Location";
   }

   @Override
   public ClinicalEntity newEmptyInstance() {
      return new Location();
   }

   public String getParentUniqueId() {
      return this.parentUniqueId;
   }

   public boolean isShowAdmissionStatus() {
      return this.showAdmissionStatus;
   }

   public boolean isReservedPlaceType() {
      return this.systemPlaceType == 2L;
   }

   /**
    * 57 is also the entity type passed to every DatabaseService call in this class.
    */
   public int getRevision() {
      return 57;
   }

   @Override
   public boolean hasPendingChanges() {
      return true;
   }

   static {
      DESCRIPTION_KEY = new KeyExtractor<String, Location>() {
         public String keyOf(Location object) {
            return object.getDescription();
         }
      };
      DESCRIPTION_KEY.comparator();
      // Orders locations by description using StringUtils.compareText.
      DESCRIPTION_ORDER = new Comparator<Location>() {
         public int compare(Location o1, Location o2) {
            return StringUtils.compareText(o1.getDescription(), o2.getDescription());
         }
      };
      PARENT_ID_KEY = new KeyExtractor<String, Location>() {
         public String keyOf(Location object) {
            return object.getParentUniqueId();
         }
      };
   }
}
