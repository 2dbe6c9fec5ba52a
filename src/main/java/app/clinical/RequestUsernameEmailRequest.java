package app.clinical;

public class RequestUsernameEmailRequest implements LookupConstants, PatientRecordModel {
	
	private String email = "";
	private DateTime dateOfBirth = null;
	private String firstName = "";
	private String surname = "";
	private String mobileTelephone = "";
	
	public RequestUsernameEmailRequest(String email, String mobileTelephone, DateTime dateOfBirth, String firstName, String surname)
	{
		this.email = email;
		this.dateOfBirth = dateOfBirth;
		this.firstName = firstName;
		this.surname = surname;
		this.mobileTelephone = mobileTelephone;
		
	}
	
	@Override
	public ResponseHandler createResponseHandler()
	{
		return new RequestUsernameEmailReply();
	}

    @Override
    public long getTimestamp()
    {
        // This request has no timestamp. A call is logged as unexpected and -1 is returned.
        Logger.logInvalidMethod();
        
        return -1L;
    }
    
    /**
     * Return an xml box containing the contents of this model.
     */
    @Override
    public XmlTag getRecord()
    {
        XmlTag      xml        = new XmlTag("RequestUsernameEmail");

        
        // Email and mobile number are left out of the record when empty. Date of birth and both
        // names are always written.
        xml .setStringIfNotEmpty("Email", email);
        xml .setStringIfNotEmpty("MobileTelephone", mobileTelephone);
        
        xml.setDateTimeAttr("DateOfBirth", dateOfBirth);
        xml.setString("FirstName", firstName);
        xml.setString("Surname", surname);
       
        return( xml );
    }
    
    /**
     * Return whether this object has any unsaved modifications not yet persisted to the server.
     */
    @Override
    public boolean isDirty()
    {
    	// Dirtiness follows whether MobileTimedCache is enabled, not any change to this object.
    	return MobileTimedCache.isEnabled();
    }
    
    /**
     * Return whether this record exists on the server.
     *
     * @return Whether this record exists on the server.
     */
    @Override
    public boolean isSaved()
    {
        // The request never exists on the server, so it is never saved, new or changed.
        return false;
    }

    /**
     * Return true if this object is considered fully activated, whatever that entails for that particular object.
     *
     * @return True if this object is considered fully activated, whatever that entails for that particular object.
     */
    @Override
    public boolean isActive()
    {
        return( true );
    }

    /**
     * Return whether this record has been manually locked by the user.
     *
     * @return  Whether this record has been manually locked by the user.
     */
    @Override
    public boolean isLocked()
    {
        return( false );
    }
    
    /**
     * Return whether this entity represents a new object that has not yet been sent to the server.
     *
     * @return          Whether this entity represents a new object that has not yet been sent to the server.
     */
    @Override
    public boolean isNew()
    {
        return false;
    }

    /**
     * Return true if this object has changed in anyway since it was first loaded, created or saved.
     *
     * @return True if this object has changed in anyway since it was first loaded, created or saved.
     */
    @Override
    public boolean isChanged()
    {
        return( false );
    }
}
