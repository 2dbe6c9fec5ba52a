package app.clinical;

public final class VerifySignupCodeRequest extends MessageRequestBase
{
    private String signupCode = "";
    private String surname = "";
    private DateTime birthDate = null;
    private Patient patient = null;

    /**
     * Prepares the VerifySignupCode request to complete the signup
     *
     * @param code       - The signupcode
     * @param surname    - The patients surname
     * @param birthdate  - The patients birthdate
     */
    public VerifySignupCodeRequest(String code, String surname, DateTime birthdate)
    {
        this.signupCode = code;
        this.surname = surname;
        this.birthDate = birthdate;
    }

    @Override
    protected void writeFields(final XmlTag xml)
    {
        xml.setString("SignupCode", signupCode);
        xml.setString("Surname", surname);
        // The date is sent as the attribute "birthDate", unlike the two string fields above.
        xml.setDateTimeAttr("birthDate", birthDate);
    }

    /**
     * @return the patient
     */
    public Patient getPatient() {
        // This is null until a reply with a Patient child has been read.
        return patient;
    }

    @Override
    public void readXml(final XmlTag xml)
    {
        // A reply without a Patient child leaves patient null. Otherwise the patient is built from
        // its UniqueId attribute and its demographics.
        XmlTag tag = xml.getSingleChildNamed("Patient");
        if (tag != null)
        {
            String pid = tag.getAttributeValue("UniqueId");
            patient = new Patient();
            patient.setUniqueId(pid);
            patient.parseDemographics(tag);
        }

    }

    @Override
    public String getTagName()
    {
        return "VerifySignupCode";
    }

    @Override
    public boolean isValid(XmlTag xmlTag)
    {
        return true;
    }
    
    @Override
    public boolean isChanged()
    {
        return false;
    }
    
    @Override
    public boolean isNew()
    {
        return false;
    }

    @Override
    public boolean isLocked()
    {
        // Sent before any user has logged on, like the other sign-up requests: no user id.
        return false;
    }

    @Override
    public boolean isSaved()
    {
        return false;
    }
}
