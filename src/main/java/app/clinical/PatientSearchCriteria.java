/*
 * Turns one free-text patient search into criteria and writes them as a SearchPatient tag. Parsing
 * returns null when the text yields nothing usable. A feature flag switches to parseSearchNewWay,
 * which can also treat the text as a hospital number.
 */
package app.clinical;

import java.util.Calendar;

public class PatientSearchCriteria extends XmlMessage {
	private String firstNameStart = null;
	private String surnameStart = null;
	private DateTime dateOfBirth = null;
	private String nhsNumber = null;
	private String hospitalNumber = null;
	private boolean searchAllHospitalNumbers = false;

	public static PatientSearchCriteria parseSearch(String text, boolean allowHospitalNumber) {
		if (ClientProperties.isFlagSet(FeatureFlag.SEARCH_PATIENT_NEW_WAY)) {
			return parseSearchNewWay(text, allowHospitalNumber);
		}
		if (StringUtils.isBlank(text)) {
			return null;
		}

		String nhsNumber;
		String surname;
		DateTime dateOfBirth;
		String firstName;
		// The identifier check comes first. Text accepted as an identifier is used only as the NHS
		// number, and date and name parsing are skipped.
		if (CitizenIdValidator.isTenDigitNumber(text) || AccessRules.hasGpSettings() && CitizenIdValidator.isValidCitizenId(text)) {
			nhsNumber = text;
			surname = null;
			dateOfBirth = null;
			firstName = null;
		} else {
			dateOfBirth = DateTime.parse(text);
			// Ignore dates of birth in the future or too far in the past
			if (dateOfBirth != null) {
				// Dates of birth are accepted only between 150 years ago and now.
				DateTime earliest = DateTime.offsetFromNow(-150, Calendar.YEAR);
				DateTime now = DateTime.now();
				if (dateOfBirth.isBefore(earliest) || dateOfBirth.isAfter(now)) {
					dateOfBirth = null;
				}
			}

			nhsNumber = null;
			surname = null;
			firstName = null;
			if (dateOfBirth == null) {
				SmartList<String> words = StringUtils.splitOn(text, " ");
				// In the online demo, the whole text becomes the surname and the first name stays
				// null.
				if (AccessRules.isOnlineDemo()) {
					surname = SmartList.join(words, " ").trim();
				} else if (words.size() > 1) {
					firstName = words.first();
					// The surname is everything after the first word and one separator. For
					// example, "Mary Ann Jones" gives first name "Mary" and surname "Ann Jones".
					// Outside the demo, a single word gives no name at all.
					surname = text.substring(firstName.length() + 1);
				}
			}
		}

		// A name counts only when the surname is present and either a first name is present or the
		// app is in online demo. For example, "Smith" counts in demo but not elsewhere.
		boolean hasName = !(StringUtils.isEmpty(surname) || StringUtils.isEmpty(firstName) && !AccessRules.isOnlineDemo());
		PatientSearchCriteria criteria = null;
		if (dateOfBirth != null || !StringUtils.isEmpty(nhsNumber) || hasName) {
			criteria = new PatientSearchCriteria();
			criteria.setDateOfBirth(dateOfBirth);
			criteria.setNhsNumber(nhsNumber);
			criteria.setFirstNameStart(firstName);
			criteria.setSurnameStart(surname);
		}
		return criteria;
	}

	/**
	 * Checks the identifier, the date and the hospital number independently. Names are parsed only
	 * when none of the three matched. With allowHospitalNumber, a single alphabetic word such as
	 * "Smith" becomes a hospital number and searches all hospital numbers, rather than becoming a
	 * surname.
	 */
	public static PatientSearchCriteria parseSearchNewWay(String text, boolean allowHospitalNumber) {
		if (StringUtils.isBlank(text))
			return null;
		else {
			String nhsNumber = AccessRules.isValidIdentifier(text) ? text : null;
			DateTime dateOfBirth = DateTime.parse(text);
			// Ignore dates of birth in the future or too far in the past
			if (dateOfBirth != null) {
				DateTime earliest = DateTime.offsetFromNow(-150, Calendar.YEAR);
				DateTime now = DateTime.now();
				if (dateOfBirth.isBefore(earliest) || dateOfBirth.isAfter(now)) {
					dateOfBirth = null;
				}
			}

			boolean searchAll = false;
			String hospitalNumber = null;
			if (allowHospitalNumber && isSingleName(text)) {
				searchAll = true;
				hospitalNumber = text;
			}

			String surname = null;
			String firstName = null;
			if (nhsNumber == null && dateOfBirth == null && hospitalNumber == null) {
				SmartList<String> words = StringUtils.splitOn(text, " ");
				if (AccessRules.isOnlineDemo()) {
					surname = SmartList.join(words, " ").trim();
				}
				else if (words.size() > 1) {
					firstName = words.first();
					surname = text.substring(firstName.length() + 1);
				}
			}

			boolean hasName = !(StringUtils.isEmpty(surname) || StringUtils.isEmpty(firstName) && !AccessRules.isOnlineDemo());
			PatientSearchCriteria criteria = null;
			// Any one of the four criteria is enough to build a result.
			if (dateOfBirth != null || !StringUtils.isEmpty(nhsNumber) || hasName || !StringUtils.isBlank(hospitalNumber)) {
				criteria = new PatientSearchCriteria();
				criteria.setDateOfBirth(dateOfBirth);
				criteria.setNhsNumber(nhsNumber);
				criteria.setFirstNameStart(firstName);
				criteria.setSurnameStart(surname);
				criteria.setHospitalNumber(hospitalNumber);
				criteria.setSearchAllHospitalNumbers(searchAll);
			}
			return criteria;
		}
	}

	/**
	 * True only for text that splits into exactly one word and is wholly alphabetic.
	 */
	private static boolean isSingleName(String text) {
		SmartList words = StringUtils.splitOn(text, " ");
		return words.size() != 1 ? false : StringUtils.isAlphabetic(text);
	}

	@Override
	public ReplyMessage createReply() {
		return new SearchPatientReply();
	}

	@Override
	public boolean isRetryable() {
		return false;
	}

	@Override
	public XmlTag buildXml() {
		XmlTag tag = new XmlTag("SearchPatient");
		tag.setStringIfNotNull("FirstNameStart", this.firstNameStart);
		tag.setStringIfNotNull("SurnameStart", this.surnameStart);
		tag.setDateTimeIfSet("DateOfBirth", this.dateOfBirth);
		tag.setStringIfNotNull("NhsNumber", this.nhsNumber);
		tag.setStringIfNotNull("HospitalNumber", this.hospitalNumber);
		tag.setYesNo("SearchAllHospitalNumbers", this.searchAllHospitalNumbers);
		return tag;
	}

	public void setDateOfBirth(DateTime dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public void setFirstNameStart(String firstNameStart) {
		this.firstNameStart = firstNameStart;
	}

	public void setHospitalNumber(String hospitalNumber) {
		this.hospitalNumber = hospitalNumber;
	}

	public void setNhsNumber(String nhsNumber) {
		this.nhsNumber = nhsNumber;
	}

	public void setSearchAllHospitalNumbers(boolean searchAllHospitalNumbers) {
		this.searchAllHospitalNumbers = searchAllHospitalNumbers;
	}

	public void setSurnameStart(String surnameStart) {
		this.surnameStart = surnameStart;
	}
}
