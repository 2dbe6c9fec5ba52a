/*
 * Record for one score band of a scoring group item: a lower and upper bound, a code, a score
 * value and a colour, loaded from and saved to XML tag attributes. Whether the band applies to a
 * patient is decided by running its optional report. Its text comes from the friendly description,
 * the formatted range or the code's description. The bound getters come in pairs: getWeight and
 * getWidth return the lower bound, while getMaxValue and getHeight return the upper bound.
 */
package app.clinical;

public final class ScoringGroupItemScore extends BaseRecord implements
		KeyedEntity, Summarizable, CodedItem {
	private String scoringGroupId = "";
	private String scoringGroupItemId = "";
	/**
	 * The bounds and the score stay at Float.MAX_VALUE until readFields sets them.
	 */
	private float upperBound = Float.MAX_VALUE;
	private float lowerBound = Float.MAX_VALUE;
	private String code = "";
	private float score = Float.MAX_VALUE;
	private int colour = -1;
	private ContextValue deleted = new ContextValue();
	private int ordinal = 0;
	private String friendDesc = "";
	private String outputDescription = "";
	private String reportId = "";
	private String shortDesc = "";
	private CodeFilter requiredCodes = CodeFilter.empty();

	/**
	 * For a blank code, returns the report's name if a report id is set; otherwise returns "" and
	 * logs the context. For a non-blank code, returns the read code's description, or the code
	 * itself when the code is not found.
	 */
	public static String describeCode(String code, String reportId,
			String context) {
		String description;
		if (StringUtils.isBlank(code)) {
			if (!ClinicalEntity.isUniqueIdUnset(reportId)) {
				description = Report.getReportName(reportId);
			} else {
				description = "";
				Logger.logWarning("Trying to get code description, but I don't have a code or a report. " + context);
			}
		} else {
			ReadCode readCode = ReadCode.findByCode(code);

			description = !readCode.isMissing() ? readCode.getDescriptionText() : code;
		}
		return description;
	}

	public static ScoringGroupItemScore fromUniqueId(String uniqueId) {
		return (ScoringGroupItemScore) RecordService.getInstance().getRecord(71, uniqueId);
	}

	/**
	 * Uses the code validator's decimal places, or 2 when there is no validator. Equal bounds
	 * print one number; otherwise bounds such as 36 and 38 print as both formatted values joined
	 * by " - ".
	 */
	public static String formatScoreRange(CodedItem item) {
		short decimals;
		NumberValidator numberValidator = NumberValidator.forCode(item.getCode());
		if (numberValidator != null) {
			decimals = numberValidator.getDecimalPlaces();
		} else {
			decimals = (short) 2;
		}
		float minimum = item.getWeight();
		float maximum = item.getMaxValue();
		String text = CachedDecimalFormat.formatFloat(false, decimals, minimum);
		if (minimum == maximum) {
			return text;
		}
		return text + " - " + CachedDecimalFormat.formatFloat(false, decimals, maximum);
	}

	/**
	 * query must be a Patient, because the cast runs before the blank check. A blank report id
	 * always applies, and an unknown id is logged and does not apply. Otherwise the result is
	 * whether the report run ends in the stopped state.
	 */
	public static boolean isReportConditionMet(ClinicalRecord query, String reportId, String context) {
		Patient patient = (Patient)query;
		if (StringUtils.isBlank(reportId)) {
			return true;
		}
		Report report = Report.findByUniqueId(reportId);
		if (report == null) {
			Logger.logWarning(context + " has a reportId " + reportId + " which could not be found.");
			return false;
		}
		return ReportService.runReport(patient, report, new DateSelection(), false, false).isStopped();
	}

	@Override
	public float getWidth() {
		return lowerBound;
	}

	@Override
	public void readFields(XmlTag element) {
		this.scoringGroupId = element.getAttributeValue("ScoringGroupId");
		this.scoringGroupItemId = element.getAttributeValue("ScoringGroupItemId");
		this.upperBound = element.getFloat("upperBound");
		this.lowerBound = element.getFloat("lowerBound");
		this.code = element.getAttributeValue("Code");
		this.score = element.getFloat("Score");
		this.colour = element.getInt("colour");
		this.deleted.loadDefault(element, "deleted");
		this.ordinal = element.getInt("Ordinal");
		// These four fall back to "" when the attribute is absent.
		this.friendDesc = element.getAttribute("FriendDesc", "");
		this.outputDescription = element.getAttribute("OutputDescription", "");
		this.reportId = element.getAttribute("ReportId", "");
		this.shortDesc = element.getAttribute("ShortDesc", "");
		this.requiredCodes.load(element, "RequiredCodes");
	}

	@Override
	public float getHeight() {
		return upperBound;
	}

	@Override
	public void writeFields(XmlTag element, boolean buffer) {
		element.setAttribute("ScoringGroupId", this.scoringGroupId);
		element.setAttribute("ScoringGroupItemId", this.scoringGroupItemId);
		element.setFloat("upperBound", this.upperBound);
		element.setFloat("lowerBound", this.lowerBound);
		element.setAttribute("Code", this.code);
		element.setFloat("Score", this.score);
		element.setInt("colour", this.colour);
		this.deleted.saveWithPrefix(element, "deleted");
		element.setInt("Ordinal", this.ordinal);
		// Empty descriptions are left out of the tag, and readFields reads absent ones back as "".
		element.setStringIfNotEmpty("FriendDesc", this.friendDesc);
		element.setStringIfNotEmpty("OutputDescription", this.outputDescription);
		element.setAttribute("ReportId", this.reportId);
		element.setStringIfNotEmpty("ShortDesc", this.shortDesc);
		this.requiredCodes.save(element, "RequiredCodes");
	}

	@Override
	public boolean appliesTo(ClinicalRecord query) {
		return isReportConditionMet(query, reportId, "ScoringGroupItemScore " + getUniqueId());
	}

	@Override
	public SmartList<String> getSearchFields() {
		SmartList<String> fields = new SmartList<>();
		fields.add(this.scoringGroupItemId);
		return fields;
	}

	@Override
	public String getShortDescription() {
		return formatScoreRange(this);
	}

	@Override
	public String getDisplayName() {
		// Falls back to the formatted range only when the friendly text is blank and the linked
		// item has an item type. Otherwise a blank friendly text is returned as it is.
		String text = friendDesc;
		if (StringUtils.isBlank(text) && getScoringGroupItem().hasItemType()) {
			text = getShortDescription();
		}
		return text;
	}

	@Override
	public long getUniqueNumber() {
		return ordinal;
	}

	@Override
	public String getSystemName() {
		if (!StringUtils.isBlank(outputDescription)) {
			return outputDescription;
		}
		// Without an output description, the name is a check mark character.
		return Character.toString('\u2713');
	}

	@Override
	public String getStatusText() {
		return Localizer.translateSimple("Scoring Group Item Score");
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public float getScore() {
		return score;
	}

	@Override
	public String getTerm() {
		return describeCode(code, reportId, "ScoringGroupItemScore: " + getUniqueId());
	}

	@Override
	public String getScoredItemId() {
		return scoringGroupItemId;
	}

	@Override
	public int getPriority() {
		return colour;
	}

	@Override
	public boolean isSelectable() {
		return ObsMode.isObsEnabled();
	}

	public String getReportId() {
		return reportId;
	}

	@Override
	public CodeFilter getItemSource() {
		return requiredCodes;
	}

	public ScoringGroupItem getScoringGroupItem() {
		return ScoringGroupItem.findByUid(this.scoringGroupItemId);
	}

	@Override
	public boolean hasPendingChanges() {
		// True while the deleted context has no date.
		return !this.deleted.hasDate();
	}

	@Override
	public float getWeight() {
		return lowerBound;
	}

	@Override
	public String getSourceLabel() {
		// Gives the unit label from the code's validator, or "" when there is no validator.
		NumberValidator numberValidator = NumberValidator.forCode(getCode());
		return numberValidator != null ? numberValidator.getUnitsLabel() : "";
	}

	@Override
	public float getMaxValue() {
		return upperBound;
	}

	@Override
	public UniqueIdentified getUniqueIdentity() {
		return Report.findByUniqueId(reportId);
	}

	@Override
	public int getRevision() {
		return 71;
	}

	@Override
	public String getTagName() {
		return "ScoringGroupItemScore";
	}

	@Override
	public int getVisibleCount() {
		return 1;
	}

	@Override
	public boolean isOnline() {
		return false;
	}

	@Override
	public boolean isSynchronised() {
		return false;
	}

	@Override
	public int getValue() {
		return 450;
	}
}
