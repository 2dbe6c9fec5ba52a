/*
 * Models one day-care attendance booking that is read from and written back to XML attributes and
 * shown in patient lists. getItems gives a two-row summary of treatment name and status text.
 * getNestedItems builds two display columns and, as a side effect, refills the formats field with
 * one row format per column. The event time is the arrival time when known, else the booked start,
 * and absent attributes leave times and strings null and status at -1.
 */
package app.clinical;

import java.util.ArrayList;

public class DayCareEvent extends ClinicalEntity implements ItemDetail, ResultHandler {

	private DateTime startTime = null;
	private DateTime endTime = null;
	private DateTime arrivedTime = null;
	private DateTime departedTime = null;
	private String treatmentId = null;
	private String place = null;
	private String staff = null;
	/**
	 * -1 is what readFields stores when the Status attribute is absent; statusName maps it, like
	 * any value outside 0 to 6, to empty text.
	 */
	private long status = -1;

	private String statusText() {
		return statusName(status);
	}
	/**
	 * Rebuilt by every getNestedItems call; entry i holds one "%1" per row of column i, joined by
	 * semicolons.
	 */
	private SmartList<String> formats = null;

	public DayCareEvent() {
	}

	/**
	 * Gives empty text when no treatment id is set, and a fixed placeholder when the id does not
	 * resolve to a known choice.
	 */
	private String treatmentName() {
		if (StringUtils.isNullOrEmpty(this.treatmentId)) {
			return "";
		}
		PrunitChoice p = PrunitChoice.getChoiceByUniqueId(this.treatmentId);
		if (p == null) {
			return "Unknown treatment";
		}
		return p.getName();
	}

	public void readFields(XmlTag xml) {
		startTime = xml.getDateTimeAttrLegacy("Start");
		endTime = xml.getDateTimeAttrLegacy("End");
		arrivedTime = xml.getDateTimeAttrLegacy("Arrived");
		departedTime = xml.getDateTimeAttrLegacy("Departed");
		treatmentId = xml.getAttributeValue("TreatmentUniqueId");
		place = xml.getAttributeValue("Place");
		staff = xml.getAttributeValue("Staff");
		status = xml.getLongOr("Status", -1L);
	}

	@Override
	public SmartList<String> getItems(Patient patient) {
		SmartList<String> items = new SmartList<String>();
		items.add("Day care attendance for " + treatmentName());
		items.add(statusText());
		return items;
	}

	public void writeFields(XmlTag xml, boolean optimistic) {
		xml.setDateTimeIfPresent("Start", startTime);
		xml.setDateTimeIfPresent("End", endTime);
		xml.setDateTimeIfPresent("Arrived", arrivedTime);
		xml.setDateTimeIfPresent("Departed", departedTime);

		xml.setStringIfNotEmpty("TreatmentUniqueId", treatmentId);
		xml.setStringIfNotEmpty("Place", place);
		xml.setStringIfNotEmpty("Staff", staff);
		xml.setLongOffset("Status", status, -1);
	}

	@Override
	public SmartList<SmartList<String>> getNestedItems(Patient patient) {
		formats = new SmartList<String>();

		SmartList<SmartList<String>> columns = new SmartList<SmartList<String>>();

		SmartList<String> info = new SmartList<String>();
		info.add("Location: " + this.place);
		info.add("Staff: " + this.staff);
		columns.add(info);
		formats.add("%1;%1");

		info = new SmartList<String>();
		info.add("Booked: " + DateTime.formatRange(startTime, endTime));
		// Stays null when no arrival is recorded; with arrival only it reads "Arrived: <time>",
		// and with both arrival and departure it shows the attended range.
		String attendance = null;
		if (!DateTime.isNull(arrivedTime)) {
			if (DateTime.isNull(departedTime)) {
				attendance = "Arrived: " + DateTime.formatTime(arrivedTime);
			} else {
				attendance = "Attended: " + DateTime.formatRange(arrivedTime, departedTime);
			}
		}

		// The format starts with one slot for the booked row and gains ";%1" only when an
		// attendance row is added, so it always matches the column's row count.
		String format = "%1";
		if (!StringUtils.isNullOrEmpty(attendance)) {
			info.add(attendance);
			format += ";%1";
		}
		columns.add(info);
		formats.add(format);
		return columns;
	}

	@Override
	public DateTime getDtEvent() {
		return (DateTime.isNull(this.arrivedTime)) ? this.startTime : this.arrivedTime;
	}

	@Override
	public DateTime getDtEventCreation() {
		return getDtEvent();
	}

	@Override
	public ClinicalEntity newEmptyInstance() {
		return new DayCareEvent();
	}

	public void handleResult(EntityReferenceScanner obj) {
		obj.addIgnoredKey(treatmentId);
	}

	private static String statusName(long restr) {
		if (restr == 0) {
			return "Pending";
		} else if (restr == 1) {
			return "Arrived";
		} else if (restr == 2) {
			return "Departed";
		} else if (restr == 3) {
			return "Did Not Attend";
		} else if (restr == 4) {
			return "Cancelled By Patient";
		} else if (restr == 5) {
			return "Cancelled By Unit";
		} else if (restr == 6) {
			return "Patient Died";
		} else {
			return "";
		}
	}

	@Override
	public String getTagName() {
		return "DayCare";
	}

	@Override
	public String getTypeDescription() {
		return "Day Care";
	}

	@Override
	public short getIcon() {
		return (short) 32;
	}

	@Override
	public boolean getShouldBeDisplayed() {
		return true;
	}

	@Override
	public Event getEvent() {
		return null;
	}
}
