/*
 * Declares four long accessors for start, end, duration and creation times.
 */
package app.clinical;

public interface TimedRecord {

   long getStartMillis();

   long getEndMillis();

   long getDurationMillis();

   long getCreatedMillis();
}
