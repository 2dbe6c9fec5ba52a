package app.clinical;

/**
 * GS1 Barcode
 *
 * Handle GS1 barcode strings commonly found on medication products.
 * <p>
 * For a quick reference and overview see:
 * https://en.wikipedia.org/wiki/GS1-128
 *
 */
public class Gs1Barcode {

	// values parsed from the id
	private String gtin = "";
	private String serial = "";
	private DateTime expiryDate = null;
	private String batch = "";

	/**
	 * Construct a stub object intended for parsing barcodes.
	 * Code must use Gs1Barcode.parse().
	 */
	private Gs1Barcode () {
	}

	/**
	 * Parse a GS1 barcode into its basic constituent parts (AI - Application Identifiers).
	 * <p>
	 * Stops parsing at the first error and returns null.
	 * It will not attempt to interpret the meaning of the Application Identifiers except for
	 * storing them into the corresponding attributes.
	 *
	 * @param barcodes - A list barcodes to be parsed
	 * @return - Gs1Barcode object containing fields parsed from the barcodes, or null if one
	 *           or more errors occurred.
	 */
	public static Gs1Barcode parse (final SmartList<String> barcodes) {
		// A null list throws here. An empty list returns an object with "" for gtin, serial and
		// batch and a null expiry date.
		final int barcodeCount = barcodes.size();
		final Gs1Barcode barcode = new Gs1Barcode();

		// Take one barcode at a time, parsing all the application identifiers before moving onto the next one
		for (int barcodeIndex = 0; barcodeIndex < barcodeCount; barcodeIndex++) {

			// Each barcode is parsed on its own, so an AI repeated in a later barcode overwrites
			// the value stored from an earlier one.
			String remainingCode = barcodes.get(barcodeIndex);

			// Every pass removes the AI and its value from the front, so the loop ends once the
			// string is fully consumed.
			while (!StringUtils.isEmpty(remainingCode)) {

				// Parse the first two characters of the code (i.e. the AI)
				final String nextAi = readSegment(remainingCode, 0, 2);
				// Fewer than two characters left cannot form an AI, so the whole parse fails.
				if (nextAi == null) {
					return null;
				}

				if (hasFixedLength(nextAi)) {
					// read the right number of characters for the current AI
					final int endIndex = fixedLength(nextAi) + 2;
					final String applicationIdentifierValue = readSegment(remainingCode, 2, endIndex);
					if (applicationIdentifierValue == null) {
						return null;
					}

					// Store the value of the AI in the appropriate field of the Barcode object
					if (!barcode.storeComponent(nextAi, applicationIdentifierValue)) {
						// Any single failure discards every field already parsed, because the
						// caller only gets null.
						return null;
					}

					remainingCode = remainingCode.substring(endIndex);

				} else if (isVariableLength(nextAi)) {
					// variable length Application identifiers must be the last one in the barcode data.
					if (!barcode.storeComponent(nextAi, remainingCode.substring(2))) {
						return null;
					}
					// end of current barcode reached - move the next one, if any.
					remainingCode = "";

				} else {
					// Only the AIs known to fixedLength are accepted. Any other AI fails the
					// parse, and the rest of the string is never examined.
					Logger.log("Unexpected componentType " + nextAi);
					return null;
				}
			}
		}
		return barcode;
	}

	// not a valid application identifier
	private static final int INVALID_AI = -1;

	// application identifier has variable length
	private static final int VARIABLE_LENGTH = Integer.MAX_VALUE;

	/**
	 * Return the character length of the value of the given application identifier
	 *
	 * @param identifier - The application identifier
	 * @return - Number of characters of the identifier's value, VARIABLE_LENGTH for variable length
	 *                   identifiers or INVALID_AI if the supplied identifier is not supported.
	 */
	private static int fixedLength (final String identifier) {

		if (identifier.equals("01")) {
			// GTIN
			return 14;
		} else if (identifier.equals("17")) {
			// Expiry date
			return 6;
		} else if (identifier.equals("10")) {
			// Batch number, variable length so the final component.
			return VARIABLE_LENGTH;
		} else if (identifier.equals("21")) {
			// Serial number
			return VARIABLE_LENGTH;
		} else {
			return INVALID_AI;
		}
	}

	/**
	 * Returns true if the given AI is a fixed length Application Identifier.
	 *
	 * @param identifier - Application Identifier to be inspected
	 * @return  - true if the given code is for a fixed length identifier.
	 */
	private static boolean hasFixedLength (final String identifier) {
		final int len = fixedLength(identifier);
		// Both sentinels must be excluded. Otherwise VARIABLE_LENGTH would be used as a character
		// count, and INVALID_AI would give an end index of 1.
		return len != VARIABLE_LENGTH && len != INVALID_AI;
	}

	/**
	 * Returns true if the given identifier has a variable length value
	 *
	 * @param identifier - Application Identifier to be inspected
	 * @return - true if the given code is for a variable length Application Identifier
	 */
	private static boolean isVariableLength (final String identifier) {
		return fixedLength(identifier) == VARIABLE_LENGTH;
	}

	/**
	 * Safely attempts to read a substring from a supplied String.
	 *
	 * @param str - The string to be read
	 * @param from - Start offset
	 * @param to - End offset.
	 * @return - The sub string of the given text delimited by the given start and end positions,
	 *           or null if the string is too short.
	 */
	private static String readSegment (final String str, final int from, final int to) {

		final int length = str.length();

		// Only the end is checked, so callers must pass from <= to.
		if (length < to) {
			Logger.log("Trying to read to " + to + " but the length is only " + length + " for value: " + str);
			return null;
		}

		return str.substring(from, to);
	}

	/**
	 * Set the value of the field given the AI and the its string value
	 *
	 * @param identifier - AI string value
	 * @param strValue - The value of the AI passed as a string
	 * @return  - true if the storage is successful otherwise will return false
	 */
	private boolean storeComponent (final String identifier, final String strValue) {

		if (identifier.equals("17")) {

			//Expiry date

			// a day of 00 stands for the whole month, so the last day of that month is used
			if (strValue.endsWith("00")) {
				// A value of the form YYMM00 becomes YYMM01, the first of the month, before the
				// day is moved to the month's end.
				final String dateFormatted = StringUtils.substringSafe(strValue,0,4) + "01";
				final DateTime dateParsed = DateTime.parse(dateFormatted);

				if (dateParsed == null) {
					Logger.log("Unable to parse date from " + strValue);
					return false;
				}

				// Set the day to last day of month: add one month, then go back one day
				this.expiryDate = DateTime.copyOf(dateParsed);
				this.expiryDate.add(1, 2);
				this.expiryDate.add(-1, 5);

			} else {
				// The date given in AI (17) is taken to also be the actual day
				this.expiryDate = DateTime.parse(strValue);

				// A value that cannot be parsed leaves expiryDate null and fails the whole parse.
				if (this.expiryDate == null) {
					Logger.log("Unable to parse date from " + strValue);
					return false;
				}
			}


		} else if (identifier.equals("21")) {
			//Serial number

			this.serial = strValue;

		} else if (identifier.equals("01")) {
			//GTIN

			this.gtin = strValue;

		} else if (identifier.equals("10")) {
			//Batch number

			this.batch = strValue;

		} else {
			// This is reached only if fixedLength and this method disagree on which AIs exist. The
			// two lists must be kept in step.
			Logger.log("Unexpected component: " + identifier);
			return false;
		}
		return true;
	}

	public String getBatch () {
		return this.batch;
	}

	public DateTime getExpiryDate () {
		return this.expiryDate;
	}

	public String getGtin () {
		return this.gtin;
	}

	public String getSerial () {
		return this.serial;
	}

}
