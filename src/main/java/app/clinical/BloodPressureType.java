/*
 * Pairs each blood pressure reading type with the keys of its systolic and diastolic values and a
 * localized label for display. Constants pass two, three or four arguments. The shorter
 * constructors chain to the four-argument one, filling in fieldPair as true and average as false,
 * and only the two keys end up in fields.
 */
package app.clinical;

public enum BloodPressureType
{
	UNSPECIFIED("BLOOD_PRESSURE_SYSTOLIC", "BLOOD_PRESSURE_DIASTOLIC"),
	SITTING("SITTING_BLOOD_PRESSURE_SYSTOLIC", "SITTING_BLOOD_PRESSURE_DIASTOLIC"),
	STANDING("STANDING_BLOOD_PRESSURE_SYSTOLIC", "STANDING_BLOOD_PRESSURE_DIASTOLIC", false),
	LYING("LYING_BLOOD_PRESSURE_SYSTOLIC", "LYING_BLOOD_PRESSURE_DIASTOLIC", false),
	AVERAGE_24HR("AVERAGE_24HR_BLOOD_PRESSURE_SYSTOLIC", "AVERAGE_24HR_BLOOD_PRESSURE_DIASTOLIC", true, true),
	AVERAGE_HOME("AVERAGE_HOME_BLOOD_PRESSURE_SYSTOLIC", "AVERAGE_HOME_BLOOD_PRESSURE_DIASTOLIC", true, true),
	AVERAGE_DAY_INTERVAL("AVERAGE_DAY_INTERVAL_BLOOD_PRESSURE_SYSTOLIC", "AVERAGE_DAY_INTERVAL_BLOOD_PRESSURE_DIASTOLIC", false, true),
	AVERAGE_NIGHT_INTERVAL("AVERAGE_NIGHT_INTERVAL_BLOOD_PRESSURE_SYSTOLIC", "AVERAGE_NIGHT_INTERVAL_BLOOD_PRESSURE_DIASTOLIC", false, true),
	AMBULATORY("AMBULATORY_BLOOD_PRESSURE_SYSTOLIC", "AMBULATORY_BLOOD_PRESSURE_DIASTOLIC"),
	;

	private String systolicKey = "";
	private String diastolicKey = "";
	/**
	 * Used by UNSPECIFIED, SITTING and AMBULATORY, and chains with fieldPair set to true.
	 */
	private BloodPressureType(String systolicKey, String diastolicKey)
	{
		this(systolicKey, diastolicKey, true);
	}
	public String getDescription()
	{
		// Each of the nine constants has its own branch, and all are translated with the same
		// context note. The last branch is reached only by a constant added without a branch here;
		// it logs a warning and returns an empty label.
		if(this==UNSPECIFIED)
			return Localizer.translateInContext("Standard", "This is the type of blood pressure reading");
		else if(this==SITTING)
			return Localizer.translateInContext("Sitting", "This is the type of blood pressure reading");
		else if(this==STANDING)
			return Localizer.translateInContext("Standing", "This is the type of blood pressure reading");
		else if(this==LYING)
			return Localizer.translateInContext("Lying", "This is the type of blood pressure reading");
		else if(this==AVERAGE_24HR)
			return Localizer.translateInContext("Average 24 hour", "This is the type of blood pressure reading");
		else if(this==AVERAGE_HOME)
			return Localizer.translateInContext("Average home", "This is the type of blood pressure reading");
		else if(this==AVERAGE_DAY_INTERVAL)
			return Localizer.translateInContext("Average day interval", "This is the type of blood pressure reading");
		else if(this==AVERAGE_NIGHT_INTERVAL)
			return Localizer.translateInContext("Average night interval", "This is the type of blood pressure reading");
		else if(this==AMBULATORY)
			return Localizer.translateInContext("Ambulatory", "This is the type of blood pressure reading");
		else
		{
			Logger.logWarning("Unknown description for BP type "+name());
			return "";
		}
	}
	public String getDiastolicKey()
	{
		return diastolicKey;
	}
	public String getSystolicKey()
	{
		return systolicKey;
	}
	/**
	 * Used directly by STANDING and LYING with false, and chains with average set to false.
	 */
	private BloodPressureType(String systolicKey, String diastolicKey, boolean fieldPair)
	{
		this(systolicKey, diastolicKey, fieldPair, false);
	}
	/**
	 * Ends the constructor chain by setting the two keys that the getters return.
	 */
	private BloodPressureType(String systolicKey, String diastolicKey, boolean fieldPair, boolean average)
	{
		this.systolicKey = systolicKey;
		this.diastolicKey = diastolicKey;
	}
}
