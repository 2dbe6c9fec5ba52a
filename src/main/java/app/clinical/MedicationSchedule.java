/*
 * Represents one dosing entry of a hospital medication, read from and written to "MedSchedule" XML
 * tags through readFields and writeFields. fromXmlList builds one schedule per child tag and links
 * each to the given medication. appendDoseText later reads that medication's unit when it renders
 * the dose as HTML-encoded text. The medication link is held either strongly or weakly, depending
 * on a feature flag.
 */
package app.clinical;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class MedicationSchedule extends ClinicalEntity
{
	/**
	 * Numeric fields start at -1 and object fields at null until readFields fills them.
	 */
	private int day = -1;
	private DateTime time = null;
	private double dose = -1;
	private double doseMax = -1;
	private String freeTextDose = null;
	private DoseByMeasurement doseByMeasurement = null;
	private WeakReference<HospitalMedication> medicationRef = null;
	private HospitalMedication medication = null;
	private double doseLimit = -1;
	private long doseLimitPeriod = -1;
	private long doseLimitInterval = -1;
	private long maxAdmins = -1;

	private String getDisplayFreeTextDose()
	{
		// Outside online non-demo mode the stored text is shown as is; otherwise a lookup
		// description keyed by this schedule's unique id is appended.
		return AccessRules.isOnlineNotDemo() ? Drug.appendLookupDescription(freeTextDose, "HospitalMedSchedule " + getUniqueId()) : freeTextDose;
	}

	public static SmartList<MedicationSchedule> fromXmlList(XmlTag xmlTag, HospitalMedication medication)
	{
		SmartList<MedicationSchedule> list = new SmartList<>();
		ArrayList<XmlTag> childrenNamed = xmlTag.getChildrenNamed("MedSchedule");
		int size = childrenNamed.size();
		for (int i = 0; i < size; i++)
		{
			XmlTag scheduleTag = childrenNamed.get(i);
			MedicationSchedule schedule = new MedicationSchedule();
			schedule.processXml(scheduleTag);
			schedule.setMedication(medication);
			list.add(schedule);
		}
		return list;
	}

	public static void writeList(SmartList<MedicationSchedule> schedules, XmlTag medSchedulesTag, boolean allData)
	{
		int size = schedules.size();
		for (int i = 0; i < size; i++)
		{
			MedicationSchedule schedule = schedules.get(i);
			XmlTag scheduleTag = schedule.toRecord(allData);
			medSchedulesTag.addChildTag(scheduleTag);
		}
	}

	@Override
	public String getTagName()
	{
		return "MedSchedule";
	}

	@Override
	public ClinicalEntity newEmptyInstance()
	{
		return new MedicationSchedule();
	}

	@Override
	public void readFields(XmlTag xmlTag)
	{
		day = xmlTag.getInt("Day");
		String timeStr = xmlTag.getAttributeValue("Time");
		// A missing or blank Time attribute leaves time null, and writeFields then omits it.
		time = StringUtils.isBlank(timeStr) ? null : DateTime.parseTime(timeStr);
		dose = xmlTag.getDouble("Dose");
		doseMax = xmlTag.getDouble("DoseMax");
		freeTextDose = xmlTag.getAttributeValue("FreeTextDose");
		ArrayList<XmlTag> doseByMeasurementTags = xmlTag.getChildrenNamed("DoseByMeasurement");
		if (doseByMeasurementTags.size() > 0)
		{
			if (doseByMeasurementTags.size() > 1)
			{
				AppLogger.reportMessage("Found " + doseByMeasurementTags.size() + " tags with name DoseByMeasurement - only using first one.");
			}
			// Only the first DoseByMeasurement child is loaded and any extra ones are reported.
			// With no such child, the field keeps its current value.
			XmlTag doseByMeasurementTag = doseByMeasurementTags.get(0);
			doseByMeasurement = new DoseByMeasurement();
			doseByMeasurement.load(doseByMeasurementTag);
		}
		doseLimit = xmlTag.getDouble("DoseLimit");
		doseLimitPeriod = xmlTag.getLong("DoseLimitPeriod");
		doseLimitInterval = xmlTag.getLong("DoseLimitInterval");
		maxAdmins = xmlTag.getLong("MaxAdmins");
	}

	@Override
	public void writeFields(XmlTag xmlTag, boolean allData)
	{
		xmlTag.setInt("Day", day);
		// Time and free-text dose are written only when present, so a read-write round trip adds
		// no empty attributes.
		if (time != null)
		{
			xmlTag.setAttribute("Time", time.toRawString());
		}
		xmlTag.setDouble("Dose", dose);
		xmlTag.setDouble("DoseMax", doseMax);
		if (!StringUtils.isBlank(freeTextDose))
		{
			xmlTag.setAttribute("FreeTextDose", freeTextDose);
		}
		if (doseByMeasurement != null)
		{
			doseByMeasurement.save(xmlTag);
		}
		xmlTag.setDouble("DoseLimit", doseLimit);
		xmlTag.setLong("DoseLimitPeriod", doseLimitPeriod);
		xmlTag.setLong("DoseLimitInterval", doseLimitInterval);
		xmlTag.setLong("MaxAdmins", maxAdmins);
	}

	public void appendDoseText(StringBuilder dosePart)
	{
		// The unit is read before the branch, so a medication must be reachable even when no unit
		// is printed.
		String unit = getMedication().getUnitOfMeasure();
		DoseByMeasurement doseByMeasurement = getDoseByMeasurement();
		// Precedence is the measurement-based dose, then a positive numeric dose, then free text;
		// all inserted text is HTML-encoded.
		if (doseByMeasurement != null)
		{
			dosePart.append("Dose depends on measurement of ");
			dosePart.append(HtmlEntities.encodeHtml(doseByMeasurement.getDesc()));
		}
		else
		{
			double dose = getDose();
			double doseMax = getDoseMax();
			if (dose > 0)
			{
				dosePart.append(HospitalMedication.formatDouble(dose));
				// A distinct positive maximum turns the dose into a range. For dose 5 and doseMax
				// 10, the two formatted numbers are joined by '-', then a space and the unit
				// follow. A doseMax equal to dose prints one number.
				if (doseMax > 0 && doseMax != dose)
				{
					String maxDoseString = HospitalMedication.formatDouble(doseMax);
					dosePart.append('-').append(maxDoseString);
				}
				dosePart.append(' ');
				dosePart.append(HtmlEntities.encodeHtml(unit));
			}
			else
			{
				String freeTextDose = getDisplayFreeTextDose();
				if (!StringUtils.isBlank(freeTextDose))
				{
					dosePart.append(HtmlEntities.encodeHtml(freeTextDose));
				}
			}
		}
	}

	public double getDose()
	{
		return dose;
	}

	public int getDay()
	{
		return day;
	}

	public DoseByMeasurement getDoseByMeasurement()
	{
		return doseByMeasurement;
	}

	public double getDoseLimit()
	{
		return doseLimit;
	}

	public long getDoseLimitInterval()
	{
		return doseLimitInterval;
	}

	public String getDoseLimitPeriodText()
	{
		return DurationFormatter.formatMillis(doseLimitPeriod);
	}

	public double getDoseMax()
	{
		return doseMax;
	}

	public HospitalMedication getMedication()
	{
		// A strong reference wins. In the weak form, the result becomes null once the medication
		// is no longer held elsewhere.
		return medication != null ? medication : (medicationRef != null ? medicationRef.get() : null);
	}

	public DateTime getTime()
	{
		return time;
	}

	public void setMedication(final HospitalMedication medication)
	{
		// Both links are cleared first, so only the one chosen by the flag is ever set;
		// clearMedication relies on this to drop either form.
		this.medicationRef = null;
		this.medication = null;
		if(ClientProperties.isFlagSet(FeatureFlag.USE_WEAK_MEDICATION_REFERENCE_IN_HOSPITAL_MED_SCHEDULE))
			medicationRef = new WeakReference<>(medication);
		else
			this.medication = medication;
	}

	public void clearMedication()
	{
		setMedication(null);
	}
}
