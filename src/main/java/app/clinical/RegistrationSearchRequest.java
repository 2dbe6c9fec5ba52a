/*
 * Builds the RegistrationSearch XML for a patient search from values set through the setters, and
 * names PatientSearchReply as the reply handler. Names, DOB, gender and NHS number go through the
 * if-not-empty and if-present setters, while IncludeTestPatients, HospitalNumberType and Telephone
 * are written on every call.
 */
package app.clinical;

/**
 * Xml Message Record used for registration search
 */
public final class RegistrationSearchRequest extends XmlMessage
{
    private String firstName = null;
    private String surname = null;
    private DateTime dateOfBirth = null;
    private String gender = null;
    private String nhsNumber = null;
    private boolean includeTestPatients = false;
    /**
     * -2 is sent as HospitalNumberType unless setHospitalNumberType replaces it.
     */
    private long hospitalNumberType = -2L;
    private String telephone = "";

    @Override
    public ResponseHandler getViewModel()
    {
        return new PatientSearchReply();
    }

    @Override
    public XmlTag buildXml()
    {
        XmlTag xml = new XmlTag("RegistrationSearch");
        xml.setStringIfNotEmpty("FirstName", firstName);
        xml.setStringIfNotEmpty("Surname", surname);
        xml.setDateTimeIfPresent("Dob", dateOfBirth);
        // In development builds only, the written Dob must start with four digits, a dash, two
        // digits, a dash, two digits and then T. When Dob is absent, the current time's string
        // form is what gets checked. A mismatch only logs a warning; the XML is still built and
        // returned.
        if (AppState.isDevEnvironment())
        {
            String dobStr = xml.getAttribute("Dob", DateTime.now().toString());
            if (!dobStr.matches("[0-9][0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9]T.*"))
            {
                Logger.logWarning("Couldn't parse the DOB in CCYY-MM-DD format. Dob was " + dateOfBirth +
                    ", dobStr was " + dobStr);
            }
        }
        xml.setStringIfNotEmpty("Gender", gender);
        xml.setStringIfNotEmpty("NhsNumber", nhsNumber);
        xml.setYesFlag("IncludeTestPatients", includeTestPatients);
        xml.setLong("HospitalNumberType", hospitalNumberType);
        xml.setAttribute("Telephone", telephone);
        return xml;
    }

    @Override
    public boolean isNew()
    {
        return false;
    }

    public void setDateOfBirth(DateTime dateOfBirth)
    {
        this.dateOfBirth = dateOfBirth;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public void setGender(String gender)
    {
        this.gender = gender;
    }

    public void setHospitalNumberType(long hospitalNumberType)
    {
        this.hospitalNumberType = hospitalNumberType;
    }

    public void setIncludeTestPatients(boolean includeTestPatients)
    {
        this.includeTestPatients = includeTestPatients;
    }

    public void setNhsNumber(String nhsNumber)
    {
        this.nhsNumber = nhsNumber;
    }

    public void setSurname(String surname)
    {
        this.surname = surname;
    }
}
