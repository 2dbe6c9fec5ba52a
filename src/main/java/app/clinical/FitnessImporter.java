/*
 * Pulls fitness readings from the Google Fit history API and turns them into PendingAutoEntry
 * items. fetchItems asks for read access to every MeasurementSpec's data type and checks that the
 * signed-in account has it. It then makes two history reads over the same range: a discrete read
 * for non-metric specs and a daily-bucket aggregate read for metric specs. collectDataPoints
 * groups the points by spec, and toReadings converts them through each spec's NumberValidator,
 * dropping entries that already exist. Each read blocks the calling thread, and a null result
 * means no access or a failed read.
 */
package app.clinical;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.HistoryClient;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.util.AppContextHelper;

public class FitnessImporter extends FitnessPoller
{
	/**
	 * Adds only the specs whose isMetric matches isAggregate, and returns null when none match.
	 * Aggregate reads start at the beginning of from's day so that the first daily bucket covers a
	 * whole day; a from of 14:30 starts at midnight that day.
	 */
	private DataReadRequest buildRequest(boolean isAggregate, DateTime from, DateTime to,
			SmartList<MeasurementSpec> specs)
	{
		long startTime = (isAggregate ? DateTime.startOfDay(from) : from).toMillis();
		long endTime = to.toMillis();
		DataReadRequest.Builder b = new DataReadRequest.Builder();
		int neededDataSourceCount = 0;

		for (int i = 0, size = specs.size(); i < size; i++)
		{
			MeasurementSpec spec = specs.get(i);
			DataType dataType = spec.getDataType();

			if ((spec.isMetric() == isAggregate))
			{
				if (isAggregate)
				{
					b.aggregate(spec.getDataSource(), dataType);
				}
				else
				{
					b.read(dataType);
				}

				neededDataSourceCount++;
			}
		}

		b.setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS);

		if (isAggregate)
		{
			b.bucketByTime(1, TimeUnit.DAYS);
		}

		return neededDataSourceCount == 0 ? null : b.build();
	}

	/**
	 * Metric specs take their points from every daily bucket of the aggregate response, and the
	 * others from the discrete data set; a spec with no points gets no map entry.
	 */
	private MultiValueMap<MeasurementSpec, SmartList<DataPoint>> collectDataPoints(DataReadResponse discResp,
			DataReadResponse aggregatedResp, SmartList<MeasurementSpec> specs)
	{
		final MultiValueMap<MeasurementSpec, SmartList<DataPoint>> dataPoints = new MultiValueMap<>();

		for (int i = 0, size = specs.size(); i < size; i++)
		{
			MeasurementSpec spec = specs.get(i);
			SmartList<DataPoint> pointList = new SmartList<>();
			DataType dataType = spec.getDataType();

			if (spec.isMetric())
			{
				List<Bucket> buckets = aggregatedResp.getBuckets();

				for (int k = 0; k < buckets.size(); k++)
				{
					DataSet dataSet = buckets.get(k).getDataSet(dataType);
					List<DataPoint> points = dataSet.getDataPoints();
					pointList.addAll(points);
				}
			}
			else
			{
				DataSet dataSet = discResp.getDataSet(dataType);
				List<DataPoint> points = dataSet.getDataPoints();
				pointList.addAll(points);
			}

			if (!SmartList.isNullOrEmpty(pointList))
			{
				dataPoints.put(spec, pointList);
			}
		}

		boolean gotData = !MultiValueMap.isNullOrEmpty(dataPoints);
		Logger.log("Got new fitness data: " + gotData);

		return dataPoints;
	}

	public static SmartList<PendingAutoEntry> toReadings(MultiValueMap<MeasurementSpec, SmartList<DataPoint>> dataPoints)
	{
		SmartList<PendingAutoEntry> readings = new SmartList<>();
		ArrayList<MeasurementSpec> specs = SmartList.keysOf(dataPoints);

		for (int i = 0, size = specs.size(); i < size; i++)
		{
			MeasurementSpec spec = specs.get(i);
			SmartList<DataPoint> pointList = dataPoints.get(spec);
			importPoints(readings, spec, pointList);
		}

		removeDiscarded(readings);
		return readings;
	}

	/**
	 * Walks backwards so that removing an entry does not shift the entries still to be checked.
	 */
	private static void removeDiscarded(SmartList<PendingAutoEntry> readings)
	{
		for (int i = readings.size() - 1; i >= 0; i--)
		{
			PendingAutoEntry pending = readings.get(i);

			if (pending.alreadyExists())
			{
				readings.remove(i);
			}
		}
	}

	private FitnessOptions buildOptions(SmartList<MeasurementSpec> specs)
	{
		FitnessOptions.Builder b = FitnessOptions.builder();

		for (int i = 0; i < specs.size(); i++)
		{
			MeasurementSpec spec = specs.get(i);
			DataType dataType = spec.getDataType();
			b.addDataType(dataType, FitnessOptions.ACCESS_READ);
		}

		FitnessOptions options = b.build();
		return options;
	}

	/**
	 * True when the validator's unit is one of the spec's units; a mismatch is logged as a
	 * warning.
	 */
	private static boolean unitsMatch(MeasurementSpec spec, NumberValidator nv)
	{
		ArrayList<String> possibleUnits = spec.getUnits();
		String unitsFromNumberValidator = nv.getUnit();

		boolean match = possibleUnits.contains(unitsFromNumberValidator);

		if (!match)
		{
			String msg = "Units mismatch for " + spec.getUnitLabel() + ", unitsForDataType="
					+ possibleUnits + ", unitsFromNumberValidator=" + unitsFromNumberValidator;
			Logger.logWarning(msg);
		}

		return match;
	}

	/**
	 * A spec with no code, no validator or mismatched units adds nothing. Otherwise each point
	 * becomes one entry, and points in any format other than float or 32-bit int are skipped.
	 */
	private static void importPoints(SmartList<PendingAutoEntry> readings, MeasurementSpec spec,
			SmartList<DataPoint> googleFitDataPoints)
	{
		String codeForReadingType = spec.getUnitLabel();

		if (codeForReadingType == null)
		{
			Logger.log("Can't import readings because there is no code mapping for data type " + spec);
		}
		else
		{
			NumberValidator nv = NumberValidator.forCode(codeForReadingType);

			if (nv == null)
			{
				Logger.log("Missing number validator for code " + codeForReadingType);
			}
			else if (!unitsMatch(spec, nv))
			{
				// do nothing...
			}
			else
			{
				Field field = spec.getField();
				nv.prepare();

				for (int i = 0, size = googleFitDataPoints.size(); i < size; i++)
				{
					DataPoint dp = googleFitDataPoints.get(i);
					TimeUnit unitMilli = TimeUnit.MILLISECONDS;

					long ts = dp.getTimestamp(unitMilli);
					Value val = dp.getValue(field);

					DateTime nowValue = DateTime.fromMillis(ts);
					DateTime startValue = DateTime.fromMillis(dp.getStartTime(unitMilli));
					DateTime endValue = DateTime.fromMillis(dp.getEndTime(unitMilli));

					Logger.log("Data points from: " + startValue + " to: " + endValue);

					float value;
					int format = val.getFormat();

					switch (format)
					{
						case Field.FORMAT_FLOAT:
							value = val.asFloat();
							break;
						case Field.FORMAT_INT32:
							value = val.asInt();
							break;
						default:
							String msg = "Unhandled format " + format + " for dataType " + spec.getDataType();
							Logger.logWarning(msg);
							continue;
					}

					DateTime date;

					// Metric values are dated to the start of their day with precision 1, and
					// today's bucket is skipped. Other values keep their exact timestamp with
					// precision cleared.
					if (spec.isMetric())
					{
						date = DateTime.startOfDay(nowValue);
						date.setPrecision((byte) 1);

						if (date.isToday())
						{
							DataType dataType = spec.getDataType();
							String msg = "Ignoring reading of " + value + " on " + date
									+ " for dataType " + dataType + " because it's today's value.";
							Logger.log(msg);
							continue;
						}
					}
					else
					{
						date = nowValue;
						date.clearPrecision();
					}

					PendingAutoEntry pending = new PendingAutoEntry(date, value, nv);
					readings.add(pending);
				}
			}
		}
	}

	private DataReadResponse readHistory(HistoryClient historyClient, boolean isAggregated, DateTime from,
			DateTime to, SmartList<MeasurementSpec> specs)
	{
		String flavour = isAggregated ? "aggregate" : "discrete";
		DataReadRequest request = buildRequest(isAggregated, from, to, specs);

		// When no spec has this flavour, an empty response is returned instead; collectDataPoints
		// never queries it, because it reads each response only for specs of that flavour.
		if (request == null)
		{
			return new DataReadResponse();
		}

		Logger.log("Polling for " + flavour + " fitness data between " + from + " and " + to);

		Task<DataReadResponse> task = historyClient.readData(request);

		try
		{
			// Waits up to 30 seconds. Any failure or timeout is logged and returns null, which
			// makes fetchItems return null.
			return Tasks.await(task, 30L, TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			Logger.logWarning("Google fit history API request for " + flavour
					+ " data timed out. Exception: " + e.getMessage());
			return null;
		}
	}

	@Override
	public String getServiceName()
	{
		return AppContextHelper.getStringById(R.string.pxfitnessintegrationutilandroidgooglefit_googlefit);
	}

	@Override
	public SmartList<PendingAutoEntry> fetchItems(DateTime from, DateTime to)
	{
		SmartList<PendingAutoEntry> result = null;

		SmartList<MeasurementSpec> specs = MeasurementSpec.getMeasurementSpecs();
		FitnessOptions options = buildOptions(specs);
		GoogleSignInAccount acct = GoogleSignInHelper.getSignInAccount(options);

		if (GoogleSignInHelper.hasExtensionAccess(acct, options))
		{
			HistoryClient histClient = Fitness.getHistoryClient(PxApplication.getCurrentActivity(), acct);

			DataReadResponse discResp = readHistory(histClient, false, from, to, specs);
			DataReadResponse aggregatedResp = readHistory(histClient, true, from, to, specs);

			// Both reads must succeed; otherwise the result stays null.
			if (discResp != null && aggregatedResp != null)
			{
				MultiValueMap<MeasurementSpec, SmartList<DataPoint>> dataPoints = collectDataPoints(discResp,
						aggregatedResp, specs);
				result = toReadings(dataPoints);
			}
		}

		return result;
	}
}
