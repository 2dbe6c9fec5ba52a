package app.clinical;

public class WeightFormatter {

	public static String formatWeight(String value, int decimalPlaces, double lowerLimit, double upperLimit) {
		double weight = parseWeight(value, decimalPlaces);
		return NumberFieldValidator.validateRangeAndDecimals(weight, decimalPlaces, lowerLimit, upperLimit);
	}

	/**
	 * Returns the weight expressed in Kilograms [Kg]. A plain number is taken to
	 * already be in Kg (or in grams if it is 1000 or more); any other input is
	 * parsed as a weight in pounds and converted to Kg.
	 */
	public static double parseWeight(String rawInput, int decimalPlaces) {
		double weightKg;
		String cleanInput = rawInput.trim();

		if(StringUtils.isNumeric(cleanInput)) {
			boolean success = false;
			double weight = 0d;

			try {
				// If the weight is >= 1000, then must be in grams and convert back to kg
				weight = Double.valueOf(cleanInput);
				success = true;

				// A plain number of 1000 or more is taken as grams: "72500" gives 72.5. "999"
				// stays 999 kg. This path returns unrounded.
				if(weight >= 1000d) {
					weight /= 1000d;
				}
			} catch (NumberFormatException ex) {
				success = false;
			}

			if(success) {
				return weight;
			}
		}

		// Otherwise parse it as a weight in pounds
		try {
			weightKg = TextWeightParser.parseWeight(cleanInput);
		} catch (RuntimeException ex) {
			// Unparseable text becomes 0 kg.
			weightKg = 0.0d;
		}

		// 1 kg = 2.2046lb
		weightKg /= 2.2046d;
		// Only the pounds path is rounded: 154 lb gives about 69.85 kg.
		return NumericUtils.roundDouble(weightKg, decimalPlaces);
	}
}
