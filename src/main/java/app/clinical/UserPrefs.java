package app.clinical;

import java.util.HashMap;
import java.util.Objects;

/**
* Holds user display preferences as key/value pairs and saves them on every change.
*/
public class UserPrefs
{
   /** Stores raw preference values under stable preference-key names. */
   private HashMap<String,String> values;

   /**
   * Builds the choices for the primary display name.
   */
   static public PairList<String> fullNameOptions()
   {
      SmartList<KeyValueItem<String, String>> options = new SmartList<KeyValueItem<String, String>>();
      // These keys are the stored PrimaryDisplay values, and isBedPrimary compares against
      // "PatientBed".
      options.add(new KeyValueItem("PatientFullName", Localizer.translateInContext("Name", "Patient's full name")));
      options.add(new KeyValueItem("PatientBed", Localizer.translateInContext("Bed", "Name of patient's bed and location")));
      return new PairList<String>(options);
   }

   /**
   * Builds the choices for patient summary columns.
   */
   static public PairList<String> summaryOptions()
   {
      SmartList<KeyValueItem<String, String>> options = new SmartList<KeyValueItem<String, String>>();
      options.add(new KeyValueItem("PatientName", Localizer.translateSimple("Patient Name")));
      options.add(new KeyValueItem("BedNumber", Localizer.translateSimple("Bed")));
      options.add(new KeyValueItem("LatestScore", Localizer.translateSimple("Latest Score")));
      options.add(new KeyValueItem("ObsDue", Localizer.translateSimple("Observations Due")));
      return new PairList<String>(options);
   }

   /**
   * Returns the saved preferences, or an empty preference set when none have been stored.
   */
   static public UserPrefs loadPrefs()
   {
      UserPrefs prefs = new UserPrefs();
      // Preferences live in the item of type 39L, which is the same type persist writes to.
      Preference2 item = AppState.findItemByType(39L);
      if (item != null)
      {
         prefs.values = item.getMap();
      }
      return prefs;
   }

   public void setValue(String r_key, String p_value)
   {
      // Every change is saved immediately.
      values.put(r_key, p_value);
      persist();
   }

   public void setOrClear(String r_key, String p_value)
   {
      // An empty value removes the key instead of storing it.
      if (StringUtils.isEmpty(p_value))
      {
         removeValue(r_key);
      }
      else
      {
         setValue(r_key, p_value);
      }
   }

   public void setReference(String r_key, ClinicalEntity r_entity)
   {
      if (r_entity == null)
      {
         removeValue(r_key);
      }
      else
      {
         // Entities are stored by unique id and read back through getRecord.
         setValue(r_key, r_entity.getUniqueId());
      }
   }

   /**
   * Returns a stored string preference, or null when the key has no saved value.
   */
   public String getValue(String r_key)
   {
      return values.get(r_key);
   }

   @Override
   public boolean equals(Object p_object)
   {
      if (this == p_object)
      {
         return true;
      }
      else if ((p_object == null) || (UserPrefs.class != p_object.getClass()))
      {
         return false;
      }
      UserPrefs other = (UserPrefs)p_object;
      return Objects.equals(values, other.values);
   }

   /**
   * Returns a stored string preference, using the supplied fallback when the key has no saved value.
   */
   public String getValueOrDefault(String r_key, String r_default)
   {
      String result = getValue(r_key);
      if (result != null)
      {
         return result;
      }
      return r_default;
   }

   /**
   * Retrieves an entity by the stored identifier for a preference key, returning null for unset identifiers.
   */
   public <T extends Storable> T getRecord(String r_key, int p_type)
   {
      // A missing key is read as an empty id and goes through the same unset check as a stored id.
      String id = getValueOrDefault(r_key, "");
      if (ClinicalEntity.isUniqueIdUnset(id))
      {
         return null;
      }
      return DatabaseService.getInstance().getEntityById(p_type, id);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(values);
   }

   /**
   * Deletes a stored preference and persists the updated preference collection.
   */
   public void removeValue(String r_key)
   {
      values.remove(r_key);
      persist();
   }

   /**
   * Writes the in-memory preference map to the shared user-preferences item.
   */
   public void persist()
   {
      Preference2 item = AppState.findItemByType(39L);
      if (item == null)
      {
         // The first save creates the preference item.
         item = Preference2.createPreference(39L);
      }
      item.setMap(values);
      AppState.saveItem(item);
   }

   /**
   * Returns whether bed identification should be the preferred display name.
   */
   public boolean isBedPrimary()
   {
      // With no stored value the name is primary. Only an explicit "PatientBed" makes the bed
      // primary.
      String pref = getValueOrDefault("PrimaryDisplay", "PatientFullName");
      return pref.equals("PatientBed");
   }

   public UserPrefs()
   {
      values = new MultiValueMap<String,String>();
   }

}
