/*
 * For each entity that is a ScrollPositioner, compares the version stored in a map preference with
 * getVisibleCount. On a mismatch it calls scrollTo with the stored and current values and records
 * the current one. The map, keyed and valued by decimal strings, lives in preference type 11. It
 * is saved at the end even when nothing changed, and the preference is created if absent.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * If a list view's storage version does not match the version returned by its version number
 * method, clears old storage.
 * 
 *
 */
public final class TableVersionMigrator
{    
  
  
  public static void migrate()
  {    
    HashMap<String, String>   map     = new HashMap<String, String>();
    Preference2                 pref    = AppState.findItemByType(11L);
    if (pref != null)
    {
      map = pref.getMap();
    }

    ArrayList<Integer>      entityIds     = DatabaseService.allEntityIds();
    Storable              marker        = null;
    int                     id            = 0;
    int                     size          = entityIds.size();
    for (int i = 0; i < size; i++)
    {
      id      = entityIds.get(i);
      marker  = DatabaseService.entityForId(id);      
      if (marker instanceof ScrollPositioner)
      {
        ScrollPositioner positioner = (ScrollPositioner)marker;        
        // An entity with no stored entry reads -1, which differs from any non-negative count, so
        // it is reset on first run. For example, stored "3" and count 4 call scrollTo(3, 4) and
        // store "4".
        int storeVersion = getStoredVersion(map, id);
        int trueVersion = positioner.getVisibleCount();        
        if (storeVersion != trueVersion)
        {
          AppLogger.logInfo("Version changed for entity ID " + id + " class " + marker.getClass());
          AppLogger.logInfo("Storage version: " + storeVersion + " Code version: " + trueVersion);
          AppLogger.logInfo("Clearing local storage");
          
          // execute reset
          positioner.scrollTo(storeVersion, trueVersion);  
          
          // store new version
          putVersion(map, trueVersion, id);
        }        
      }
    }    

    if (pref == null)
    {
      pref = Preference2.createPreference(11L);    
    }
    
    pref.setMap(map);    
    
    if (!DatabaseService.getInstance().saveStorable(pref))
    {
      AppLogger.reportMessage("Failed to update table version preference!");
    }
  }
  
  
  public static int getStoredVersion(HashMap<String, String> p, int id)
  {
    String s = p.get("" + id);
    if (s == null)
    {
      return -1;
    }
    else
    {
      // Throws NumberFormatException if the stored text is not a number.
      return Integer.parseInt(s);
    }
  }
  
  /**
   * Takes the version before the entity id, the reverse of the order in getStoredVersion.
   */
  private static void putVersion(HashMap<String, String> p, int g, int j)
  {
    p.put("" + j, "" + g);
  }
}
