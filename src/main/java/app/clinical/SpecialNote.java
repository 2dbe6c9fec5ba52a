package app.clinical;

/**
 * Represents a special note.
 */
public class SpecialNote extends ClinicalEntity implements ItemDetail {

	// the value (i.e. the text of the special note).
	private String value = null;

	// the type (0 = special note, 1 = safe haven, 2 = frequent caller).
	private long type = -1;

	// when the special note was recorded.
	private DateTime dtEvent = null;

	// the organisation_uid of the sender organisation (where the special note originated).
	private String senderOrg = null;

	// the organisation_uid of the recipient organisation (where the special note was added).
	private String recipientOrg = null;

	/**
	 * Stays empty when the note has no expiry reason. An empty value is not written back.
	 */
	private String expiryReason = "";

	private DateTime dtExpiry = null;

	private SmartList<String> columnFormats = null;
	private String displayFormat = null;

	public SpecialNote(){

	}

	@Override
	public void readFields(final XmlTag reader){
		// The note text is the tag body, not an attribute.
		this.value = reader.getValue();
		this.type = reader.getLong("Type");
		this.dtEvent = reader.getDateTimeAttrLegacy("DtEvent");
		this.senderOrg = reader.getAttributeValue("SenderOrg");
		this.recipientOrg = reader.getAttributeValue("RecipientOrg");
		expiryReason = reader.getAttributeValue("ExpiryReason");
		dtExpiry = reader.getDateTimeAttrLegacy("DtExpiry");
	}

	@Override
	public void writeFields(final XmlTag writer, final boolean saveState){

		writer.setValueUnflagged(value);
		writer.setLong("Type", type);
		writer.setDateTimeAttr("DtEvent", dtEvent);
		// Null sender and recipient, an empty expiry reason and a missing expiry date are all left
		// out of the output.
		writer.setStringIfNotNull("SenderOrg", senderOrg);
		writer.setStringIfNotNull("RecipientOrg", recipientOrg);
		writer.setStringIfNotEmpty("ExpiryReason", expiryReason);
		writer.setDateTimeIfPresent("DtExpiry", dtExpiry);
	}

	@Override
	public String getTagName(){
		return "SpecialNote";
	}

	@Override
	public ClinicalEntity newEmptyInstance(){
		return new SpecialNote();
	}

	public String getTypeDescription(){
		return getTypeName(type);
	}

	public String getRecipientName(final ClinicalNode patient){

		String ret;
		// A blank organisation id shows "Unknown" without a lookup.
		if (StringUtils.isBlank(recipientOrg)){
			ret = "Unknown";
		} else{
			ret = patient.getNoteSummary(recipientOrg);
		}
		return ret;
	}

	public String getSenderName(final ClinicalNode patient){

		String ret;
		if (StringUtils.isBlank(senderOrg)){
			ret = "Unknown";
		} else{
			ret = patient.getNoteSummary(senderOrg);
		}
		return ret;
	}

	@Override
	public DateTime getDtEvent(){
		return dtEvent;
	}
	
	@Override
	public DateTime getDtEventCreation() {
		return dtEvent;
	}

	@Override
	public boolean getShouldBeDisplayed(){
		// Notes are hidden in the patient app.
		return !AppState.isPatientApp();
	}

	@Override
	public SmartList<String> getItems(final Patient patient){

		final SmartList<String> items = new SmartList<String>();

		items.add(getTypeDescription());

		// One format token per item: "%2" for the type label, plus ";%1" when the expiry item is
		// added. Keep both in step.
		displayFormat = "%2";
		// If the special note has expired add 'Expired' to the list of displayed fields.
		if (isExpired()){
			items.add("Expired " + dtExpiry);
			displayFormat += ";%1";
		}
		
		return items;
	}

	@Override
	public short getIcon(){
		return (short)31;
	}

	@Override
	public Event getEvent(){
		return null;
	}

	/**
	 * Unknown types are reported and return null, so getTypeLabel can yield null.
	 */
	public static String getTypeName(final long type){
		String ret;
		if (type == 1){
			ret = "Safe Haven";
		} else if (type == 0){
			ret = "Special Note";
		} else if (type == 2){
			ret = "Frequent Caller";
		} else{
			AppLogger.reportMessage("Unexpected special notes type: [" + type + "]");
			ret = null;
		}
		return ret;
	}

	public boolean isExpired(){
		// Any set expiry date counts as expired. It is not compared with the current time.
		return !DateTime.isNull(dtExpiry);
	}

	@Override
	public SmartList<SmartList<String>> getNestedItems(final Patient patient){

		SmartList<SmartList<String>> returnVal = new SmartList<SmartList<String>>();

		// This list contains formatting information for each row.
		columnFormats = new SmartList<String>();

		SmartList<String> nestedRow = new SmartList<String>();

		nestedRow.add("Provided by " + getSenderName(patient));
		nestedRow.add("Added by " + getRecipientName(patient));
		returnVal.add(nestedRow);
		columnFormats.add("%1;%1");

		nestedRow = new SmartList<String>();
		nestedRow.add(value);
		returnVal.add(nestedRow);
		columnFormats.add("%1");

		// If there is an expiry reason add it to the list.
		if (!StringUtils.isBlank(expiryReason)){
			nestedRow = new SmartList<String>();
			nestedRow.add("Expiry Reason: " + expiryReason);
			returnVal.add(nestedRow);
			columnFormats.add("%1");
		}

		return returnVal;
		
	}

}
