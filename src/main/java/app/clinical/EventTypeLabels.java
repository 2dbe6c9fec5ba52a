/*
 * Maps a numeric severity to a localised label: 0, 1 and 2 give chronic, minor and major episodes,
 * and 10, 11 and 12 give the same three as events.
 */
package app.clinical;

public final class EventTypeLabels
{
	public static String labelFor(int severity)
	{
		switch (severity)
		{
			case 2:
				return Localizer.translateSimple("Major Episode");
			case 1:
				return Localizer.translateSimple("Minor Episode");
			case 0:
				return Localizer.translateSimple("Chronic Episode");
			case 12:
				return Localizer.translateSimple("Major Event");
			case 11:
				return Localizer.translateSimple("Minor Event");
			case 10:
				return Localizer.translateSimple("Chronic Event");
			// Any other value logs a warning and returns an empty string.
			default:
				Logger.logWarning("Unknown severity");
				return "";
		}
	}
}
