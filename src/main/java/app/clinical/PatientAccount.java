package app.clinical;

public class PatientAccount extends ClinicalEntity {
	/**
	 * Orders accounts by organisation first, then by end date.
	 */
	public static final SortKeyComparator<PatientAccount> SORT_KEYS = new SortKeyComparator<PatientAccount>() {
		@Override
		public String primaryKey(PatientAccount pptAcct) {
			return pptAcct.getOrg();
		}

		@Override
		public DateTime secondaryKey(PatientAccount pptAcct) {
			return pptAcct.getEnded();
		}
	};

	/** The patient account group this is part of. */
	private String	patientGroupUid = "";

	/** The organisation the account is with */
	private String	org = "";

	/** The patient membership details */
	private String	membershipUid = "";

	/** The currency type of the account */
	private long	currencyType = -1;

	/** The charge uniqueId */
	private String	chargeUid = "";

	/** The audit information for the account */
	private ContextValue	auditInfo = ContextValue.ofNow();

	/** The end date of the account */
	private DateTime	ended = DateTime.unset();

	/** Whether the account may hold a negative balance */
	private boolean	allowNegativeBalance = false;

	/** The provider account uniqueId */
	private String	accountProviderUid = "";

	/** The account description */
	private String	accountDesc = "";

	/** The balance description */
	private String	balanceDesc = "";

	/** The status of the account */
	private int	status = -1;

	/** The uniqueId of the Org prunit group */
	private String 	prunitGroupUid = "";

	public PatientAccount() {
	}

	/**
	 * A missing status reads as 1, not the field's initial -1; every other missing attribute falls
	 * back to its field's initial value.
	 */
	@Override
	public void readFields(XmlTag p1) {
		patientGroupUid		= p1.getAttribute("PatientGroupUid", "");
		org			= p1.getAttribute("Org", "");
		membershipUid		= p1.getAttribute("MembershipUid", "");
		currencyType		= p1.getLongOr("CurrencyType", -1L);
		chargeUid		= p1.getAttribute("ChargeUid", "");
		auditInfo.loadFields(p1, "CreatedBy", "CreatedAt");
		ended			= p1.getAttribute("Ended", "").isEmpty() ? DateTime.unset() : p1.getDateTimeNow("Ended");
		allowNegativeBalance	= p1.getBooleanAttr("AllowNegativeBalance");
		accountProviderUid	= p1.getAttribute("AccountProviderUid", "");
		accountDesc		= p1.getAttribute("AccountDesc", "");
		balanceDesc		= p1.getAttribute("BalanceDesc", "");
		status			= p1.getIntOr("status", 1);
		prunitGroupUid		= p1.getAttribute("PrunitGroupUid", "");
	}

	/**
	 * Attribute names must match readFields exactly, or that value is lost on the next load.
	 */
	@Override
	public void writeFields(XmlTag p1, boolean p2) {
		p1.setAttribute("PatientGroupUid", patientGroupUid);
		p1.setAttribute("Org", org);
		p1.setAttribute("MembershipUid", membershipUid);
		p1.setLong("CurrencyType", currencyType);
		p1.setAttribute("ChargeUid", chargeUid);
		auditInfo.saveFields(p1, "CreatedBy", "CreatedAt");
		p1.setDateTimeAttr("Ended", ended);
		p1.setYesFlag("AllowNegativeBalance", allowNegativeBalance);
		p1.setAttribute("AccountProviderUid", accountProviderUid);
		p1.setAttribute("AccountDesc", accountDesc);
		p1.setAttribute("BalanceDesc", balanceDesc);
		p1.setInt("status", status);
		p1.setAttribute("PrunitGroupUid", prunitGroupUid);
	}

	/**
	 * @return The balance description.
	 */
	public String getBalanceDesc() {
		return balanceDesc;
	}

	public ContextValue getAuditInfo() {
		return auditInfo;
	}

	public long getCurrencyType() {
		return currencyType;
	}

	public String getAccountDesc() {
		return accountDesc;
	}

	/**
	 * The date the account was created (the audit info's CreatedAt), as display text; callers show
	 * it as the start date.
	 */
	public String getAuditUserName() {
		return DateTime.toDisplayStringOrEmpty(auditInfo.getDate());
	}

	public DateTime getEnded() {
		return ended;
	}

	/**
	 * An unset end date shows as empty text rather than a formatted date.
	 */
	public String getEndedText() {
		return ended.isUnset() ? "" : ended.toDisplayString();
	}

	public String getMembershipUid() {
		return membershipUid;
	}

	public String getPatientGroupUid() {
		return patientGroupUid;
	}

	public String getOrg() {
		return org;
	}

	/** Is this account active: DateTime.isPast() answers whether the date is after now */
	public boolean isActive() {
		return ended.isPast();
	}

	/**
	 * Only currency type 1 counts as the default, so the initial -1 and a missing CurrencyType do
	 * not.
	 */
	public boolean isDefaultCurrency() {
		return currencyType == 1L;
	}

	public boolean isStatusOk() {
		return PricingUtil.isPercentageType(status);
	}

	@Override
	public ClinicalEntity newEmptyInstance() {
		return new PatientAccount();
	}

	@Override
	public String getTagName() {
		return "Account";
	}
}
