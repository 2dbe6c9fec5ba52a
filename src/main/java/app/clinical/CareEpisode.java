/*
 * Represents a patient's registration period with an organisation: its dates, current flag,
 * organisation ids, bit flags, registration type and sharing options. readFields loads these from
 * XmlTag attributes and writeFields writes them back, writing only the end date for an attachment.
 * The Organisation objects are not serialised and must be attached through the setters before
 * getOrganisationName or the name comparator is used. compareTo orders episodes by start date and
 * then by end date, with an open end sorting last.
 */
package app.clinical;

import java.util.Comparator;

public class CareEpisode extends ClinicalEntity implements Comparable {
	private static final String ATTR_CURRENT = "Current";
	private static final String ATTR_START = "Start";
	private static final String ATTR_END = "End";
	private static final String ATTR_ORGANISATION_ID = "OrganisationId";
	private static final String ATTR_TRANSFERRED_TO_ORG_ID = "TransferredToOrgId";
	private static final String ATTR_FLAGS = "Flags";
	private static final String ATTR_USUAL_GP_ROLE_UNIQUE_ID = "UsualGpRoleUniqueId";
	private static final String ATTR_PRIVATE_PATIENT = "PrivatePatient";
	private static final String ATTR_REGISTRATION_TYPE = "RegistrationType";
	private static final String ATTR_PRUNIT_SHARING_IN = "PrunitSharingIn";
	private static final String ATTR_SHARED_ADMIN_PT_RECORD_ACCESS = "SharedAdminPtRecordAccess";

	/**
	 * Despite the name, this orders episodes by organisation name only. Both episodes must have an
	 * Organisation set, since getOrganisationName dereferences it.
	 */
	public static Comparator chronologicalComparator = new Comparator<CareEpisode>() {
		@Override
		public int compare(final CareEpisode firstObject,
				final CareEpisode secondObject) {
			String firstName = firstObject
					.getOrganisationName();
			String secondName = secondObject
					.getOrganisationName();

			return StringUtils.compareStrings(firstName, secondName, false);
		}
	};

	/**
	 * Extracts each episode's owning organisation as its key for KeyExtractor-based code.
	 */
	public static final KeyExtractor<Organisation, CareEpisode> owningOrganisationGetter = new KeyExtractor<Organisation, CareEpisode>() {
		@Override
		public Organisation keyOf(CareEpisode record) {
			return record.getOwningOrganisation();
		}
	};

	private boolean current = false;
	/**
	 * start date for patient with that organisation
	 */
	private DateTime start = null;
	/**
	 * end date for patient with that organisation
	 */
	private DateTime end = null;

	private String organisationId = null;
	private String transferredToOrgId = null;

	private Long flags = null;

	private String usualGpRoleUniqueId = null;

	private boolean privatePatient = false;
	private long registrationType = -1l;

	private boolean prunitSharingIn = false;
	private boolean sharedAdminPtRecordAccess = false;

	private Organisation organisation = null;

	//this is the data owner organisation associated with this care episode
	private Organisation owningOrganisation = null;

	/**
	 * Private method to check if a flag is present on this {@link CareEpisode}
	 * 
	 * @param flag
	 *            a flag to check for
	 * @return true if the flag is present on this {@link CareEpisode}
	 */
	boolean hasFlag(long flag) {
		// A missing Flags attribute leaves flags null, which reads as no flags set.
		if (flags == null) {
			return false;
		}

		// Performs a bitwise test. For example, flags 3 (binary 11) with flag 2 gives 2 > 0, so
		// true, while flag 4 gives 0, so false.
		return (flag & flags) > 0;
	}

	@Override
	public void readFields(final XmlTag record) {
		current = record.getBooleanAttr(ATTR_CURRENT);
		start = record.getDateTimeLegacy(ATTR_START);
		// End is optional and stays null when absent, which isOpenEnded and compareTo treat as an
		// episode still running.
		end = record.getDateTimeOrDefault(ATTR_END, null);

		organisationId = record.getAttributeValue(ATTR_ORGANISATION_ID);
		transferredToOrgId = record.getAttributeValue(ATTR_TRANSFERRED_TO_ORG_ID);

		flags = record.getLongObject(ATTR_FLAGS);

		usualGpRoleUniqueId = record
				.getAttributeValue(ATTR_USUAL_GP_ROLE_UNIQUE_ID);

		privatePatient = record.getBooleanAttr(ATTR_PRIVATE_PATIENT);
		// A missing registration type reads as -1, the same as the field's default.
		registrationType = record.getLongOr(ATTR_REGISTRATION_TYPE, -1l);

		prunitSharingIn = record.getBooleanAttr(ATTR_PRUNIT_SHARING_IN);
		sharedAdminPtRecordAccess = record
				.getBooleanAttr(ATTR_SHARED_ADMIN_PT_RECORD_ACCESS);
	}

	@Override
	public void writeFields(final XmlTag record, final boolean attachment) {
		record.setDateTimeIfPresent(ATTR_END, end);

		if (!attachment) {
			record.setYesFlag(ATTR_CURRENT, current);

			record.setDateTimeAttr(ATTR_START, start);

			record.setAttribute(ATTR_ORGANISATION_ID, organisationId);
			// Optional strings and flags go through the IfNotEmpty/IfPresent setters, while Start,
			// OrganisationId and RegistrationType are always written in this branch.
			record.setStringIfNotEmpty(ATTR_TRANSFERRED_TO_ORG_ID, transferredToOrgId);

			record.setLongIfPresent(ATTR_FLAGS, flags);

			record.setStringIfNotEmpty(ATTR_USUAL_GP_ROLE_UNIQUE_ID,
					usualGpRoleUniqueId);

			record.setYesFlag(ATTR_PRIVATE_PATIENT, privatePatient);
			record.setLong(ATTR_REGISTRATION_TYPE, registrationType);

			record.setYesFlag(ATTR_PRUNIT_SHARING_IN, prunitSharingIn);
			record.setYesFlag(ATTR_SHARED_ADMIN_PT_RECORD_ACCESS,
					sharedAdminPtRecordAccess);
		}

	}

	public boolean isCurrent() {
		return current;
	}

	public DateTime getEnd() {
		return end;
	}

	public DateTime getStart() {
		return start;
	}

	public Organisation getOrganisation() {
		return organisation;
	}

	public String getOrganisationId() {
		return organisationId;
	}

	public String getOrganisationName() {
		return organisation.getName();
	}

	public boolean isPrunitSharingIn() {
		return prunitSharingIn;
	}

	public String getTransferredToOrgId() {
		return transferredToOrgId;
	}

	public long getRegistrationType() {
		return registrationType;
	}

	public String getUsualGpRoleUniqueId() {
		return usualGpRoleUniqueId;
	}

	//true if the end date is not set
	//i.e. if the care episode has not ended
	public boolean isOpenEnded() {
		return end == null || end.isUnset();
	}

	/**
	 * @return true if flag bit 1 is set
	 */
	public boolean hasFlagBit1() {
		return hasFlag(1L);
	}

	/**
	 * @return true if flag bit 2 is set
	 */
	public boolean hasFlagBit2() {
		return hasFlag(2L);
	}

	public boolean hasRegistrationBit30() {
		// 1073741824 is 1 << 30, so this tests bit 30 of the registration type via
		// NumericUtils.hasAllFlags.
		return NumericUtils.hasAllFlags(registrationType, 1073741824L);
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}

	@Override
	public int compareTo(final Object orig) {
		// Both episodes need a non-null start. A null start on the argument throws at equals, and
		// a null start here throws at compareTo.
		CareEpisode newMG = (CareEpisode) orig;
		int result = 0;

		DateTime newMGStart = newMG.getStart();
		DateTime newMGEnd = newMG.getEnd();

		if (newMGStart.equals(start)) {
			// null date means still current
			if (end == null && newMGEnd != null) {
				result = 1;
			} else if (newMGEnd == null && end != null) {
				result = -1;
			} else if (newMGEnd == null && end == null) {
				result = 0;
			} else {
				result = end.compareTo(newMGEnd);
			}
		} else {
			// Different starts decide the order alone, so the earlier start sorts first whatever
			// the end dates are.
			result = start.compareTo(newMGStart);
		}

		return result;
	}

	public void setStart(DateTime startDate) {
		start = startDate;
	}

	public void accept(StaffRole staffRole) {
	}

	public void setOrganisation(Organisation organisation) {
		this.organisation = organisation;
	}

	public void setOrganisationId(String organisationId) {
		this.organisationId = organisationId;
	}

	@Override
	public ClinicalEntity newEmptyInstance() {
		return new CareEpisode();
	}

	public void setOwningOrganisation(Organisation owningOrganisation) {
		this.owningOrganisation = owningOrganisation;
	}

	public Organisation getOwningOrganisation() {
		return owningOrganisation;
	}

	public void setTransferredToOrgId(String transferredToOrgId) {
		this.transferredToOrgId = transferredToOrgId;
	}

	public void setRegistrationType(long registrationType) {
		this.registrationType = registrationType;
	}

	@Override
	public String getTagName() {
		return "CareEpisode";
	}
}
