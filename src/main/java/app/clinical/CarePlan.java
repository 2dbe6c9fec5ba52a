/*
 * Holds one care plan's fields and converts them to and from an XML tag whose attribute names are
 * the static constants below. readFields fills the fields and builds a CarePlanNote for each child
 * element, adding each note both to this plan and to the owning patient's care plan items.
 * writeFields writes the fields back, leaving out some empty or null values, and nests the notes
 * unless a shallow write is asked for. The lookup methods scan the patient's schedules and
 * instructions for entries whose care plan id equals this plan's unique id, so getPatient must
 * return a patient before notes are read or lookups run.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Represents a care plan. A care plan can contain one or many Notes objects
 * (CarePlanNote objects)
 *
 */
public final class CarePlan extends AbstractEventLink implements LabelledCode,
		ResultHandler {

	/**
	 * These names are used by both readFields and writeFields, so renaming one changes what is
	 * written and what can be read back.
	 */
	private static String NAME_TAG = "Name";
	private static String PLAN_TYPE_TAG = "PlanType";

	private static String CAT_MAIN_TAG = "CatMain";
	private static String CAT_SUB_TAG = "CatSub";

	private static String DT_COMPLETED_TAG = "DtCompleted";
	private static String REVIEW_DATE_TAG = "DReview";
	private static String DUE_TAG = "Due";

	private static String GOAL_TAG = "Goal";
	private static String AIM_TAG = "Aim";
	private static String REF_ID_TAG = "RefId";
	private static String PAT_AGREES_TO_TREAT_TAG = "PatAgreesToTreat";

	private static String NURSING_TAG = "Nursing";
	private static String MEDICAL_TAG = "Medical";
	private static String EDUCATIONAL_TAG = "Educational";

	private static String SCHOOL_LABEL = "School";
	private static String RELATIVE_LABEL = "Relative";
	private static String CARER_LABEL = "Carer";
	private static String OCCUPATIONAL_THERAPIST_LABEL = "OccupationalTherapist";
	private static String GP_LABEL = "Gp";
	private static String PATIENT_LABEL = "Patient";
	private static String OTHERS_LABEL = "Others";
	private static String OTHERS_INFORMED_LABEL = "OthersInformed";

	private static String RESPONSIBLE_CLINICIAN_LABEL = "ResponsibleClinician";
	private static String COMMUNITY_PSYCHIATRIC_NURSE_LABEL = "CommunityPsychiatricNurse";
	private static String SOCIAL_WORKER_LABEL = "SocialWorker";
	private static String CARERS_SUPPORT_WORKER_LABEL = "CarersSupportWorker";

	private static String EVENT_ACT_CHOICE_ID_TAG = "EventActChoiceId";

	private static String END_DATE_TAG = "DEnd";

	private static String CP_TEMP_SOURCE_ID_TAG = "CPTempSourceId";

	private String name = "";
	private short planType = 0;

	private String catMain = "";
	private String catSub = "";

	/**
	 * Only the default before reading: readFields overwrites it with whatever
	 * getDateTimeAttrLegacy returns for DReview.
	 */
	private DateTime reviewDate = DateTime.now();
	private DateTime dueDate = null;
	private DateTime completedDate = null;

	private String goal = "";
	private String aim = "";

	private String refId = "";
	private boolean patAgreesToTreat = false;

	private boolean nursing = false;
	private boolean medical = false;
	private boolean educational = false;

	private boolean school = false;
	private boolean relative = false;
	private boolean carer = false;
	private boolean occupationalTherapist = false;
	private boolean gp = false;
	private boolean patient = false;
	private boolean others = false;
	private String othersInformed = "";

	private boolean responsibleClinician = false;
	private boolean communityPsychiatricNurse = false;
	private boolean socialWorker = false;
	private boolean carersSupportWorker = false;
	private String eventActChoiceId = "";

	private DateTime endDate = null;
	private String cpTempSourceId = "";

	/**
	 * Filled by readFields and written as child elements by writeFields when the write is not
	 * shallow.
	 */
	private SmartList<CarePlanNote> carePlanNotes = new SmartList<CarePlanNote>();

	/**
	 * Each call appends notes to both carePlanNotes and the patient's care plan items, and clears neither
	 * list first.
	 */
	@Override
	public void readFields(XmlTag tag) {
		this.name = tag.getAttributeValue(NAME_TAG);
		// A missing PlanType attribute gives 0, the same as the field's default.
		this.planType = tag.getShortOrDefault(PLAN_TYPE_TAG, (short) 0);

		this.catMain = tag.getAttributeValue(CAT_MAIN_TAG);
		this.catSub = tag.getAttributeValue(CAT_SUB_TAG);

		this.completedDate = tag.getDateTimeAttrLegacy(DT_COMPLETED_TAG);
		this.reviewDate = tag.getDateTimeAttrLegacy(REVIEW_DATE_TAG);
		this.dueDate = tag.getDateTimeAttrLegacy(DUE_TAG);

		this.goal = tag.getAttributeValue(GOAL_TAG);
		// Aim is read with getAttributeOrEmpty and written with setAttributeIfChanged against "",
		// so the two sides share the empty string as the no-aim value.
		this.aim = tag.getAttributeOrEmpty(AIM_TAG);
		this.refId = tag.getAttributeValue(REF_ID_TAG);
		this.patAgreesToTreat = tag.getBooleanAttr(PAT_AGREES_TO_TREAT_TAG);

		this.nursing = tag.getBooleanAttr(NURSING_TAG);
		this.medical = tag.getBooleanAttr(MEDICAL_TAG);
		this.educational = tag.getBooleanAttr(EDUCATIONAL_TAG);

		this.school = tag.getBooleanAttr(SCHOOL_LABEL);
		this.relative = tag.getBooleanAttr(RELATIVE_LABEL);
		this.carer = tag.getBooleanAttr(CARER_LABEL);
		this.occupationalTherapist = tag
				.getBooleanAttr(OCCUPATIONAL_THERAPIST_LABEL);
		this.gp = tag.getBooleanAttr(GP_LABEL);
		this.patient = tag.getBooleanAttr(PATIENT_LABEL);
		this.others = tag.getBooleanAttr(OTHERS_LABEL);
		this.othersInformed = tag.getAttributeValue(OTHERS_INFORMED_LABEL);

		this.responsibleClinician = tag
				.getBooleanAttr(RESPONSIBLE_CLINICIAN_LABEL);
		this.communityPsychiatricNurse = tag
				.getBooleanAttr(COMMUNITY_PSYCHIATRIC_NURSE_LABEL);
		this.socialWorker = tag.getBooleanAttr(SOCIAL_WORKER_LABEL);
		this.carersSupportWorker = tag
				.getBooleanAttr(CARERS_SUPPORT_WORKER_LABEL);

		this.eventActChoiceId = tag.getAttributeValue(EVENT_ACT_CHOICE_ID_TAG);

		// The end date is read with getDateTimeLegacy, unlike the other dates, and writeFields
		// writes it only when present.
		this.endDate = tag.getDateTimeLegacy(END_DATE_TAG);

		this.cpTempSourceId = tag.getAttributeValue(CP_TEMP_SOURCE_ID_TAG);

		// Load all the CarePlanNote objects for this CarePlan
		ArrayList<XmlTag> carePlanNoteList = tag.getChildrenNamed("CarePlanNote");

		for (int carePlanNoteIndex = 0, noteCount = carePlanNoteList.size();
				carePlanNoteIndex < noteCount; carePlanNoteIndex++) {
			XmlTag carePlanNoteTag = carePlanNoteList.get(carePlanNoteIndex);

			// Each note is built with the same patient and loaded with it, so the patient must
			// exist before any CarePlanNote child is read.
			Patient patient = getPatient();
			CarePlanNote note = new CarePlanNote(patient);

			note.loadFromElement(carePlanNoteTag, patient);

			// Add this CarePlanNote to the Patient and this CarePlan
			patient.getCarePlanItems().add(note);
			// Because nothing is cleared first, reading the same tag twice leaves two copies of
			// every note here and in the patient's list.
			this.carePlanNotes.add(note);
		}
	}

	@Override
	public void writeFields(XmlTag tag, boolean shallow) {
		tag.setAttribute(NAME_TAG, this.name);
		tag.setShort(PLAN_TYPE_TAG, this.planType);

		tag.setAttribute(CAT_MAIN_TAG, this.catMain);

		// An empty or null sub-category writes no CatSub attribute at all.
		if (!StringUtils.isNullOrEmpty(this.catSub)) {
			tag.setAttribute(CAT_SUB_TAG, this.catSub);
		}

		tag.setDateTimeIfPresent(DT_COMPLETED_TAG, this.completedDate);
		tag.setDateTimeIfPresent(REVIEW_DATE_TAG, this.reviewDate);

		// A null due date writes no Due attribute.
		if (this.dueDate != null) {
			tag.setDateTimeAttr(DUE_TAG, this.dueDate);
		}

		// The goal is written only when it is non-empty.
		if (!StringUtils.isNullOrEmpty(this.goal)) {
			tag.setAttribute(GOAL_TAG, this.goal);
		}

		tag.setAttributeIfChanged(AIM_TAG, this.aim, "");
		tag.setStringIfNotNull(REF_ID_TAG, this.refId);
		tag.setYesFlag(PAT_AGREES_TO_TREAT_TAG, this.patAgreesToTreat);

		tag.setYesFlag(NURSING_TAG, this.nursing);
		tag.setYesFlag(MEDICAL_TAG, this.medical);
		tag.setYesFlag(EDUCATIONAL_TAG, this.educational);

		tag.setYesFlag(SCHOOL_LABEL, this.school);
		tag.setYesFlag(RELATIVE_LABEL, this.relative);
		tag.setYesFlag(CARER_LABEL, this.carer);
		tag.setYesFlag(OCCUPATIONAL_THERAPIST_LABEL,
				this.occupationalTherapist);
		tag.setYesFlag(GP_LABEL, this.gp);
		tag.setYesFlag(PATIENT_LABEL, this.patient);
		tag.setYesFlag(OTHERS_LABEL, this.others);
		tag.setStringIfNotEmpty(OTHERS_INFORMED_LABEL, this.othersInformed);

		tag.setYesFlag(RESPONSIBLE_CLINICIAN_LABEL,
				this.responsibleClinician);
		tag.setYesFlag(COMMUNITY_PSYCHIATRIC_NURSE_LABEL,
				this.communityPsychiatricNurse);
		tag.setYesFlag(SOCIAL_WORKER_LABEL, this.socialWorker);
		tag.setYesFlag(CARERS_SUPPORT_WORKER_LABEL, this.carersSupportWorker);

		tag.setStringIfNotEmpty(EVENT_ACT_CHOICE_ID_TAG, eventActChoiceId);

		tag.setDateTimeIfPresent(END_DATE_TAG, this.endDate);
		tag.setStringIfNotEmpty(CP_TEMP_SOURCE_ID_TAG, this.cpTempSourceId);

		// Notes are only written when the flag is not set
		if (!shallow) {
			// Inside this branch shallow is always false, so each note is also written with its
			// own nested children.
			for (int noteIndex = 0, noteCount = this.carePlanNotes.size(); noteIndex < noteCount; ++noteIndex) {
				CarePlanNote note = this.carePlanNotes.get(noteIndex);
				XmlTag noteTag = note.toElementWithNotes(shallow);
				tag.addChildTag(noteTag);
			}
		}
	}

	@Override
	public String getDisplayName() {
		// The display name is the unique id, not the plan name.
		return this.getUniqueId();
	}

	@Override
	public int compareTo(AbstractEventLink other) {
		// Only another CarePlan can be compared; any other AbstractEventLink subtype makes the
		// cast throw ClassCastException.
		CarePlan v = (CarePlan) other;

		String otherName = v.getName();

		// Ordering by name ignores case, so "Diet" and "diet" compare as 0.
		return this.name.compareToIgnoreCase(otherName);
	}

	@Override
	public String getCodeValue() {
		// The code is the lower-cased name, e.g. "Falls Risk" gives "falls risk".
		return this.getName().toLowerCase();
	}

	@Override
	public ClinicalEntity newEmptyInstance() {
		ClinicalEntity instance = new CarePlan();
		return instance;
	}

	/**
	 * Returns, in the patient's list order, the schedules that name this plan and have no finish
	 * date; finished schedules are left out.
	 */
	public SmartList<CarePlanSchedule> getMatchingSchedules() {
		SmartList<CarePlanSchedule> matching = new SmartList<CarePlanSchedule>();

		String uniqueId = this.getUniqueId();

		Patient patient = this.getPatient();
		ArrayList<CarePlanSchedule> schedules = patient.getCarePlanSchedules();

		// Loop over all schedules in the patient and find the ones that match
		// this record.
		for (int indexMainLoop = 0, scheduleCount = schedules.size(); indexMainLoop < scheduleCount; indexMainLoop++) {
			CarePlanSchedule schedule = schedules.get(indexMainLoop);
			String carePlanUniqueIdFromSchedule = schedule.getCarePlanId();
			DateTime endDate = schedule.getDtFinish();

			// A schedule without a care plan id is logged and skipped, which keeps the equals call
			// below from being made on null.
			if (carePlanUniqueIdFromSchedule == null) {
				AppLogger
						.logInfo("Null carePlanUniqueIdFromSchedule for care plan schedule with Id: "
								+ schedule.getUniqueId());
				continue;
			}

			// Keep unfinished schedules that belong to this care plan.
			if (endDate == null) {

				// Example: with this plan's id "CP1", an open schedule for "CP1" is kept, while
				// one for "CP2", or one for "CP1" with a finish date, is not.
				if (carePlanUniqueIdFromSchedule.equals(uniqueId)) {
					matching.add(schedule);
				}
			}

		}

		return matching;
	}

	@Override
	public String getAlternateCode() {
		return this.getName();
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Sorts by event creation time and returns the first entry, which is the earliest one under
	 * that sort key.
	 */
	public CarePlanSchedule getFirstSchedule() {
		SmartList<CarePlanSchedule> scheduleList = this
				.getMatchingSchedules();
		scheduleList.sortBy(AbstractEventLink.DT_EVENT_CREATION_SORT_KEY);

		// Returns null when no open schedule belongs to this plan.
		return scheduleList.size() > 0 ? scheduleList.get(0) : null;
	}

	/**
	 * Returns the patient's instructions for this plan in list order; deleted ones are kept only
	 * when includeDeleted is true.
	 */
	public SmartList<CarePlanInstruction> getMatchingReviews(
			boolean includeDeleted) {
		SmartList<CarePlanInstruction> reviews = new SmartList<CarePlanInstruction>();
		String uniqueId = this.getUniqueId();
		Patient patient = this.getPatient();
		ArrayList instructions = patient.getCarePlanInstructions();

		for (int index = 0, count = instructions.size(); index < count; ++index) {
			CarePlanInstruction instruction = (CarePlanInstruction) instructions.get(index);
			String carePlanId = instruction.getCarePlanId();
			// The instruction's care plan id is used without a null check, so every instruction in
			// the patient's list must carry a non-null id.
			boolean matches = carePlanId.equals(uniqueId);

			if (matches) {
				if (!includeDeleted && instruction.isDeleted()) {
					continue;
				}

				reviews.add(instruction);
			}
		}

		return reviews;
	}

	@Override
	public void handleResult(EntityReferenceScanner scanner) {
		// The event act choice id is passed to the scanner as a key to ignore.
		scanner.addIgnoredKey(this.eventActChoiceId);
	}

	@Override
	public String getShortCode() {
		// The short code is always empty.
		return "";
	}

	@Override
	public String getTagName() {
		return "CarePlan";
	}

}
