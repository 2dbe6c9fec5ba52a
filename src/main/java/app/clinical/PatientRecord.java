/*
 * Holds a flat snapshot of patient demographics. Static factories fill it from a vaccination
 * certificate, a person-name record, JSON or a full Patient. readFields and writeFields persist it
 * as Pt-prefixed XML attributes plus a PtAddress child. The defaults of empty text, -1 and unset
 * dates are the same values readFields falls back to, so an absent attribute reads back as a fresh
 * field. The id type -2 accompanies ids taken from a code, the JSON NationalID or an NHS number.
 */
package app.clinical;

public class PatientRecord implements LookupConstants {

	private String uniqueId = "";
	private long idType = -1;
	private String nationalId = "";
	private DateTime dateOfBirth = DateTime.unset();
	private String name = "";
	private AddressDetails address = new AddressDetails();
	private String email = "";
	private String telephone = "";
	private String enrolmentCode = "";
	private String gender = "";
	private long regTypes = -1;
	private DateTime regEnd = DateTime.unset();

	/**
	 * The identifier and its type are copied only when the identifier is not blank; otherwise
	 * nationalId stays empty and idType stays -1.
	 */
	public static PatientRecord fromVaccinationCertificate(VaccinationCertificate certificate) {
		String patientIdentifier = certificate.getPatientIdentifier();
		String patientName = certificate.getPatientName();
		DateTime patientDob = certificate.getPatientDob();
		String patientGender = certificate.getPatientGender();
		PatientRecord result = new PatientRecord();
		if (!StringUtils.isBlank(patientIdentifier)) {
			result.setNationalId(patientIdentifier);
			result.setIdType(certificate.getPatientIdentifierType());
		}
		result.setName(patientName);
		result.setDateOfBirth(patientDob);
		result.setGender(patientGender);
		return result;
	}

	public static PatientRecord fromPersonNameInfo(PersonNameInfo info) {
		PatientRecord e = new PatientRecord();
		String idCode = info.getCode();
		// A non-blank code becomes the id with type -2; otherwise the note is used as the id and
		// the priority as its type.
		if (!StringUtils.isBlank(idCode)) {
			e.setNationalId(idCode);
			e.setIdType(-2L);
		} else {
			e.setNationalId(info.getNote());
			e.setIdType(info.getPriority());
		}
		e.setName(info.getFullName());
		e.setDateOfBirth(info.toPartialDate());
		e.setAddress(AddressDetails.fromString(info.getAddressLine()));
		e.setGender(info.getLabel());
		return e;
	}

	public static PatientRecord fromJson(JsonObject json) {
		PatientRecord e = new PatientRecord();
		e.setNationalId(json.getStringOrEmpty("NationalID"));
		// The type is -2 even when NationalID is missing and the id is empty.
		e.setIdType(-2L);
		// Joins forenames and surname with a space and trims, so "Ann" with an empty surname gives
		// "Ann"; gender, email and telephone keep their defaults.
		e.setName((json.getStringOrEmpty("Forenames") + " " + json.getStringOrEmpty("Surname")).trim());
		e.setDateOfBirth(DateTime.parse(json.getStringOrEmpty("DateOfBirth")));
		e.setAddress(AddressDetails.fromString(json.getStringOrEmpty("Address")));
		return e;
	}

	/**
	 * Picks the id in this order: NHS number with type -2, then the matching hospital number with
	 * the ward as type when both are present, then the first valid id type from the patient's
	 * other references. If none applies, the id defaults remain.
	 */
	public static PatientRecord fromPatient(Patient patient) {
		PatientRecord e = new PatientRecord();
		e.setUniqueId(patient.getUniqueId());
		String nhsNo = patient.getNhsNumber();
		if (!StringUtils.isBlank(nhsNo)) {
			e.setNationalId(nhsNo);
			e.setIdType(-2L);
		} else {
			SmartList<HospitalNumber> otherRefs = patient.getCustomItems();
			e.setMedia(otherRefs);
			String hospNumber = patient.getHospNumberForMatching();
			short facility = patient.getWard();
			// A ward of -1 counts as absent, so a hospital number alone is not enough.
			if (!StringUtils.isNullOrEmpty(hospNumber) && facility != -1) {
				e.setNationalId(patient.getHospNumberForMatching());
				e.setIdType(patient.getWard());
			} else if (!SmartList.isNullOrEmptyList(otherRefs)) {
				Pair<Short, String> defaultHospRef = PasIdTypes.firstValidIdType(patient);
				short defaultIdType = defaultHospRef.getFirstShort();
				String defaultId = defaultHospRef.getSecond();
				e.setIdType(defaultIdType);
				e.setNationalId(defaultId);
			}
		}
		e.setName(patient.getPoObject().getFullName());
		e.setDateOfBirth(patient.getDateOfBirth());
		e.setAddress(patient.getAddressOrEmpty());
		e.setGender(patient.getGenderCode());
		e.setTelephone(patient.getPreferredTelecom());
		e.setEmail(patient.getEmail());
		return e;
	}

	public void setMedia(SmartList<HospitalNumber> otherRefs) {
	}

	public void writeFields(XmlTag sink) {

		sink.setAttribute("PtUniqueId", uniqueId);
		sink.setLong("PtIdType", idType);
		sink.setAttribute("PtNationalId", nationalId);
		sink.setDateTimeAttr("PtDob", dateOfBirth);
		sink.setAttribute("PtName", name);
		// The address goes into a PtAddress child tag rather than attributes, and readFields reads
		// it back from that child.
		XmlTag addressRoot = new XmlTag("PtAddress", sink);
		NavigationUtils.writeAddress(addressRoot, address);

		sink.setAttribute("PtEmailAddress", email);
		sink.setAttribute("PtTelephone", telephone);
		sink.setAttribute("PtEnrolmentCode", enrolmentCode);
		sink.setAttribute("PtGender", gender);
		sink.setLong("PtRegTypes", regTypes);
		// PtRegEnd is written only when set; readFields falls back to unset, so an unset end date
		// round-trips.
		sink.setDateTimeIfSet("PtRegEnd", regEnd);

	}

	public AddressDetails getAddress() {
		return address;
	}

	public DateTime getDateOfBirth() {
		return dateOfBirth;
	}

	public String getEmail() {
		return email;
	}

	public String getGender() {
		return gender;
	}

	public long getIdType() {
		return idType;
	}

	public String getName() {
		return name;
	}

	public String getNationalId() {
		return nationalId;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void readFields(XmlTag reader) {
		uniqueId = reader.getAttribute("PtUniqueId", "");
		idType = reader.getLongOr("PtIdType", -1L);
		nationalId = reader.getAttribute("PtNationalId", "");
		dateOfBirth = reader.getDateTimeOrDefault("PtDob", DateTime.unset());
		name = reader.getAttribute("PtName", "");
		NavigationUtils.readAddress(reader.getSingleChildNamed("PtAddress"), address);
		email = reader.getAttribute("PtEmailAddress", "");
		telephone = reader.getAttribute("PtTelephone", "");
		enrolmentCode = reader.getAttribute("PtEnrolmentCode", "");
		gender = reader.getAttribute("PtGender", "");
		regTypes = reader.getLongOr("PtRegTypes", -1L);
		regEnd = reader.getDateTimeOrDefault("PtRegEnd", DateTime.unset());

	}

	public void setAddress(AddressDetails address) {
		this.address = address;
	}

	public void setDateOfBirth(DateTime dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public void setEmail(String cutoffString) {
		this.email = cutoffString;
	}

	public void setEnrolmentCode(String enrolmentCode) {
		this.enrolmentCode = enrolmentCode;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setIdType(long pasNumberType) {
		this.idType = pasNumberType;
	}

	public void setName(String fullNameConcat) {
		this.name = fullNameConcat;
	}

	public void setNationalId(String patientId) {
		this.nationalId = patientId;
	}

	public void setTelephone(String telecomDescription) {
		this.telephone = telecomDescription;
	}

	public void setUniqueId(String string) {
		this.uniqueId = string;
	}

}
