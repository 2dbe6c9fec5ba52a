package app.clinical;

public final class StaffAtUnitRequest extends XmlMessage {

	private String orgCode = "";
	private boolean activeOnly = false;
	
	/**
	 * Creates request for the staff at the unit
	 * 
	 * @param unit
	 * @param activeOnly restrict list to active staff
	 */
	public StaffAtUnitRequest(Organisation unit, boolean activeOnly){
		this.orgCode = unit.getUniqueId();
		this.activeOnly = activeOnly;
	}
	
	/**
	 * 
	 * Creates request for all the staff
	 * 
	 * @param activeOnly restrict list to active staff
	 */
	public StaffAtUnitRequest(boolean activeOnly) {
		// Leaves orgCode empty, so buildXml writes no Org attribute and the request covers all
		// staff.
		this.activeOnly = activeOnly;
	}

	@Override
	public ReplyMessage getViewModel() {
		return new StaffAtReplyHandler();
	}

	@Override
	public boolean isNew() {
		return false;
	}

	@Override
	public XmlTag buildXml() {
		XmlTag tag = new XmlTag("RetrieveStaffAtUnit");
		// Org is written only when it differs from the empty default.
		tag.setAttributeIfChanged("Org", orgCode, "");
		
		tag.setYesNo("ActiveOnly", activeOnly);
		
		return tag;
	}
}
