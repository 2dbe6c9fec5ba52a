/*
 * Stores one organisation's online-access settings for a patient and answers which services are
 * usable. A service is a single bit in servicesAllowed, and the org* flags say whether the
 * organisation enables that kind of service. isServiceAvailable needs the bit set and the service
 * enabled. The static helpers find the record for an organisation through the background patient's
 * online access list and produce service names and user messages. readFields and writeFields
 * persist all fields under matching attribute names.
 */
package app.clinical;

import java.util.ArrayList;

public class OnlinePatientAccess extends AbstractEventLink {

	/**
	 * isSelfRepresented compares patientUniqueId with patientRepresentingId; they are equal when
	 * patients act for themselves.
	 */
	private String patientUniqueId = "";
	private String organisationUid = "";
	private String patientRepresentingId = "";
	private String typeUniqueId = "";
	/**
	 * Bit mask of allowed services, one bit per id used in getServiceName (1, 2, 4, 8, 64, 128,
	 * 512 and up to 8192).
	 */
	private long servicesAllowed = 0;
	private long preferredContactMethod = 0;
	private ContextValue endedStaff = new ContextValue();
	private PatientInfo otherPatientDetails = null;
	private int legalBasis = 0;
	private DateTime fullCutoff = DateTime.empty();
	private DateTime codedCutoff = DateTime.empty();
	private boolean orgFullRecordAccessEnabled = false;
	private boolean orgCodedRecordAccessEnabled = false;
	private boolean orgApptBookingAccessEnabled = false;
	private boolean orgMessagingAccessEnabled = false;
	private boolean orgRequestMedicationAccessEnabled = false;
	/**
	 * Summary record and patient app start enabled on a new instance. On read, however, an absent
	 * OrgPatAppEnabled attribute gives false while an absent summary flag gives true.
	 */
	private boolean orgSummaryRecordAccessEnabled = true;
	private boolean orgPatAppEnabled = true;

    /**
     * Keys a record by organisation uid; findOrgPreference uses it to select the organisation.
     */
    public static final KeyExtractor<String, OnlinePatientAccess> UID_KEY = new KeyExtractor<String, OnlinePatientAccess>() {
        @Override
        public String keyOf(OnlinePatientAccess onlineAccess) {
            return(onlineAccess.getOrganisationUid());
        }
    };
    
    /**
     * Matches single bit values only. A combined mask such as 6, or an unknown id, is reported to
     * AppLogger and returns an empty string.
     */
    public static String getServiceName(long serviceId) {
        if(serviceId == 2L){
            return(Localizer.translateSimple("Appointments"));
        }
        else if(serviceId == 4L){
            return(Localizer.translateSimple("Request Medication"));
        }
        else if(serviceId == 8L){
            return(Localizer.translateSimple("Questionnaires"));
        }
        else if(serviceId == 64L){
            return(Localizer.translateSimple("Summary Record"));
        }
        else if(serviceId == 1L){
            return(Localizer.translateSimple("Full Clinical Record"));
        }
        else if(serviceId == 128L){
            return(Localizer.translateSimple("Detailed Coded Record"));
        }
        else if(serviceId == 512L){
            return(Localizer.translateSimple("Messaging"));
        }
        else if(serviceId == 1024L){
            return(Localizer.translateSimple("View Sharing Status"));
        }
        else if(serviceId == 2048L){
            return(Localizer.translateSimple("Record Audit"));
        }
        else if(serviceId == 4096L){
            return(Localizer.translateSimple("Change Pharmacy"));
        }
        else if(serviceId == 8192L){
            return(Localizer.translateSimple("Manage Sharing Rules And Requests"));
        }
        else{
            AppLogger.reportMessage("Unexpected service: [" + serviceId + "]");
        }
        return("");
    }


    /**
     * Checks every care episode of the background patient and ORs the results. Each organisation
     * is still queried after a true result. With no care episodes the result is false.
     */
    public static boolean anyOrgHasService(long serviceId) {
        boolean retValue = false;
        Patient patient = Session.getBackgroundPatient();
        ArrayList orgRefs = patient.getCareEpisodes();
        int size = orgRefs.size();
        for(int i = 0; i < size; ++i) {
            CareEpisode orgRef = (CareEpisode)orgRefs.get(i);
            Organisation org = orgRef.getOrganisation();
            boolean enabled = orgHasService(org, serviceId);
            retValue = retValue || enabled;
        }
        return(retValue);
    }
    
    /**
     * False when the organisation has no matching access record; otherwise defers to
     * isServiceAvailable.
     */
    public static boolean orgHasService(Organisation org, long serviceId) {
        boolean retValue = false;
        OnlinePatientAccess onlineAccess = OnlinePatientAccess.findForUnit(org);
        if(onlineAccess != null) {
            retValue = onlineAccess.isServiceAvailable(serviceId);
        }
        return(retValue);
    }

    /**
     * Looks up the background patient's access list. The current staff member's user id is matched
     * against the patientUniqueId field and the patient's own id against patientRepresentingId.
     */
    public static OnlinePatientAccess findForUnit(Organisation unit) {
        Patient patient = Session.getBackgroundPatient();
        String staffUid = AppState.getCurrentStaffMember().getUserUniqueId();
        return(findOrgPreference(patient.getOnlineAccess(), staffUid, patient.getUniqueId(), unit.getUniqueId()));
    }

    /**
     * Works from the foreground patient, unlike the lookup helpers. The first branch covers three
     * cases: no record, the patient app off, or the organisation not enabling the service. Its
     * text says the organisation disabled the function. Otherwise the service is enabled but not
     * granted, and the text points to requesting access. Only ids 4, 2 and 512 have specific
     * wording. Other ids log a warning and get a generic message.
     */
    public static String getDisabledMessage(Organisation org, long serviceId) {
        String orgName = org.getName();
        
        Patient patient = Session.getForegroundPatient();
        OnlinePatientAccess onlineAccess = patient.findOnlineAccess(org);
        if(onlineAccess == null || !onlineAccess.isPatAppEnabled() || !onlineAccess.isServiceEnabled(serviceId)) {
            if(serviceId == 4L) {
                return(Localizer.translateWithNote("You cannot request medication from {0}. The organisation has disabled this functionality.", "{0} = the name of the organisation/practice", orgName));
            } else if(serviceId == 2L) {
                return(Localizer.translateWithNote("You cannot book an appointment with {0}. The organisation has disabled this functionality.", "{0} = the name of the organisation/practice", orgName));
            } else if(serviceId == 512L) {
                return(Localizer.translateWithNote("You cannot message {0}. The organisation has disabled this functionality.", "{0} = the name of the organisation/practice", orgName));
            } else {
                Logger.logWarning("Unhandled service " + serviceId);
                return(Localizer.translateSimple("This functionality is not available. It has been disabled by the organisation."));
            }
        } else {
            if(serviceId == 4L) {
                return(Localizer.translateWithNote("You cannot request medication from {0}. You can request access to this service from the Organisations screen.", "{0} = the name of the organisation/practice", orgName));
            } else if(serviceId == 2L) {
                return(Localizer.translateWithNote("You cannot book an appointment with {0}. You can request access to this service from the Organisations screen.", "{0} = the name of the organisation/practice", orgName));
            } else if(serviceId == 512L) {
                return(Localizer.translateWithNote("You cannot message {0}. You can request access to this service from the Organisations screen.", "{0} = the name of the organisation/practice", orgName));
            } else {
                Logger.logWarning("Unhandled service " + serviceId);
                return(Localizer.translateSimple("This functionality is not available. You can request access to this service from the Organisations screen."));
            }
        }
    }

    /**
     * Same three specific ids as getDisabledMessage; any other id logs a warning and returns the
     * generic text.
     */
    public static String getNoOrganisationsMessage(long serviceId) {
        if(serviceId == 4L) {
            return(Localizer.translateSimple("There are no organisations for you to request medication from. Your healthcare providers aren't currently linked with Airmid."));
        } else if(serviceId == 2L) {
            return(Localizer.translateSimple("There are no organisations for you to book an appointment with. Your healthcare providers aren't currently linked with Airmid."));
        } else if(serviceId == 512L) {
            return(Localizer.translateSimple("There are no organisations for you to message. Your healthcare providers aren't currently linked with Airmid."));
        } else {
            Logger.logWarning("Unhandled service " + serviceId);
            return(Localizer.translateSimple("This functionality is not available. Your healthcare providers aren't currently linked with Airmid."));
        }
    }
    
    /**
     * Keeps records whose patient id and representing id both equal the given values. Comparison
     * calls equals on the record's values, so a null argument matches nothing.
     */
    public static SmartList<OnlinePatientAccess> filterByPatientAndRep(SmartList<OnlinePatientAccess> onlineAccess, final String patientUid, final String patientRepresentingUid) {
        return SmartList.filterEquals(onlineAccess, Boolean.TRUE, new KeyExtractor<Boolean, OnlinePatientAccess>() {
            @Override
            public Boolean keyOf(OnlinePatientAccess onlineAccess) {
                String onlinePatientUid = onlineAccess.getPatientUniqueId();
                String onlineRepUid = onlineAccess.getPatientRepresentingId();
                return(onlinePatientUid.equals(patientUid) && onlineRepUid.equals(patientRepresentingUid));
            }
        });
    }

    /**
     * Narrows by patient and representative first, then by organisation uid. Returns null when
     * nothing is left; otherwise takes getSingle of the remaining list.
     */
    public static OnlinePatientAccess findOrgPreference(SmartList<OnlinePatientAccess> onlineAccess, String patientUid, String patientRepresentingUid, String orgUid) {
        SmartList<OnlinePatientAccess> filteredAccess = OnlinePatientAccess.filterByPatientAndRep(onlineAccess, patientUid, patientRepresentingUid);
        SmartList<OnlinePatientAccess> orgAccessList = SmartList.filterEquals(filteredAccess, orgUid, UID_KEY);
        if(SmartList.isNullOrEmpty(orgAccessList)) {
            return(null);
        }
        return(orgAccessList.getSingle());
    }

    public int getLegalBasis() {
        return(legalBasis);
    }

    public String getOrganisationUid() {
        return(organisationUid);
    }

    public PatientInfo getOtherPatientDetails() {
        return(otherPatientDetails);
    }

    public String getPatientRepresentingId() {
    	return(patientRepresentingId);
    }

    /**
     * endedStaff is rebuilt before loading, so earlier ended-state values do not carry over.
     * otherPatientDetails is replaced only when an OtherPatientDetails child exists; otherwise the
     * current value stays.
     */
    @Override
    public void readFields(XmlTag node) {
        patientUniqueId = node.getAttributeOrEmpty("patientId");
        organisationUid = node.getAttributeOrEmpty("OrganisationUid");
        patientRepresentingId = node.getAttributeOrEmpty("PatientRepresentingId");
        typeUniqueId = node.getAttributeOrEmpty("typeUniqueId");
        servicesAllowed = node.getLongOr("ServicesAllowed", 0);
        preferredContactMethod = node.getLongOr("PreferredContactMethod", 0);
        endedStaff = new ContextValue();
        endedStaff.loadFields(node, "EndedStaffUid", "Ended");
        orgFullRecordAccessEnabled = node.getBooleanAttr("OrgFullRecordAccessEnabled");
        orgCodedRecordAccessEnabled = node.getBooleanAttr("OrgCodedRecordAccessEnabled");
        orgApptBookingAccessEnabled = node.getBooleanAttr("OrgApptBookingAccessEnabled");
        orgMessagingAccessEnabled = node.getBooleanAttr("OrgMessagingAccessEnabled");
        orgRequestMedicationAccessEnabled = node.getBooleanAttr("OrgRequestMedicationAccessEnabled");
        orgSummaryRecordAccessEnabled = node.getBooleanOr("OrgSummaryRecordAccessEnabled", true);
        orgPatAppEnabled = node.getBooleanOr("OrgPatAppEnabled", false);
        legalBasis = node.getIntOr("LegalBasis", 0);
        fullCutoff = node.getDateTimeOrDefault("FullCutoff", DateTime.empty());
        codedCutoff = node.getDateTimeOrDefault("CodedCutoff", DateTime.empty());
        XmlTag xmlOtherPatientDetails = node.findChild("OtherPatientDetails");
        if(xmlOtherPatientDetails != null) {
        	otherPatientDetails = new PatientInfo();
        	otherPatientDetails.loadFrom(xmlOtherPatientDetails);
        }
    }

    /**
     * True when either the coded record bit (128) or the full record bit (1) is set.
     */
    public boolean hasRecordAccess() {
        return(hasService(128L) || hasService(1L));
    }

	/**
	 * Ended means the ended date is present and non-empty; clearServices replaces endedStaff with
	 * the current user's context.
	 */
	public boolean hasEndedStaff() {
		DateTime ended = endedStaff.getDate();
		return(ended != null && ! ended.isEmpty());
	}

    public boolean isApptBookingEnabled() {
        return(orgApptBookingAccessEnabled);
    }

    public boolean isCodedRecordAccessEnabled() {
        return(orgCodedRecordAccessEnabled);
    }

    public boolean isFullRecordAccessEnabled() {
        return(orgFullRecordAccessEnabled);
    }

    public boolean isMessagingEnabled() {
        return(orgMessagingAccessEnabled);
    }

	public boolean isPatAppEnabled() {
		return(orgPatAppEnabled);
	}

    /**
     * Writes the same attribute names readFields reads. The OtherPatientDetails child is added
     * only when details are set.
     */
    @Override
    public void writeFields(XmlTag node, boolean blinded) {
        node.setAttribute("patientId", this.patientUniqueId);
        node.setAttribute("OrganisationUid", this.organisationUid);
        node.setAttribute("PatientRepresentingId", this.patientRepresentingId);
        node.setAttribute("typeUniqueId", this.typeUniqueId);
        node.setLong("ServicesAllowed", servicesAllowed);
        node.setLong("PreferredContactMethod", preferredContactMethod);
        endedStaff.saveFields(node, "EndedStaffUid", "Ended");
        node.setYesFlag("OrgFullRecordAccessEnabled", orgFullRecordAccessEnabled);
        node.setYesFlag("OrgCodedRecordAccessEnabled", orgCodedRecordAccessEnabled);
        node.setYesFlag("OrgApptBookingAccessEnabled", orgApptBookingAccessEnabled);
        node.setYesFlag("OrgMessagingAccessEnabled", orgMessagingAccessEnabled);
        node.setYesFlag("OrgRequestMedicationAccessEnabled", orgRequestMedicationAccessEnabled);
        node.setYesFlag("OrgSummaryRecordAccessEnabled", orgSummaryRecordAccessEnabled);
        node.setYesFlag("OrgPatAppEnabled", orgPatAppEnabled);
        node.setIntPair("LegalBasis", legalBasis, 0);
        node.setDateTimeAttr("FullCutoff", fullCutoff);
        node.setDateTimeAttr("CodedCutoff", codedCutoff);
        if(otherPatientDetails != null) {
        	XmlTag xmlOtherPatientDetails = new XmlTag("OtherPatientDetails");
        	otherPatientDetails.saveTo(xmlOtherPatientDetails);
        	node.addChildTag(xmlOtherPatientDetails);
        }
    }

    public boolean isRequestMedicationEnabled() {
        return(orgRequestMedicationAccessEnabled);
    }

    /**
     * False when the organisation enables neither record type. It is also false when only coded
     * access is enabled and the full bit 1 is allowed, or when only full access is enabled and the
     * coded bit 128 is allowed. Example: coded enabled, full disabled, servicesAllowed 129:
     * hasService(1) is true, so access is refused even though 128 is also set.
     */
    public boolean canAccessRecord() {
        if(!isFullRecordAccessEnabled() && !isCodedRecordAccessEnabled()) {
            return(false);
        }
        else if(isCodedRecordAccessEnabled() && !isFullRecordAccessEnabled() && hasService(1L)) {
        	return(false);
        }
        else if(isFullRecordAccessEnabled() && !isCodedRecordAccessEnabled() && hasService(128L)) {
        	return(false);
        }
        return(true);
    }

    public boolean isSelfRepresented() {
    	return(patientUniqueId.equals(patientRepresentingId));
    }

    /**
     * Bitwise test: true when the argument shares any bit with the mask. With servicesAllowed 130,
     * checking 128 gives true and checking 1 gives 0, so false.
     */
    public boolean hasService(long serviceToCheck) {
        return((serviceToCheck & servicesAllowed) > 0);
    }

    /**
     * Both record ids share canAccessRecord. Ids without an organisation flag, such as 8 or 1024,
     * log a warning and count as enabled.
     */
    public boolean isServiceEnabled(long serviceToCheck) {
    	if(serviceToCheck == 2L) {
            return(orgApptBookingAccessEnabled);
    	}
    	else if((serviceToCheck == 128L) || (serviceToCheck == 1L)) {
    		return(canAccessRecord());
    	}
    	else if(serviceToCheck == 4L) {
            return(orgRequestMedicationAccessEnabled);
    	}
    	else if(serviceToCheck == 512L) {
            return(orgMessagingAccessEnabled);
    	}
    	else if(serviceToCheck == 64L) {
            return(orgSummaryRecordAccessEnabled);
    	}
    	else{
            Logger.logWarning("Failed to find an organisation preference to match service access " + getServiceName(serviceToCheck));
            return(true);
    	}
    }

    /**
     * For the summary record (64), an off isLinkedOrgsEnabled on the background patient makes the
     * service available regardless of the bit or the flag. Otherwise both the bit and the flag are
     * required.
     */
    public boolean isServiceAvailable(long serviceToCheck) {
        boolean serviceAllowed = hasService(serviceToCheck);
        boolean serviceEnabled = isServiceEnabled(serviceToCheck);
        boolean e1 = serviceAllowed && serviceEnabled;
        if (serviceToCheck == 64L) {
			Patient patient = Session.getBackgroundPatient();
    		boolean patientAllowed = patient.isLinkedOrgsEnabled();
    		// The summary record counts as available whenever the patient flag is off
    		if (!patientAllowed) {
    			return(true);
    		}
        }
        return(e1);
    }

    public void setApptBookingEnabled(boolean isApptBookingAccessEnabled) {
        this.orgApptBookingAccessEnabled = isApptBookingAccessEnabled;
    }

    public void setFullRecordAccessEnabled(boolean isFullRecordAccessEnabled) {
        this.orgFullRecordAccessEnabled = isFullRecordAccessEnabled;
    }

    public void setMessagingEnabled(boolean isMessagingAccessEnabled) {
        this.orgMessagingAccessEnabled = isMessagingAccessEnabled;
    }

    public void setRequestMedicationEnabled(boolean isRequestMedicationAccessEnabled) {
        this.orgRequestMedicationAccessEnabled = isRequestMedicationAccessEnabled;
    }

    public void setOrganisationUid(String organisationUid) {
        this.organisationUid = organisationUid;
    }

    public void setPatientRepresentingId(String patientRepresentingId) {
        this.patientRepresentingId = patientRepresentingId;
    }

	public void setPatientUniqueId(String patientId) {
		patientUniqueId = patientId;
	}

    /**
     * Setting ORs the bit in. Clearing subtracts only when hasService reports the bit present, so
     * clearing an absent bit leaves the mask alone. Example: mask 6, clearing 2, gives 4.
     */
    public void updateServices(long serviceToCheck, boolean requestService) {
    	if(requestService) {
    		servicesAllowed = servicesAllowed | serviceToCheck;
    	}
    	else{
	        if(hasService(serviceToCheck)) {
				servicesAllowed = servicesAllowed - serviceToCheck;
	        }
    	}
    }

    @Override
    public String getPatientUniqueId() {
        return(this.patientUniqueId);
    }

    @Override
    public OnlinePatientAccess newEmptyInstance() {
        return(new OnlinePatientAccess());
    }

	/**
	 * An empty mask makes hasService false for every id, and so isServiceAvailable false except
	 * for the summary record case.
	 */
	public void clearServices() {
		endedStaff = ContextValue.ofCurrentUser();
		servicesAllowed = 0;
	}

    /**
     * Both cutoffs are DateTime.empty() unless set by readFields from the matching attributes.
     */
    public DateTime getCodedCutoff() {
        return(codedCutoff);
    }

    public DateTime getFullCutoff() {
        return(fullCutoff);
    }

    @Override
    public String getTagName() {
        return("OnlinePatientAccess");
    }
}
