/*
 * Supplies new random UUIDs through UUID.randomUUID.
 */
package app.clinical;

import java.util.UUID;

public abstract class UniqueIds {
   public static UUID newUuid() {
      return UUID.randomUUID();
   }
}
