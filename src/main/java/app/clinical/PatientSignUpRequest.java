/*
 * Builds the server request that creates a patient account: a PatientSignUp tag holding the
 * patient record, the login details and one LookupField tag per lookup key.
 */
package app.clinical;

/**
 * Creates a patient account: the new patient's details, the login details and the answers to the
 * organisation's lookup fields.
 */
public final class PatientSignUpRequest extends XmlMessage
{
	private Patient patient = null;
	private SignupDetails loginDetails = null;
	private MultiValueMap<Integer, String> lookupFields = null;

	/**
	 * buildXml reads all three arguments, so none may be null when the message is built.
	 */
	public PatientSignUpRequest(Patient patient, SignupDetails loginDetails, MultiValueMap<Integer, String> lookupFields)
	{
		this.patient = patient;
		this.loginDetails = loginDetails;
		this.lookupFields = lookupFields;
	}

	@Override
	public ReplyMessage getViewModel()
	{
		return new PatientSignUpReply();
	}

	@Override
	public XmlTag buildXml()
	{
		XmlTag tag = new XmlTag("PatientSignUp");
		tag.addChildTag(patient.toRecord(true));
		tag.addChildTag(loginDetails.buildRequest());
		// The keys are copied into a list to walk them by index, so the LookupField tags follow
		// the map's key order.
		SmartList<Integer> keys = new SmartList<Integer>(lookupFields.keySet());
		for (int i = 0; i < keys.size(); i++)
		{
			XmlTag field = new XmlTag("LookupField");
			field.setInt("Type", keys.get(i));
			field.setAttribute("Value", lookupFields.get(keys.get(i)));
			tag.addChildTag(field);
		}
		return tag;
	}

	@Override
	public boolean isLocked()
	{
		return false;
	}

	@Override
	public boolean isSaved()
	{
		return false;
	}
}
