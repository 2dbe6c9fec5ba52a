/*
 * Static helpers: one turns navigation ids into localized names, one tests whether an id string is
 * usable, and a pair copies a postal address between an XmlTag and any Addressable. The address
 * pair uses the same nine attribute names, so writeAddress followed by readAddress restores each
 * field, and fields that were empty read back as empty.
 */
package app.clinical;

public final class NavigationUtils implements LookupConstants {

	/** Convert individual patient navigation ids into a defined text
	* descriptor.
	*/
	public static String getNavigationName(int input) {
		// Ids 51 to 57 name patient record tabs and 71 to 76 name screens, each translated with a
		// context that tells the two groups apart; for example 54 gives the translated
		// "Medication" tab name.
		switch (input) {
		// Patient record tabs:
		case 51:
			return Localizer.translateInContext("Summary", "Patient record tab name");

		case 52:
			return Localizer.translateInContext("Full Record", "Patient record tab name");

		case 53:
			return Localizer.translateInContext("Allergies", "Patient record tab name");

		case 54:
			return Localizer.translateInContext("Medication", "Patient record tab name");

		case 55:
			return Localizer.translateInContext("Documents", "Patient record tab name");

		case 56:
			return Localizer.translateInContext("Vaccinations", "Patient record tab name");

		case 57:
			return Localizer.translateInContext("Lab Results", "Patient record tab name");

		// Screens:
		case 72:
			return Localizer.translateInContext("Patients", "Screen name");

		case 75:
			return Localizer.translateInContext("Appointments", "Screen name");

		case 73:
			return Localizer.translateInContext("Escalations", "Screen name");

		case 74:
			return Localizer.translateInContext("Tasks", "Screen name");

		case 76:
			return Localizer.translateInContext("Settings", "Screen name");

		case 71:
			return Localizer.translateInContext("Covid-19 Vaccination", "Screen name");

		default:
			// Any other id is logged and gets the fixed text "Unknown", which is not passed
			// through the translator.
			Logger.logWarning("Unhandled navigation action: " + input);
			return "Unknown";
		}
	}

	public static boolean isValidId(String source) {
		// An id is valid only if it is non-blank and is neither "-1" nor the string
		// ffffffffffffffff, the value GoalMethodPerform reads when its goal method id is missing.
		return(!StringUtils.isBlank(source) && !source.equals("-1")
			&& !source.equals("ffffffffffffffff"));
	}

	public static void readAddress(XmlTag source, Addressable owner) {
		// Missing attributes become empty strings, so every setter on the owner is called and
		// overwrites any earlier value.
		String houseNumber = source.getAttributeOrEmpty("HouseNumber");
		String road = source.getAttributeOrEmpty("Road");
		String locality = source.getAttributeOrEmpty("Locality");
		String postTown = source.getAttributeOrEmpty("PostTown");
		String county = source.getAttributeOrEmpty("County");
		String postCode = source.getAttributeOrEmpty("PostCode");
		String houseName = source.getAttributeOrEmpty("HouseName");
		String community = source.getAttributeOrEmpty("Community");
		String neighbourhood = source.getAttributeOrEmpty("Neighbourhood");

		owner.setHouseNumber(houseNumber);
		owner.setHouseName(houseName);
		owner.setRoad(road);
		owner.setLocality(locality);

		owner.setPostTown(postTown);
		owner.setPostCode(postCode);
		owner.setCounty(county);
		owner.setCommunity(community);
		owner.setNeighbourhood(neighbourhood);
	}

	public static void writeAddress(XmlTag target, Addressable owner) {
		final String houseName = owner.getHouseName();
		final String houseNumber = owner.getHouseNumber();
		final String road = owner.getRoad();
		final String locality = owner.getLocality();
		final String postTown = owner.getPostTown();
		final String postCode = owner.getPostCode();
		final String county = owner.getCounty();
		final String community = owner.getCommunity();
		final String neighbourhood = owner.getNeighbourhood();

		// Empty parts are skipped, so a sparse address writes only the attributes it has.
		target.setStringIfNotEmpty("HouseNumber", houseNumber);
		target.setStringIfNotEmpty("Road", road);
		target.setStringIfNotEmpty("Locality", locality);

		target.setStringIfNotEmpty("PostTown", postTown);
		target.setStringIfNotEmpty("County", county);
		target.setStringIfNotEmpty("PostCode", postCode);
		target.setStringIfNotEmpty("HouseName", houseName);
		target.setStringIfNotEmpty("Community", community);
		target.setStringIfNotEmpty("Neighbourhood", neighbourhood);
	}
}
