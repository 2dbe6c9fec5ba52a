/*
 * A hospital admission record holding trust and location codes, admission and discharge dates and
 * optional referral details, read from and written to XmlTag attributes. Display methods turn it
 * into text: getItems gives an admission line naming the trust, and getNestedItems gives a
 * referral line and a discharge line. The admission date drives getDtEvent, getSortKey and
 * dateComparator, while getSortValue uses the discharge date.
 */
package app.clinical;

import java.util.Comparator;

public class HospitalAdmission extends ClinicalEntity implements
		ItemDetail, SortableItem {
	/**
	 * Orders admissions by admission date via getDtEvent; both admissions need a non-null
	 * admission date.
	 */
	public static final Comparator<HospitalAdmission> dateComparator = new Comparator<HospitalAdmission>(){

		@Override
		public int compare(HospitalAdmission lhs, HospitalAdmission rhs) {
			final DateTime lhsTime = lhs.getDtEvent();
			final DateTime rhsTime = rhs.getDtEvent();
			return lhsTime.compareTo(rhsTime);
		}};
	private static final String ATTR_TRUST_CODE = "Trust";
	private static final String ATTR_LOCATION_CODE = "Location";
	private static final String ATTR_DATE_ADMITTED = "DateAdmitted";
	private static final String ATTR_DATE_OF_DISCHARGE = "DateDischarged";
	private static final String ATTR_REFERRAL_TO = "ReferralTo";
	private static final String ATTR_REFERRAL_REASON = "ReferralReason";

	private String trust = null;
	private String location = null;
	private DateTime dateAdmitted = null;
	private DateTime dateDischarged = null;
	private String referralTo = null;
	private String referralReason = null;

	private String lookupTrustName(Patient patient) {
		// The trust's display name comes from the patient's note summary keyed by the trust code,
		// not from this record.
		return patient.getNoteSummary(trust);
	}

	@Override
	public void readFields(final XmlTag record) {
		trust = record.getAttributeValue(ATTR_TRUST_CODE);
		location = record.getAttributeValue(ATTR_LOCATION_CODE);
		dateAdmitted = record.getDateTimeAttrLegacy(ATTR_DATE_ADMITTED);
		dateDischarged = record.getDateTimeAttrLegacy(ATTR_DATE_OF_DISCHARGE);
		referralTo = record.getAttributeValue(ATTR_REFERRAL_TO);
		referralReason = record.getAttributeValue(ATTR_REFERRAL_REASON);
	}

	@Override
	public String getTitle() {
		return location;
	}

	@Override
	public SmartList<String> getItems(final Patient patient) {
		StringBuffer buff = new StringBuffer();
		String trustName = lookupTrustName(patient);
		// Produces one line, e.g. "Admission to Ward 5 (Trust A)" for location "Ward 5" and a
		// trust named "Trust A".
		return new SmartList<String>(buff.append(
				Localizer.formatTwoObjects("Admission to {0} ({1})", location,
						trustName)).toString());
	}

	@Override
	public void writeFields(final XmlTag record, final boolean attachment) {
		// All six attributes are written whether or not this is an attachment.
		record.setAttribute(ATTR_TRUST_CODE, trust);
		record.setAttribute(ATTR_LOCATION_CODE, location);
		record.setDateTimeAttr(ATTR_DATE_ADMITTED, dateAdmitted);
		record.setDateTimeAttr(ATTR_DATE_OF_DISCHARGE, dateDischarged);
		record.setAttribute(ATTR_REFERRAL_TO, referralTo);
		record.setAttribute(ATTR_REFERRAL_REASON, referralReason);
	}

	public String getDischargeText() {
		return new StringBuffer().append(Localizer.formatObject(
			"Discharged on {0}", DateTime.formatDate(dateDischarged)))
			.toString();
	}
	
	public DateTime getDateAdmitted(){
		return dateAdmitted;
	}
	
	public DateTime getDateDischarged(){
		return dateDischarged;
	}

	public String getReferralText() {
		final String result;

		// Picks one of four templates depending on which of referralTo and referralReason are
		// non-blank. The admission date stands in as the referral date in every case, e.g.
		// referralTo "Cardiology" with a blank reason gives "Referred to Cardiology on <date>."
		if (!StringUtils.isBlank(referralTo)) {
			if (!StringUtils.isBlank(referralReason)) {
				result = Localizer.formatThreeObjects(
						"Referred to {0} on {1} for {2}.", referralTo,
						dateAdmitted, referralReason);
			} else {
				// referal to only.
				result = Localizer.formatTwoObjects(
						"Referred to {0} on {1}.", referralTo,
						dateAdmitted);
			}
		} else {
			if (!StringUtils.isBlank(referralReason)) {
				result = Localizer.formatTwoObjects(
						"Referred on {0} for {1}.", dateAdmitted,
						referralReason);
			} else {
				// referal date only
				result = Localizer.formatObject("Referred on {0}.",
						dateAdmitted);
			}
		}

		return new StringBuffer().append(result).toString();
	}

	@Override
	public SmartList<SmartList<String>> getNestedItems(Patient patient) {
		SmartList<String> buff = new SmartList<String>();
		buff.add(getReferralText());
		// An empty discharge date still adds an empty string, so the row always has two entries:
		// referral text, then discharge text. dateDischarged must be non-null here.
		if(dateDischarged.isEmpty()){
			buff.add("");
		}
		else{
			buff.add(getDischargeText());
		}

		return new SmartList<SmartList<String>>(buff);
	}

	@Override
	public TreeNode getSortKey() {
		return getDateAdmitted();
	}

	@Override
	public boolean isVisible() {
		// Only admissions with no discharge date are visible.
		return dateDischarged.isEmpty();
	}

	@Override
	public DateTime getDtEvent() {
		return dateAdmitted;
	}

	@Override
	public DateTime getDtEventCreation() {
		return getDtEvent();
	}

	@Override
	public ClinicalEntity newEmptyInstance() {
		return new HospitalAdmission();
	}

	@Override
	public String getTypeDescription() {
		return "Hospital Admission";
	}

	@Override
	public TreeNode getSortValue() {
		return getDateDischarged();
	}

	@Override
	public Event getEvent() {
		return null;
	}
	@Override
	public short getIcon() {
		return 18;
	}
	@Override
	public boolean getShouldBeDisplayed() {
		return true;
	}
	@Override
	public String getTagName() {
		return "HospitalAdmission";
	}
}
