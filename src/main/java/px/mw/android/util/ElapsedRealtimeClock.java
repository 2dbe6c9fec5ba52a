/*
 * Server-time clock whose device time is SystemClock.elapsedRealtime, milliseconds since boot,
 * unaffected by wall-clock changes.
 */
package px.mw.android.util;

import android.os.SystemClock;

import app.clinical.ServerTimeClock;

public class ElapsedRealtimeClock extends ServerTimeClock {
   @Override
   protected long getDeviceTimeMillis() {
      return SystemClock.elapsedRealtime();
   }

   @Override
   protected boolean isPersistent() {
      return true;
   }
}
