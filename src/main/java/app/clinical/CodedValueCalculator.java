package app.clinical;

import java.util.ArrayList;

/**	Calculates a value from the values recorded against a set of codes. */

abstract public class CodedValueCalculator {

	/**	Combines the recorded values, keyed by mapping id. Returns null if not possible. */
	protected abstract Double combine (MultiValueMap<String, Double> recordedValues);

	/** List of mapping ids. */
	protected abstract SmartList<String> getCodeIds();

	protected abstract String getScalingCode();

	private SmartList<CodeMapping> resolveCodes () {
		SmartList<CodeMapping> mappings = new SmartList();

		ArrayList<String> ids = getCodeIds();

		for (int i = 0; i < ids.size(); i++) {
			String id = ids.get(i);
			// A missing mapping logs every entity 64 mapping to help diagnosis.
			CodeMapping mapping = CodeMapping.getMappings(id).getSingle();
			if (mapping == null) {
				SmartList<CodeMapping> codes = DatabaseService.getInstance().getAllMappings(64);
				Logger.log("All code mappings: ");
				SmartList.dumpVector(codes);
				Logger.logWarning("Failed to find code mapping for id [ " + id + "]");
			}
			// allow null to be visible.
			mappings.add(mapping);
		}

		return mappings;
	}

	/** Return result of calculation, rounded to the decimal places of the unit if there is one. */
	public Double calculate (MultiValueMap<ReadCode, Double> values) {
		MultiValueMap<String, Double> namedValues = new MultiValueMap();

		ArrayList<CodeMapping> mappings = resolveCodes();

		for (int i = 0; i < mappings.size(); i++) {
			CodeMapping mapping = mappings.get(i);
			if (mapping == null) {
				continue;
			}
			ReadCode code = mapping.toCoding();
			Double named = values.get(code);
			// Values missing from the input are put as null under the mapping id, and combine
			// decides what to do with them.
			namedValues.put(mapping.getMappingId(), named);
		}

		Double value = combine(namedValues);

		if (value != null) {
			NumberValidator scalar = getUnit();

			if (scalar != null) {
				short decimalPlaces = scalar.getDecimalPlaces();
				// For example, 24.567 with one decimal place becomes 24.6.
				value = NumericUtils.roundDouble(value, decimalPlaces);
			}
		}

		return value;
	}

	/** List of source items. */
	public SmartList<ReadCode> getSourceItems () {
		SmartList<ReadCode> codes = new SmartList();
		ArrayList<CodeMapping> mappings = resolveCodes();

		for (int i = 0; i < mappings.size(); i++) {
			if (mappings.get(i) != null) {
				codes.add(mappings.get(i).toCoding());
			}
		}

		return codes;
	}

	/** Number format for the result, from the scaling code. */
	public NumberValidator getUnit () {
		return NumberValidator.fromMapping(CodeMapping.getUniqueCode(getScalingCode()));
	}

	/** Returns a calculator for this type of measurement, or null if there is none. */
	public static CodedValueCalculator forBmi (ReadCode measurement) {
		// Only codes mapped to BMI_OBSERVATION get a calculator.
		if (CodeMapping.hasCodeMapping(measurement.getCode(), "BMI_OBSERVATION")) {
			return new BmiCalculator();
		}

		return null;
	}

	public boolean usesSource(ReadCode unactionedItem) {
		// Mappings are resolved again on each call.
		return getSourceItems().contains(unactionedItem);
	}
}
