package app.clinical;

/**
 * Tells whether observations (e-Obs: escalations, scoring groups, wards) are in use on this device.
 */
public final class ObsMode
{
	public static boolean isObsEnabled()
	{
		return AppState.isBrigidMode();
	}
}
