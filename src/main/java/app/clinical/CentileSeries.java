package app.clinical;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Represents a set of points on the growth chart tracking 
 * a percentile of growth over the lifetime of the child.
 */
public class CentileSeries extends NamedList<DateTime, Float> {

	/**
	 * Creates a new graph line from an existing list of data points.
	 * 
	 * @param name
	 * @param items
	 */
	public CentileSeries(String name, SmartList<Pair<DateTime, Float>> items) {
		super(name, items);
	}
	
	/**
	 * Applies some days offset to every data point so that
	 * it can be stitched together with one of the main 
	 * centile series.
	 * 
	 * @param days
	 */
	private void applyOffset(int days) {
		// The result of shiftBy is not kept, so the shift takes effect only through each stored
		// date object itself.
		ArrayList<Pair<DateTime, Float>> items = getItems();
		for (int i = 0; i < items.size(); ++i) {
			Pair<DateTime, Float> item = items.get(i);
			DateTime date = item.getFirst();
			date.shiftBy(days);
		}
	}
	
	/**
	 * Loads the centile table entitled <i>name</i> for the sex of 
	 * <i>patient</i>, merging in the premature table if the patient 
	 * was born at 37 weeks or earlier, stores the result on 
	 * <i>patient</i> and returns it.<br>
	 * <br>
	 * Returns <b>null</b> if no such table exists.
	 * 
	 * @param patient
	 * @param name
	 * @return
	 */
	private static SmartList<CentileSeries> loadOrBuild(Patient patient, String name) {
		// start with the main table
		SmartList<CentileSeries> result = loadFile(patient, name, 0, false);
		
		if (result != null) {
			// check to see if the patient is premature
			int weeks = patient.getGestationWeeks();
			// A birth at 37 weeks or earlier counts as premature. The offset is the shortfall from
			// 40 weeks in days: a birth at 34 weeks gives (40 - 34) * 7 = 42.
			if (weeks <= 37)  {
				int daysOffset = (40 - weeks) * 7;
				SmartList<CentileSeries> preTable = loadFile(patient, name, daysOffset, true);
				if (preTable != null) {
					// apply the correct offset to the standard (i.e. normal) graph
					applyOffsetToAll(result, daysOffset);
					result = mergeTables(preTable, result);
				}
			}
		}
		// A null result is stored too. load treats a stored null as absent, so it will try the
		// files again on the next call.
		patient.putWithKey(name, result);
		return result;
	}
	
	/**
	 * Merges two sets of centile lines together by joining up
	 * lines with the same name.
	 * 
	 * @param firstTable
	 * @param secondTable
	 * @return
	 */
	private static SmartList<CentileSeries> mergeTables(SmartList<CentileSeries> firstTable, SmartList<CentileSeries> secondTable) {
		// Lines are matched by name. A name present in only one table still yields a line, because
		// combine skips the null side.
		HashMap<String, CentileSeries> firstMap = MultiValueMap.indexBy(firstTable, NamedList.NAME_EXTRACTOR);
		HashMap<String, CentileSeries> secondMap = MultiValueMap.indexBy(secondTable, NamedList.NAME_EXTRACTOR);
		HashSet<String> lineNames = ExtendedHashSet.unionOf(firstMap.keySet(), secondMap.keySet());
		
		SmartList<CentileSeries> result = new SmartList<CentileSeries>();
		// The order of the result follows HashSet iteration, not the column order of the files.
		for (String lineName : lineNames) {
			// Premature points come before standard points within each merged line.
			result.add(combine(lineName, firstMap.get(lineName), secondMap.get(lineName)));
		}
		return result;
	}
	
	/**
	 * Combines the data points of the given CentileSeries objects 
	 * into a new one under a new name. Null lines are skipped.
	 * 
	 * @param name
	 * @param lines
	 * @return
	 */
	public static CentileSeries combine(String name, CentileSeries... lines) {
		// Points are appended in argument order, with no sorting and no removal of repeated dates.
		SmartList<Pair<DateTime, Float>> items = new SmartList<Pair<DateTime,Float>>();
		for (int i = 0; i < lines.length; ++i) {
			CentileSeries line = lines[i];
			if (line != null) {
				items.addAll(line.getItems());
			}
		}
		return new CentileSeries(name, items);
	}
	
	/**
	 * Returns the name of the file that has the contents of the 
	 * expected centile table, or an empty string for an unknown gender.
	 * 
	 * @param key
	 * @param gender
	 * @param premature
	 * @return
	 */
	public static String buildCacheFileName(String key, String gender, boolean premature) {
		StringBuilder sb = StringBuilders.newBuilder(); 
		sb.append("centile");
		// Only the codes "F" and "M" produce a file name. Any other code gives an empty name.
		if (gender.equals("F")) {
			sb.append("_female");
		}
		else if (gender.equals("M")) {
			sb.append("_male");
		}
		else {
			StringBuilders.wipe(sb);
			return "";
		}
		String underscoredName = FileUtils.toUnderscoredName(key);
		sb.append("_").append(underscoredName);
		// For a premature female table the name takes the form centile_female_<underscored
		// key>_pre.
		if (premature) {
			sb.append("_pre");
		}
		String fileName = StringBuilders.toStringAndWipe(sb);
		return fileName;
	}
	
	/**
	 * Returns the centile table for <i>diag</i> stored on <i>patient</i>, 
	 * loading it first if it is not stored yet.
	 * 
	 * @param patient
	 * @param diag
	 * @return
	 */
	public static SmartList<CentileSeries> load(Patient patient, Diagnosis diag) {
		String key = diag.getReadCode();
		// Tables are cached on the patient under the diagnosis cache key, which is also the key
		// used to build the file name.
		SmartList<CentileSeries> result = patient.getWithKey(key);
		if (result == null) {
			result = loadOrBuild(patient, key);
		}
		return result;
	}
	
	/**
	 * Extracts the contents of <i>is</i> as a table of centile data
	 * that begins on <i>patientBirthDate</i>.
	 * 
	 * @param patientBirthDate
	 * @param is
	 * @param daysOffset
	 * @return
	 */
	private static SmartList<CentileSeries> parseTable(DateTime patientBirthDate, InputStream is, int daysOffset) {
		SmartList<String> lines = FileUtils.readLines(is);
		// The first line holds the column headings, and each heading gets its own series.
		SmartList<String> rowArray = StringUtils.split(lines.first(), "\t");
		rowArray.trimAll();
		
		SmartList<CentileSeries> result = new SmartList<CentileSeries>();
		for (int i = 0; i < rowArray.size(); ++i) {
			String rowHeading = rowArray.get(i);
			result.add(new CentileSeries(rowHeading, new SmartList<Pair<DateTime, Float>>()));
		}
		
		for (int i = 1; i < lines.size(); ++i) {
			SmartList<String> line = StringUtils.split(lines.get(i), "\t");
			// Column 0 is a day count from birth plus daysOffset. Rows that land before birth are
			// dropped: with an offset of 42, a row at day -50 gives -8 and is skipped.
			int daysSinceBirth = line.parseIntAt(0) + daysOffset;
			if (daysSinceBirth >= 0) {
				DateTime date = DateTime.offsetBy(patientBirthDate, daysSinceBirth, Calendar.DAY_OF_YEAR);
				for (int j = 1; j < line.size(); ++j) {
					Float value = line.parseFloatAt(j);
					Pair<DateTime, Float> data = new Pair<DateTime, Float>(DateTime.truncate(date), value); 
					// Value column j goes to series j - 1 because column 0 holds the day. Each row
					// must therefore carry no more value columns than there are headings.
					result.get(j - 1).addItem(data);
				}
			}
		}
		
		return result;
	}

	/**
	 * Opens the centile table file named by <i>key</i> for the gender 
	 * of <i>patient</i> and parses it.<br>
	 * <br>
	 * If no file is found, null is returned.
	 * 
	 * @param patient
	 * @param key
	 * @param daysOffset
	 * @param premature
	 * @return
	 */
	private static SmartList<CentileSeries> loadFile(Patient patient, String key, int daysOffset, boolean premature) {
		String gender = patient.getGenderCode();
		DateTime birthDate = patient.getBirthDate();
		String fileName = buildCacheFileName(key, gender, premature);
		InputStream is = FileStore2.getInstance().openStream(fileName, ".txt");
		// A missing file gives null, which loadOrBuild passes on unchanged.
		if (is == null) {
			return null;
		}
		return parseTable(birthDate, is, daysOffset);
	}

	/**
	 * Offsets all the series values 
	 * 
	 * @param series
	 * @param daysOffset
	 */
	private static void applyOffsetToAll(SmartList<CentileSeries> series, int daysOffset) {
		for (int j = 0; j < series.size(); j++) {
			CentileSeries centileSeries = series.get(j);
			centileSeries.applyOffset(daysOffset);
		}
	}
	
	/**
	 * Returns the earliest and latest dates of this data series 
	 * as a pair. 
	 * 
	 * @return
	 */
	public Pair<DateTime, DateTime> getBounds() {
		return DateTime.spanOf(Pair.firstsOf(getItems()));
	}
}
