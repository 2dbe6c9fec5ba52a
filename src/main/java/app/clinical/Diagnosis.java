/*
 * Holds one coded clinical entry for a patient and an event: a read code, an optional numeric
 * value with units, decimal places, reference bounds and a comparator, plus flag bits, severity,
 * summary and episode codes, a template position and drug links. Static factories build new
 * entries and append them to the patient's diagnosis list. readFields and writeFields move the
 * same attributes to and from an XmlTag, and each side uses the same unset defaults. Display
 * methods format the value and range as text or HTML, pick icons and decide visibility from flag
 * bits and code-hierarchy lookups. getNestedItems builds report rows together with a parallel list
 * of format strings kept in the shared formatStrings field, so the helpers it calls depend on it
 * resetting that list first.
 */
package app.clinical;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class Diagnosis extends BooleanEventField implements Timestamped, NoteContent, Observation {
	/**
	 * Sentinel for "no severity recorded". hasSeverity compares against it, and readFields and
	 * writeFields use it as the default, so reassigning it changes what counts as unset.
	 */
	public static long unsetSeverity = -1L;
	/**
	 * Built lazily by getComparatorOptions and then reused; comparatorPrefix looks up symbols here
	 * by comparator code.
	 */
	private static SmartList< KeyValueItem< Long, String>> comparatorOptions;

	/**
	 * Groups diagnoses by their read code string.
	 */
	public static final Grouper<String, Diagnosis> codeExtractor = new Grouper<String, Diagnosis>() {
		@Override
		public String getKey(Diagnosis diagnosis) {
			return diagnosis.getReadCode();
		}
	};

	public static long ONE_FLAG = 0L      + 1L;
	public static long TWO_FLAG = 0L      + 2L;
    public static long ELEVEN_FLAG = 1L      + 10L;
    public static long TWELVE_FLAG = 10L      + 2L;

	/**
	 * Keys a diagnosis by its read code, the same key codeExtractor uses, for APIs that take a
	 * KeyExtractor.
	 */
	public static final KeyExtractor<String, Diagnosis> codeKeyExtractor = new KeyExtractor<String, Diagnosis>() {
		@Override
		public String keyOf(Diagnosis diagnosis) {
			return diagnosis.getReadCode();
		}
	};

    // ===================================================================================
	public static Diagnosis createAndLink(String readCode, String comparison, Patient patient, Event event) {
		// Sets the event and code, then appends the entry to the patient's diagnosis list. A note
		// is created only when comparison has non-blank text, so null or whitespace gives a
		// diagnosis without a note.
		Diagnosis diagnosis = createNew();
		diagnosis.setEvent(event);
		diagnosis.setReadCode(readCode);
		patient.getDiagnoses().add(diagnosis);
		if (!StringUtils.isBlank(comparison)) {
			ConsultationNote.create(comparison, diagnosis, event);
		}
		return diagnosis;
	}

	public static SmartList<Diagnosis> filterByMapping(SmartList<Diagnosis> diagnoses, String codeMappingId) {
		// Only the first coding produced by the mapping is used as the ancestor to test. If there
		// is none, the method logs and returns an empty list rather than the input.
		ArrayList<CodeMapping> mappingAttrs = CodeMapping.getMappings(codeMappingId);
		SmartList<ReadCode> mappingCodes = new SmartList<>();
		int count = mappingAttrs.size();
		for (int i = 0; i < count; ++i) {
			CodeMapping codeMapping = mappingAttrs.get(i);
			mappingCodes.add(codeMapping.toCoding());
		}
		ReadCode parentDependOnCode = mappingCodes.first();
		if (parentDependOnCode == null) {
			Logger.log("Couldn't find code for code mapping: " + codeMappingId);
			return new SmartList<>();
		}
		SmartList<Diagnosis> resultList = new SmartList<>();
		int diagnosisCount = diagnoses.size();
		// Keeps input order; each diagnosis code is resolved to a ReadCode object so the hierarchy
		// can be checked.
		for (int i = 0; i < diagnosisCount; ++i) {
			Diagnosis diagnosis = diagnoses.get(i);
			ReadCode parentReadCode = ReadCode.findByCode(diagnosis.getReadCode());
			final boolean containParentDependOnCode = parentDependOnCode.isAncestorOf(parentReadCode);
			if (containParentDependOnCode) {
				resultList.add(diagnosis);
			}
		}
		return resultList;
	}

	public static SmartList<Diagnosis> findByCode(Patient patient, String code) {
		// Linear scan that compares code strings exactly and keeps the patient's order. code
		// itself must be non-null because equals is called on it; a diagnosis with a different or
		// null code simply fails to match.
		ArrayList<Diagnosis> diagnoses = patient.getDiagnoses();
		SmartList<Diagnosis> list = new SmartList<>();
		for (int i = 0; i < diagnoses.size(); ++i) {
			Diagnosis diagnosis = diagnoses.get(i);
			if (code.equals(diagnosis.getReadCode())) {
				list.add(diagnosis);
			}
		}
		return list;
	}

	public static SmartList<Diagnosis> findByReadCode(Patient patient, ReadCode readCode) {
		return findByCode(patient, readCode.getCode());
	}

	private String getAnswerText(HashMap<Long, Long> ScoredAssessmentLink, Question2 question, Long questionId) {
		// Maps the question id to the chosen answer id through the map filled by findSingleAnswer,
		// then scans the question's answers for that id. The result is "N/A" when the question was
		// unanswered or the stored id matches no option, and it is trimmed in either case.
		Long answerId = ScoredAssessmentLink.get(questionId);
		String answerText = "N/A"; // no answer
		if (answerId != null) {
			ArrayList<Answer> answers = question.getAnswers();
			int count = answers.size();
			for (int i = 0; i < count; i++) {
				Answer answer = answers.get(i);
				if (answerId.equals(answer.getAnswerId())) {
					answerText = answer.getValue();
					break;
				}
			}
		}
		return answerText.trim();
	}

	public static SmartList<KeyValueItem<Long, String>> getComparatorOptions() {
		// The first entry has a null key and an empty label, so a picker can offer "no
		// comparator". The keys are not in numeric order: 4 is "=", 3 "≈", 6 ">", 5 "≥", 7 "<" and
		// 8 "≤".
		if (comparatorOptions == null) {
			SmartList<KeyValueItem<Long, String>> list = new SmartList<>();
			list.add(new KeyValueItem<Long, String>(null, ""));
			list.add(new KeyValueItem<Long, String>(4L, "="));
			list.add(new KeyValueItem<Long, String>(3L, "\u2248")); // almost equal
			list.add(new KeyValueItem<Long, String>(6L, ">"));
			list.add(new KeyValueItem<Long, String>(5L, "\u2265")); // greater than or equal
			list.add(new KeyValueItem<Long, String>(7L, "<"));
			list.add(new KeyValueItem<Long, String>(8L, "\u2264")); // less than or equal
			comparatorOptions = list;
		}
		return comparatorOptions;
	}

	// ===================================================================================
	private String readCode = "";
	/**
	 * Float.MIN_VALUE marks "no value", not zero or a negative number; isValid, getFormattedValue,
	 * formatValueRange and applyValue all test for this exact sentinel, and writeFields omits the
	 * attribute when it is set.
	 */
	private float value = Float.MIN_VALUE;
	/**
	 * Empty when there are no units. isActive compares this field with the validator's units.
	 */
	private String units = "";
	/**
	 * formatNumber treats null as zero decimal places. applyValue resets it to null when the value
	 * is cleared.
	 */
	private Long decimalPlaces = null;
	/**
	 * Bit 1 is written by setFlagOne, bit 2 read by hasFlagTwo, bit 4 by hasFlagFour and bit 8 by
	 * hasFlagEight and setFlagEight. The setters add or subtract a bit only when its state
	 * changes, so the sum never counts a bit twice.
	 */
	private long boolFlags = 0; // bits
	private long severity = unsetSeverity;
	/**
	 * createNew starts both end dates at DateTime.empty(), which writeFields also passes as its
	 * baseline. isSummaryOpen treats an empty summaryEnd as closed.
	 */
	private DateTime problemEnd = null;
	private DateTime summaryEnd = null;
	/**
	 * 0 means none, 1 Chronic, 2 Major severity and 3 Minor severity, as getSummaryText maps them;
	 * other values are logged.
	 */
	private long summaryType = 0;
	/**
	 * Null means no bound. formatValueRange builds the bracketed range from whichever bounds are
	 * present.
	 */
	private Float lowerBound = null;
	private Float upperBound = null;
	/**
	 * Codes match the keys of getComparatorOptions. getComparatorOrDefault and isLocked treat -1
	 * like 4.
	 */
	private long comparator = -1; // -1 means there wasn't one
	private long episodicity = 0; // 1 for new episode; 2 for ongoing episode; 3 for other episode
	/**
	 * Together with templateSequenceNumber, locates the protocol node this entry came from;
	 * matches(ProtocolNode) compares both against a node.
	 */
	private String templateVersionId = "";
	private long templateSequenceNumber = -1;
	/**
	 * Both sets stay null until createNew or readFields assigns an empty set. writeFields iterates
	 * both, so they must be set before writing.
	 */
	private HashSet<String> drugTemplateIds = null;
	private HashSet<String> drugIds = null;
	/**
	 * When non-empty, getTitleIcon returns "info" and refresh launches this URL.
	 */
	private String refUrl = "";
	private String parentDiagnosisUid = "";

	// temporary variable
	private SmartList<String> formatStrings = null;
	// ===================================================================================
	private String toDescription() {
		// Used by toString. The raw value is appended, so an unset value prints as the sentinel
		// float.
		StringBuilder sb = new StringBuilder();
		appendField(sb, "EventUniqueId", getEventUniqueIdHandleNull());
		appendField(sb, "ReadCode", readCode);
		appendField(sb, "Value", value);
		return sb.toString();
	}

	public static String formatHtmlLabel(Diagnosis diagnosis, SmartList<KeyValueItem<String, String>> lookup) {
		// A set value wins: the label is the value and range text, with no code. Otherwise the
		// label is looked up by code, falling back to getDisplayName when the lookup gives null or
		// empty, and the code is added in parentheses unless settings hide codes. Label and code
		// are HTML-encoded before they are wrapped in bold tags.
		String label;
		if (diagnosis.getValue() != Float.MIN_VALUE) {
			label = diagnosis.getValueRangeText();
			return "<B>" + HtmlEntities.encodeHtml(label) + "</B>";
		}
		String code = diagnosis.getReadCode();
		label = KeyValueItem.findValue(code, lookup);
		if (StringUtils.isEmpty(label)) {
			label = diagnosis.getDisplayName();
		}
		label = HtmlEntities.encodeHtml(label);
		String ctv3code = HtmlEntities.encodeHtml(code);
		if (AppState.getSettings().hideCodes()) {
			return "<B>" + label + "</B>";
		}
		else {
			return "<B>" + label + " (" + ctv3code + ")</B>";
		}

	}

	private static String trendArrow(long comparator, float value, Float lowerBound, Float upperBound) {
		// The up arrow is tried first, so if both comparisons would hold the result is up. The
		// result is empty when neither holds.
		int iComparator = (int) comparator;
		if (ComparisonUtils.compareGreaterOrEqual(iComparator, value, lowerBound, upperBound)) {
			return "\u2191"; // UP-ARROW
		}
		if (ComparisonUtils.compareLessOrEqual(iComparator, value, lowerBound, upperBound)) {
			return "\u2193"; // DOWN-ARROW
		}
		return "";
	}

	public static String formatNoteHtml(Diagnosis diagnosis) {
		// A blank note (null, empty or whitespace) gives an empty string, so callers can append
		// the result unconditionally.
		String text = diagnosis.getNoteText();
		if (!StringUtils.isBlank(text)) {
			return "<BR>" + "<I>" + HtmlEntities.encodeHtml(text) + "</I>";
		}
		else {
			return "";
		}
	}

	public static boolean matches(ProtocolNode protocolNode, long templateSequenceNumber, String templateVersionId) {
		// The sequence number must match first, and a non-blank version id is then required. A
		// direct match with the node's original unique id succeeds. Otherwise the version id is
		// resolved to a template and the node's own unique id is compared with that template's
		// unique id. An unknown template gives false.
		String myTemplateVersionId = protocolNode.getOriginalUniqueId();
		if (templateSequenceNumber != protocolNode.getSequenceNumber()) {
			return false;
		}
		if (StringUtils.isBlank(templateVersionId)) {
			return false;
		}
		if (myTemplateVersionId.equals(templateVersionId)) {
			return true;
		}
		final Template template = Template.findByUniqueId(templateVersionId);
		if (template == null) {
			return false;
		}

		final String parentHeadId = protocolNode.getUniqueId();
		final String termTimeId = template.getTemplateUniqueId();
		return parentHeadId.equals(termTimeId);
	}

	private static SmartList<Question2> findScoredAssessmentList(String templateVersionId, Long templateSeqNo) {
		// Returns the questions of the first node in the matching template that has sequence
		// number templateSeqNo and is a ScoredAssessment; nodes with a null sequence number are
		// skipped. Null means no such template or node is held locally, and addScoredAnswers turns
		// that into an explanatory row.
		ArrayList<Template> templates = Template.getTemplateList();
		int countT = templates.size();
		for (int iT = 0; iT < countT; iT++) {
			Template template = templates.get(iT);
			if (templateVersionId.equals(template.getTemplateVersionUniqueId())) {
				ArrayList<ProtocolNode> nodes = template.getContents();
				int countN = nodes.size();
				for (int iN = 0; iN < countN; iN++) {
					ProtocolNode node = nodes.get(iN);
					Long sequenceNumber = node.getSequenceNumber();
					if (sequenceNumber != null && sequenceNumber.equals(templateSeqNo)) {
						if (node instanceof ScoredAssessment) {
							ScoredAssessment scoredAssessment = (ScoredAssessment) node;
							return scoredAssessment.getQuestions();
						}
					}
				}
			}
		}
		return null;
	}

	public static String formatValueRange(float value, Float lowerBound, Float upperBound, String units, Long decimalPlaces, long comparator) {
		// Example: value 5.5, bounds 4 and 6, units "mmol/L", 1 decimal place and comparator -1
		// give "5.5 mmol/L [4 - 6]", with an arrow inserted before the range when trend arrows are
		// on. A lower bound alone gives "[>4]" and an upper bound alone gives "[<6]". With no
		// bounds only the value text is returned, which may be empty. An unset value with bounds
		// gives " [4 - 6]" with a leading space.
		String valueText = "";
		if (value != Float.MIN_VALUE) {
			// comparatorPrefix starts from an empty string here, so the prefix is either the
			// symbol plus a space or nothing; for example, comparator 6 gives "> 5.5 mmol/L".
			valueText = comparatorPrefix(comparator, "") + formatNumber(decimalPlaces, value) + " ";
			valueText += units;
			// Removes the trailing space left when units are empty.
			valueText = valueText.trim();
		}
		if (value != Float.MIN_VALUE && AccessRules.showTrendArrows()) {
			String arrow = trendArrow(comparator, value, lowerBound, upperBound);
			if (!arrow.isEmpty()) {
				valueText += " " + arrow;
			}
		}
		boolean hasLower = lowerBound != null;
		boolean hasUpper = upperBound != null;
		String rangeText = "[";
		if (hasLower) {
			if (!hasUpper) {
				rangeText += ">";
			}
			rangeText += formatNumber(decimalPlaces, lowerBound);
		}
		if (hasUpper) {
			if (hasLower) {
				rangeText += " - ";
			}
			else {
				rangeText += "<";
			}
			rangeText += formatNumber(decimalPlaces, upperBound);
		}
		if (!hasLower && !hasUpper) {
			return valueText;
		}
		rangeText += "]";
		return valueText + " " + rangeText;
	}

	public static String formatNumber(Long decimalPlaces, Float value) {
		// Null or non-positive decimalPlaces gives an integer pattern. With n places, n optional
		// '#' digits are added, so trailing zeros are dropped: with 2 places, 3.5 prints as "3.5"
		// and 1234.567 as "1,234.57". DecimalFormat rounds HALF_EVEN by default and uses the
		// default locale's symbols.
		if (decimalPlaces == null) {
			decimalPlaces = 0L;
		}
		StringBuilder decimalFormatPattern = new StringBuilder();
		decimalFormatPattern.append("#,###,##0");
		if (decimalPlaces > 0) {
			decimalFormatPattern.append(".");
			for (int i = 0; i < decimalPlaces; ++i) {
				decimalFormatPattern.append('#');
			}
		}
		DecimalFormat format = new DecimalFormat(decimalFormatPattern.toString());
		return format.format(value);
	}

	public boolean isAllergy() {
		// True when any coding mapped to ALLERGY is an ancestor of this entry's code. isDisplayed
		// also relies on this in allergy-only mode.
		return hasCodeParent("ALLERGY");
	}

	private boolean hasCodeParent(String codeId) {
		// Resolves the mapping id to its codings and tests each one as an ancestor of this entry's
		// code object, returning on the first hit.
		SmartList<ReadCode> codes = CodeMapping.getCodings(codeId);
		if (SmartList.isNullOrEmpty(codes)) {
			Logger.log("Failed to find code parent for id " + codeId);
		}
		ReadCode myCode = getCodeObject();
		for (int i = 0; i < codes.size(); ++i) {
			ReadCode code = codes.get(i);
			if (code.isAncestorOf(myCode)) {
				return true;
			}
		}
		return false;
	}

	private static String comparatorPrefix(long comparator, String valueText) {
		// -1 (none) and 4 ("=") add no prefix, so plain equality shows as a bare number. Any other
		// code appends its symbol and a space, unless its label is blank, in which case valueText
		// is returned unchanged.
		if (comparator != -1 && comparator != 4) {
			final SmartList<KeyValueItem<Long, String>> list = getComparatorOptions();
			String s = KeyValueItem.findValue(comparator, list);
			if (!StringUtils.isBlank(s)) {
				valueText += s + " ";
			}
		}
		return valueText;
	}

	private void addLinkedItems(SmartList<SmartList<String>> values) {
		// Relies on getNestedItems having reset formatStrings. Each qualified diagnosis linked to
		// this entry appends its own rows and format strings.
		Patient patient = getPatient();
		SmartList<QualifiedDiagnosis> arr = getLinkedItems();
		int linkedCount = arr.size();
		for (int i = 0; i < linkedCount; ++i) {
			QualifiedDiagnosis qualifiedDiagnosis = arr.get(i);
			qualifiedDiagnosis.addCodesToReport(patient, values, formatStrings);
		}
	}

	private void addEpisodicityLine(SmartList<SmartList<String>> values) {
		// Adds one row with the episode text and the summary text, skipped only when both are
		// empty. The row's format string is added at the same time so both lists stay aligned by
		// index.
		String episodicityText = getEpisodicityText();
		String summaryText = getSummaryText();
		if (StringUtils.isEmpty(episodicityText) && StringUtils.isEmpty(summaryText)) {
			return;
		}
		SmartList<String> list = new SmartList<>();
		list.add(episodicityText);
		list.add(summaryText);
		values.add(list);
		formatStrings.add("%1;%3");
	}

	private CTV3ScoredAssessmentLink findSingleAnswer(HashMap<Long, Long> ScoredAssessmentLink) {
		// Fills the given map from question id to answer id and returns the first link as the
		// representative. All links must share one template version id and one sequence number; on
		// a mismatch the method logs and returns null, leaving the map partly filled. No links
		// also gives null. When a question id repeats, the last answer wins.
		String diagnosisId = getUniqueId();
		Patient patient = getPatient();
		ArrayList<CTV3ScoredAssessmentLink> unsortedAnswers = patient.getScoredAssessmentLinks(diagnosisId);
		int count = unsortedAnswers.size();
		CTV3ScoredAssessmentLink link = null;
		String templateVersionId = null;
		Long sequenceNumber = null;
		for (int i = 0; i < count; ++i) {
			CTV3ScoredAssessmentLink ScoredAssessmentLink1 = unsortedAnswers.get(i);
			String templateVersionId1 = ScoredAssessmentLink1.getTemplateVersionUid();
			Long sequenceNumber1 = ScoredAssessmentLink1.getTemplateSequenceNumber();
			Long questionSequenceNumber = ScoredAssessmentLink1.getQuestionId();
			Long answerId = ScoredAssessmentLink1.getAnswerId();
			if (templateVersionId == null) {
				templateVersionId = templateVersionId1;
			}
			else if (!templateVersionId.equals(templateVersionId1)) {
				AppLogger.logInfo("Multiple ScoredAssessmentAnswers for this Diagnosis but different TemplateVersionUniqueIds: " + templateVersionId1 + ", " + templateVersionId + ", "
						+ getUniqueId());
				return null;
			}
			if (sequenceNumber == null) {
				sequenceNumber = sequenceNumber1;
			}
			else if (!sequenceNumber.equals(sequenceNumber1)) {
				AppLogger.logInfo("Multiple ScoredAssessmentAnswers for this Diagnosis but different ComponentIds: " + sequenceNumber1 + ", " + sequenceNumber + ", "
						+ getUniqueId());
				return null;
			}
			if (link == null) {
				link = ScoredAssessmentLink1;
			}
			ScoredAssessmentLink.put(questionSequenceNumber, answerId);
		}
		return link;
	}

	// ===================================================================================
	public static ExtendedHashSet<String> getReadCodeList(SmartList<Diagnosis> diagnoses) {
		// getDisplayText returns readCode, so the set holds the distinct read codes of the list.
		return ExtendedHashSet.mapToSet(diagnoses, new KeyExtractor<String, Diagnosis>() {
			@Override
			public String keyOf(Diagnosis item) {
				return item.getDisplayText();
			}
		});
	}

	// ===================================================================================
	public static Diagnosis createNew() {
		// The drug link sets and end dates start at empty values, so writeFields can iterate the
		// sets and the dates equal the baseline writeFields compares against.
		Diagnosis newInstance = new Diagnosis();
		newInstance.markNew();
		newInstance.setDrugTemplateIds(new HashSet<String>());
		newInstance.setDrugIds(new HashSet<String>());
		newInstance.setProblemEnd(DateTime.empty());
		newInstance.setSummaryEnd(DateTime.empty());
		return newInstance;
	}

	public static Diagnosis createWithDefaults(String readCode, String comparison, Patient patient) {
		// Links the new entry to the patient's current event.
		return createAndLink(readCode, comparison, patient, patient.getCurrentEvent());
	}

	public static Diagnosis createNumeric(String readCode, String comparison, Patient patient, float value) {
		// The value, units and decimal places are applied only when the code has a
		// NumberValidator; for any other code the value argument is ignored and the diagnosis
		// stays unset.
		Diagnosis diagnosis = createWithDefaults(readCode, comparison, patient);
		NumberValidator numberValidator = NumberValidator.find(readCode);
		if (numberValidator != null) {
			diagnosis.setValueWithUnits(value, numberValidator.getUnits(), (long) numberValidator.getDecimalPlaces());
		}
		return diagnosis;
	}

	public void setProblemEnd(DateTime problemEnd) {
		this.problemEnd = problemEnd;
	}

	public void setLowerBound(float lowerBound) {
		// The primitive parameter is boxed, so this setter cannot set the bound to null;
		// setUpperBound takes a Float and can.
		this.lowerBound = lowerBound;
	}

	public void setDrugIds(HashSet<String> drugIds) {
		this.drugIds = drugIds;
	}

	public void setDrugTemplateIds(HashSet<String> drugTemplateIds) {
		this.drugTemplateIds = drugTemplateIds;
	}

	public void setParentDiagnosisUid(String parentDiagnosisUid) {
		this.parentDiagnosisUid = parentDiagnosisUid;
	}

	// ===================================================================================
	@Override
	public void readFields(XmlTag tag) {
		// Rebuilds every field from the tag, falling back to the same defaults writeFields passes
		// as unset: -1 for comparator and sequence number, 0 for flags, summary type and
		// episodicity, and unsetSeverity. The code and the template version id are canonicalized
		// after reading.
		readCode = tag.getAttributeValue("Code");
		readCode = StringHelper.canonicalize(readCode);
		value = tag.getFloat("Value");
		units = tag.getAttributeOrEmpty("Units");
		decimalPlaces = tag.getLongObject("DP");
		boolFlags = tag.getLongOr("Bools", 0);
		severity = tag.getLongOr("Severity", unsetSeverity);
		problemEnd = tag.getDateTimeNow("ProblemEnd");
		summaryEnd = tag.getDateTimeNow("SummaryEnd");
		summaryType = tag.getLongOr("SummaryType", 0);
		lowerBound = tag.getFloatObject("LowerBound");
		upperBound = tag.getFloatObject("UpperBound");
		comparator = tag.getLongOr("Comparator", -1);
		episodicity = tag.getLongOr("Episodicity", 0);
		templateSequenceNumber = tag.getLongOr("TemplateSequenceNumber", -1);
		templateVersionId = tag.getAttributeOrEmpty("TemplateVersionUniqueId");
		templateVersionId = StringHelper.canonicalize(templateVersionId);
		refUrl = tag.getAttribute("RefUrl", "");
		parentDiagnosisUid = tag.getAttribute("ParentDiagnosisUid", "");

		// The drug link sets are replaced rather than merged, so reading twice does not accumulate
		// ids, and duplicate ids in the XML collapse into one.
		drugTemplateIds = new HashSet<String>();
		ArrayList<XmlTag> tags = tag.getChildrenNamed("DrugTemplateLink");
		int count = tags.size();
		for (int i = 0; i < count; i++) {
			XmlTag childTag = tags.get(i);
			String drugTemplateId = childTag.getAttributeValue("DrugTemplateId");
			drugTemplateIds.add(drugTemplateId);
		}
		drugIds = new HashSet<String>();
		tags = tag.getChildrenNamed("DrugLink");
		count = tags.size();
		for (int i = 0; i < count; i++) {
			XmlTag childTag = tags.get(i);
			String drugId = childTag.getAttributeValue("DrugId");
			drugIds.add(drugId);
		}
	}

	public SmartList<QualifiedDiagnosis> getLinkedItems() {
		// Uses this entry's own patient; findLinkedItems accepts any patient.
		return findLinkedItems(getPatient());
	}

	public SmartList<QualifiedDiagnosis> findLinkedItems(Patient patient) {
		// Qualified diagnoses point back to a diagnosis through diagId. This method collects those
		// whose id equals this entry's unique id, keeping the patient's order.
		ArrayList<QualifiedDiagnosis> arr = patient.getQualifiedDiagnoses();
		String diagnosisId = getUniqueId();
		SmartList<QualifiedDiagnosis> linked = new SmartList<>();
		int count = arr.size();
		for (int i = 0; i < count; ++i) {
			QualifiedDiagnosis qualifiedDiagnosis = arr.get(i);
			if (qualifiedDiagnosis.getDiagId().equals(diagnosisId)) {
				linked.add(qualifiedDiagnosis);
			}
		}
		return linked;
	}

	public void setReadCode(String readCode) {
		this.readCode = readCode;
	}

	public void setSeverity(long severity) {
		this.severity = severity;
	}

	public void setSummaryEnd(DateTime summaryEnd) {
		this.summaryEnd = summaryEnd;
	}

	public long getComparator() {
		return comparator;
	}

	public void setSummaryType(long summaryType) {
		this.summaryType = summaryType;
	}

	public long getComparatorOrDefault() {
		// Maps -1 to 4, the "=" code, so callers always get a concrete comparator.
		final long comparatorCode = comparator;
		if (comparatorCode == -1) {
			return 4;
		}
		return comparatorCode;
	}

	public void setTemplateSequenceNumber(long templateSequenceNumber) {
		this.templateSequenceNumber = templateSequenceNumber;
	}

	@Override
	public long getCreatedTime() {
		return episodicity;
	}

	public void setTemplateVersionId(String templateVersionUniqueId) {
		templateVersionId = templateVersionUniqueId;
	}

	// ===================================================================================
	@Override
	public SmartList<String> getItems(Patient container) {
		// The first item is the display name. The value and range text follows only when it is
		// non-empty, so an entry with no value and no bounds gives one item.
		SmartList<String> result = new SmartList<>();
		result.add(HtmlEntities.encodeForDisplay(getDisplayName(), true));
		String range = getValueRangeText();
		if (!StringUtils.isEmpty(range)) {
			result.add(HtmlEntities.encodeForDisplay(range, true));
		}
		return result;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	// ===================================================================================
	@Override
	public void writeFields(XmlTag tag, boolean includeTitle) {
		// The defaults passed to each conditional setter mirror the ones readFields falls back to.
		tag.setAttribute("Code", readCode);
		tag.setFloatPair("Value", value, Float.MIN_VALUE);
		tag.setAttribute("Units", units);
		tag.setLongIfPresent("DP", decimalPlaces);
		tag.setLongOffset("Bools", boolFlags, 0);
		tag.setLongPair("Severity", severity, unsetSeverity);
		tag.setDateTimeIfChanged("ProblemEnd", problemEnd, DateTime.empty());
		tag.setDateTimeIfChanged("SummaryEnd", summaryEnd, DateTime.empty());
		tag.setLongPair("SummaryType", summaryType, 0L);
		tag.setFloatObject("LowerBound", lowerBound);
		tag.setFloatObject("UpperBound", upperBound);
		tag.setLongPair("Comparator", comparator, -1L);
		tag.setLongPair("Episodicity", episodicity, 0L);
		tag.setLongOffset("TemplateSequenceNumber", templateSequenceNumber, -1);
		tag.setStringIfNotEmpty("TemplateVersionUniqueId", templateVersionId);
		tag.setStringIfNotEmpty("RefUrl", refUrl);
		tag.setStringIfNotEmpty("ParentDiagnosisUid", parentDiagnosisUid);

		XmlTag childTag;
		// HashSet iteration order is unspecified, so the order of the child tags can vary between
		// writes.
		for (String drugTemplateId : drugTemplateIds) {
			childTag = new XmlTag("DrugTemplateLink");
			childTag.setAttribute("DrugTemplateId", drugTemplateId);
			tag.addChildTag(childTag);
		}
		for (String drugId : drugIds) {
			childTag = new XmlTag("DrugLink");
			childTag.setAttribute("DrugId", drugId);
			tag.addChildTag(childTag);
		}
	}

	public String getEpisodicityText() {
		// 1, 2 and 3 map to translated labels. 0 gives empty text silently; any other value is
		// logged and also gives empty text.
		String text = "";
		if (episodicity != 0) {
			if (episodicity == 1) {
				text = Localizer.translate("New episode");
			}
			else if (episodicity == 2) {
				text = Localizer.translate("Ongoing Episode");
			}
			else if (episodicity == 3) {
				text = Localizer.translate("Other Episode");
			}
			else {
				AppLogger.logInfo("Unexpected episodicity " + episodicity);
			}
		}
		return text;
	}

	public void setUpperBound(Float upperBound) {
		this.upperBound = upperBound;
	}

	@Override
	public void setValue(float value) {
		// Goes through applyValue instead of setRawValue, so units and decimal places are
		// refreshed from the code's validator.
		applyValue(value);
	}

	public Float getLowerBound() {
		return lowerBound;
	}

	public void setRawValue(float value) {
		// Stores the value without touching units or decimal places.
		this.value = value;
	}

	@Override
	public float getScore() {
		return getValue();
	}

	public HashSet<String> getDrugIds() {
		return drugIds;
	}

	public void applyValue(float value) {
		// Only codes with a NumberValidator accept values. The sentinel clears units to empty and
		// decimal places to null; any other value takes the validator's units and places.
		// Non-numeric codes are only logged, and the value is left unchanged.
		NumberValidator numberValidator = NumberValidator.find(readCode);
		if (numberValidator != null) {
			if (value == Float.MIN_VALUE) {
				// reset
				setValueWithUnits(value, "", null);
			}
			else {
				setValueWithUnits(value, numberValidator.getUnits(), (long) numberValidator.getDecimalPlaces());
			}
		}
		else {
			Logger.log("Attempting to set value [" + value + "] for non-numeric code [" + readCode + "]");
		}
	}

	@Override
	public long getDuration() {
		final long myComparator = getComparator();
		if (myComparator == -1) {
			return 4;
		}
		return myComparator;
	}

	public HashSet<String> getDrugTemplateIds() {
		return drugTemplateIds;
	}

	public void setValueWithUnits(float value, String units, Long decimalPlaces) {
		setRawValue(value);
		setUnits(units);
		this.decimalPlaces = decimalPlaces;
	}

	@Override
	public String getDisplayText() {
		return readCode;
	}

	@Override
	public void acceptVisitor(PropertyNotifier visitor) {
		// The item label must match the string isValidValue tests for.
		if (AppState.isPatientApp()) {
			// Offered only in advanced mode, and only for diagnoses that isValidValue can
			// handle.
			if (this.isValid() || isDisorderSymptom()) {
				visitor.addItem("Add again");
			}
		}
	}

	public boolean matches(ProtocolNode protocolNode) {
		// Uses the template position stored on this entry.
		return matches(protocolNode, templateSequenceNumber, templateVersionId);
	}

	public NumberValidator getNumberValidator() {
		return NumberValidator.find(readCode);
	}

	public DateTime getProblemEnd() {
		return problemEnd;
	}

	@Override
	public SmartList<SmartList<String>> getNestedItems(Patient container) {
		// formatStrings is reset first. Each helper in this file appends one format string per row
		// it adds, so values and formatStrings stay aligned by index. Rows come in this order:
		// episode and summary, linked qualified items, the note, then scored answers.
		formatStrings = new SmartList<>();
		SmartList<SmartList<String>> values = new SmartList<SmartList<String>>();
		addEpisodicityLine(values);
		addLinkedItems(values);
		String text = getNoteText();
		if (!StringUtils.isBlank(text)) {
			SmartList<String> list = new SmartList<>();
			list.add(text);
			values.add(list);
			formatStrings.add("%1");
		}
		addScoredAnswers(values);
		return values;
	}

	public ReadCode getCodeObject() {
		return ReadCode.findByCode(readCode);
	}

	public String getReadCode() {
		return readCode;
	}

	@Override
	public boolean isActive() {
		// Non-numeric codes always count as active, and carrying units anyway is only logged.
		// Numeric codes are active only when their stored units exactly equal the validator's
		// units; a mismatch is logged as a warning unless the entry is from a third party, and the
		// result is false in both cases.
		NumberValidator nv = getNumberValidator();
		if (nv == null) {
			if (!StringUtils.isEmpty(units)) {
				Logger.log("Diagnosis with UID " + getUniqueId() + " (code: " + readCode + ") has units '" + units + "' but isn't numeric.");
			}
			return true;
		}
		final String validatorUnits = nv.getUnits();
		boolean match = validatorUnits.equals(units);
		if (!match && !isFromThirdParty()) {
			Logger.logWarning("Diagnosis with UID " + getUniqueId() + " (code: " + readCode + ") has units '" + units + "' that don't match number validator units '" +
					validatorUnits + "' but isn't from a third-party integration - this is unexpected!");
			if (AppState.isDevEnvironment()) {
				Logger.log("Diagnosis units don't match number validator.");
			}
		}
		return match;
	}

	@Override
	protected SmartList<? extends AbstractEventLink> getSiblingItems() {
		return getPatient().getDiagnoses();
	}

	public String getDisplayName() {
		// Codes that disallow custom text always show their description. Otherwise a
		// patient-specific text for this code wins when present, with the description as fallback.
		ReadCode code = ReadCode.findByCode(readCode);
		if (!code.allowsCustomText()) {
			return code.getDescriptionText();
		}
		Patient patient = getPatient();
		String text = patient.getCodeText(readCode);
		if (text != null) {
			return text;
		}
		return code.getDescriptionText();
	}

	public String getRefUrl() {
		return refUrl;
	}

	@Override
	public boolean sameAs(Observation observation) {
		// Two diagnoses count as the same observation when they belong to the same event, whatever
		// their codes or values.
		if (observation instanceof Diagnosis) {
			Diagnosis other = (Diagnosis) observation;
			return other.getEventUniqueId().equals(getEventUniqueId());
		}
		else {
			return false;
		}
	}

	@Override
	public void refresh() {
		// Does nothing without a reference URL.
		if (!StringUtils.isEmpty(refUrl)) {
			AppFacade.getController().launchApp(refUrl, null, true);
		}
	}

	public long getSeverity() {
		return severity;
	}

	public String getSummaryText() {
		String valueText = "";
		if (summaryType != 0) {
			if (summaryType == 3) {
				valueText = Localizer.translate("Minor severity");
			}
			else if (summaryType == 2) {
				valueText = Localizer.translate("Major severity");
			}
			else if (summaryType == 1) {
				valueText = Localizer.translate("Chronic");
			}
			else {
				AppLogger.logInfo("Unexpected summaryType " + summaryType);
			}
		}
		return valueText;
	}

	public DateTime getSummaryEnd() {
		return summaryEnd;
	}

	public long getSummaryType() {
		return summaryType;
	}

	@Override
	public boolean isValid() {
		// Needs both a set value and a validator for the code, so a value stored on a non-numeric
		// code through setRawValue still counts as invalid.
		return value != Float.MIN_VALUE && (getNumberValidator() != null);
	}

	@Override
	public Named getStatus() {
		return ReadCode.findByCode(readCode);
	}

	public long getTemplateSequenceNumber() {
		return templateSequenceNumber;
	}

	@Override
	public boolean isLocked() {
		// Only valid numeric entries whose comparator is none or "=" (code 4) are locked; readings
		// with a comparator such as ">" stay unlocked.
		if (!isValid()) {
			return false;
		}
		final long myComparator = getComparator();
		return myComparator == 4 || myComparator == -1;
	}

	public String getTemplateVersionId() {
		return templateVersionId;
	}

	@Override
	public boolean isValidValue(String item, Object data) {
		// Handles the item offered by acceptVisitor: a valid numeric entry opens the reading
		// screen and a disorder or symptom opens the condition screen. The item is reported as
		// handled either way; other items go to the superclass.
		if (item.equals("Add again")) {
			if (isValid()) {
				AddReadingScreen2.openForCode(getCodeObject());
			}
			else if (isDisorderSymptom()) {
				AddConditionScreen2.openAddCondition(getCodeObject());
			}
			else {
				Logger.log("Unhandled type of diagnosis for Add Again - doesn't match the buildPopupMenu");
			}
			return true;
		}
		return super.isValidValue(item, data);
	}

	public Float getUpperBound() {
		return upperBound;
	}

	public String getValueRangeText() {
		return formatValueRange(value, lowerBound, upperBound, units, decimalPlaces, comparator);
	}

	@Override
	public short getIcon() {
		// Displayed entries are checked first, so a displayed entry with a valid value gets the
		// displayed icon rather than the numeric one.
		if (isDisplayed()) {
			return 3;
		}
		else if (AppState.isPatientApp() && isValid()) {
			return 46;
		}
		else {
			return 2;
		}
	}

	@Override
	public String getTitleIcon() {
		if (!StringUtils.isEmpty(refUrl)) {
			return "info";
		}
		return null;
	}

	@Override
	public float getValue() {
		return value;
	}

	@Override
	public boolean isVisible() {
		return !StringUtils.isEmpty(readCode);
	}

	// ===================================================================================
	public boolean isDisplayed() {
		// In allergy-only mode, only allergy codes are displayed. Otherwise flag bit 2, flag bit 4
		// or the code isDummyCode accepts forces display. Failing those, the code must be primary
		// or secondary; an unknown code is logged and hidden.
		if (AccessRules.isAllergyOnly()) {
			return isAllergy();
		}
		boolean case1 = hasFlagTwo() || hasFlagFour() || isDummyCode();
		if (!case1) {
			ReadCode readCodeObject = ReadCode.findByCode(readCode);
			if (readCodeObject == null) {
				AppLogger.logInfo("null readCode " + readCode);
				return false;
			}
			boolean primaryOrSecondary = readCodeObject.isPrimary();
			if(!primaryOrSecondary) {
				primaryOrSecondary = readCodeObject.isSecondary();
			}
			return primaryOrSecondary;
		}
		return case1;
	}

	// ===================================================================================
	@Override
	public ClinicalEntity newEmptyInstance() {
		return new Diagnosis();
	}

	public boolean hasFlagTwo() {
		return (boolFlags & 2) > 0;
	}

	@Override
	public String getFormattedValue() {
		// The number only, with no comparator, units or range; empty when the value is unset.
		return value != Float.MIN_VALUE ? formatNumber(decimalPlaces, value) : "";
	}

	@Override
	public String getLabel() {
		// Only valid numeric entries are labelled with their code.
		if (isValid()) {
			return readCode;
		}
		else {
			return "";
		}
	}

	public boolean isDisorderSymptom() {
		// Excludes displayed entries, so a code that is displayed and also sits under the disorder
		// or symptom parent returns false.
		return !isDisplayed() && hasCodeParent("DISORDER_SYMPTOM_PARENT_CODE");
	}

	public boolean isInCodeGroup(String codeName) {
		return CodeMapping.hasCodeMapping(readCode, codeName);
	}

	@Override
	public Diagnosis getValueSet() {
		// Returns the entry itself only when it is displayed.
		return isDisplayed() ? this : null;
	}

	public boolean isSummaryOpen() {
		// Needs flag bit 8 and a non-empty summaryEnd.
		return hasFlagEight() && !DateTime.isEmpty(summaryEnd);
	}

	@Override
	public short getValueType() {
		if (isDisplayed()) {
			return 1;
		}
		else {
			return -1;
		}
	}

	public boolean isDummyCode() {
		return readCode.equals("1151.");
	}

	public boolean hasSeverity() {
		return severity != unsetSeverity;
	}

	public String getUnits() {
		return units;
	}

	public boolean isProcedure() {
		return hasCodeParent("PROCEDURE_ROOT");
	}

	public boolean hasFlagEight() {
		return (boolFlags & 8) > 0;
	}

	@Override
	public String toString() {
		return super.toString() + ", " + toDescription();
	}

	public boolean hasFlagFour() {
		return (boolFlags & 4) > 0;
	}

	public void addScoredAnswers(SmartList<SmartList<String>> resultData) {
		// Find answer options and add
		HashMap<Long, Long> ScoredAssessmentLink = new HashMap<Long, Long>();
		// formatStrings must already have been set by getNestedItems. A null link, meaning no
		// links or an inconsistent template or sequence number, adds nothing.
		CTV3ScoredAssessmentLink firstScoredAssessmentLink = findSingleAnswer(ScoredAssessmentLink);
		if (firstScoredAssessmentLink == null) {
			return;
		}
		String templateVersionId = firstScoredAssessmentLink.getTemplateVersionUid();
		Long templateSequenceNumber = firstScoredAssessmentLink.getTemplateSequenceNumber();
		// A missing question list adds a single explanatory row instead of the answers.
		ArrayList<Question2> questions = findScoredAssessmentList(templateVersionId, templateSequenceNumber);
		if (questions == null) {
			SmartList<String> list = new SmartList<>();
			list.add("The scored assessment information is not available because the template has not yet been downloaded.");
			resultData.add(list);
			formatStrings.add("%1");
			return;
		}
		int count = questions.size();
		// One row per question, in template order. Unanswered questions show "N/A", and answers
		// for question ids the template does not contain are not shown.
		for (int i = 0; i < count; i++) {
			Question2 question = questions.get(i);
			Long questionId = question.getQuestionId();
			String questionText = question.getText().trim();
			String answerText = getAnswerText(ScoredAssessmentLink, question, questionId);
			SmartList<String> list = new SmartList<>();
			list.add(questionText);
			list.add(answerText);
			resultData.add(list);
			formatStrings.add("%1;%1");
		}
	}

	public void setComparator(long comparator) {
		this.comparator = comparator;
	}

	public void setEpisodicity(long episodicity) {
		this.episodicity = episodicity;
	}

	public void setFlagOne(boolean flag1) {
		// Adds or subtracts the bit only when its state changes, so repeated calls are idempotent
		// and other bits are untouched. For example, flags 6 with true gives 7, and calling it
		// again still gives 7.
		boolean isFlagSet = (boolFlags & 1) > 0;
		if (flag1 && !isFlagSet) {
			boolFlags += 1;
		}
		else if (!flag1 && isFlagSet) {
			boolFlags -= 1;
		}
	}

	public void setFlagEight(boolean flag8) {
		// Works the same way as setFlagOne for bit 8; for example, flags 9 with false gives 1.
		boolean isFlagSet = (boolFlags & 8) > 0;
		if (flag8 && !isFlagSet) {
			boolFlags += 8;
		}
		else if (!flag8 && isFlagSet) {
			boolFlags -= 8;
		}
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public void reset() {
		// Empty
	}

	@Override
	public boolean isNoteOnly() {
		return true;
	}

	@Override
	public String getSummary() {
		return "";
	}

	@Override
	public boolean getShouldBeDisplayed() {
		return true;
	}

	@Override
	public String getTypeDescription() {
		return "Diagnosis";
	}

	@Override
	public String getTagName() {
		return "CTV3";
	}
}
