/*
 * A time span with start and end times that can report whether it matches a short type code.
 */
package app.clinical;

public interface TimeRange {
    boolean matchesType(short type);

    DateTime getStartTime();

    DateTime getEndTime();
}
