/*
 * Represents one step of an escalation path, stored in the database as record type 100 and read
 * from and written to XML attributes. Steps form a tree through the previous-step uid: getParent
 * looks up that uid, and getChildNodes scans the path's steps for those naming this step as
 * previous. Allowed shifts are found by team, either by specialty for an admission or by walking
 * up a location hierarchy from ids taken from the patient's matching identities. Deletion is
 * marked by a date in the deleted audit, which also stops pending-change reporting.
 */
package app.clinical;

import java.util.ArrayList;

public class EscalationStep extends SelectableItem implements ScrollPositioner, TreeNode5 {
	private String			escalationPathUid = "";
	private String			previousStepUid = "";
	private String			dayTimePatternGroupId = "";
	private ContextValue	createdAudit = ContextValue.ofNow();
	private ContextValue	deletedAudit = ContextValue.ofNow();
	/**
	 * Bit 1 set means isEmpty returns true.
	 */
	private int			flags = 0;
	private String			stepUid = "";

	public EscalationStep() {
	}

	/** Looks for steps at the given location, falling back to its parent locations. */
	private SmartList<Object> findAllowedSteps(String uniqueId) {
		if (ClinicalEntity.isUniqueIdUnset(uniqueId)) {
			return new SmartList<>();
		}
		SmartList al = ShiftDetail.findByPlaceAndTeam(uniqueId, stepUid);
		if (!SmartList.isNullOrEmpty(al)) {
			return al;
		}

		Location l = (Location)DatabaseService.getInstance().findById(57, uniqueId);
		return findAllowedSteps(l.getParentUniqueId());
	}

	public static EscalationStep getStepByUid(String uniqueId) {
		return (EscalationStep)DatabaseService.getInstance().findById(100, uniqueId);
	}

	@Override
	public void readFields(XmlTag p1) {
		escalationPathUid = p1.getAttribute("EscalationPathUid", "");
		previousStepUid = p1.getAttribute("PreviousStep", "");
		dayTimePatternGroupId = p1.getAttribute("DayTimePatternGroupId", "");
		createdAudit.loadDefault(p1, "Created");
		// The "Created" and "deleted" prefixes must stay identical to those in writeFields for a
		// saved step to load back.
		deletedAudit.loadDefault(p1, "deleted");
		flags = p1.getIntOr("Flags", 0);
		stepUid = p1.getAttribute("Id", "");
	}

	@Override
	public SmartList<TreeNode5> getChildNodes() {
		// Children are the steps of the same path whose previous-step uid equals this step's
		// unique id; the stored step id is not used for this match.
		ArrayList al = DatabaseService.getInstance().findAllByParent(100, escalationPathUid);
		SmartList<TreeNode5> children = new SmartList<>();
		String stepId = getUniqueId();
		for (int i = 0; i < SmartList.sizeOf(al); i++) {
			EscalationStep esc = (EscalationStep)al.get(i);
			if (esc.getPreviousStepUid().equals(stepId)) {
				children.add((TreeNode5)esc);
			}

		}
		return children;
	}

	@Override
	public void writeFields(XmlTag p1, boolean p2) {
		p1.setAttribute("EscalationPathUid", escalationPathUid);
		p1.setAttribute("PreviousStep", previousStepUid);
		p1.setAttribute("DayTimePatternGroupId", dayTimePatternGroupId);
		createdAudit.saveWithPrefix(p1, "Created");
		deletedAudit.saveWithPrefix(p1, "deleted");
		p1.setInt("Flags", flags);
		p1.setAttribute("Id", stepUid);
	}

	@Override
	public SmartList<String> getSearchFields() {
		return SmartList.singleton(escalationPathUid);
	}

	@Override
	public SmartList<Object> findItems(ClinicalRecord record, SortableItem forItem) {
		HospitalAdmission2 c = (HospitalAdmission2)forItem;
		// forItem must be a HospitalAdmission2; shifts are matched by its consultant specialty and
		// this step's team uid.
		return (SmartList<Object>) (SmartList) ShiftDetail.findBySpecialtyAndTeam(c.getConsultantSpecialty(), stepUid);
	}

	public boolean isMarkedDeleted() {
		return deletedAudit.hasDate();
	}

	@Override
	public String getStatusText() {
		return Localizer.translateSimple("Escalation Step");
	}

	@Override
	public SmartList<Object> findItemsFor(ClinicalRecord record) {
		// record must be a ClinicalNode, whose unique id starts the search.
		return getStepsForPatientUid(((ClinicalNode) record).getUniqueId());
	}

	@Override
	public boolean isEmpty() {
		return NumericUtils.hasAllFlags(flags, 1L);
	}

	@Override
	public boolean isActiveOn(DateTime dt) {
		return PublicHolidayEvent.hasPublicHolidayOn(dt);
	}

	@Override
	public boolean isSelectable() {
		return ObsMode.isObsEnabled();
	}

	/**
	 * Each matching identity's getPatientSurname value is used as the starting location id, and
	 * the results for all identities are concatenated without removing duplicates.
	 */
	public SmartList<Object> getStepsForPatientUid(String uniqueId) {
		SmartList<Object> result = new SmartList<>();
		ArrayList items = ObservationUtil.findMatchingItems(uniqueId);
		for (int i = 0; i < items.size(); i++) {
			PatientIdentity pid = (PatientIdentity)items.get(i);
			String surname = pid.getPatientSurname();
			result.addAll(findAllowedSteps(surname));
		}
		return result;
	}

	@Override
	public DayTimePatternGroup getView() {
		// An unset group id gives null without a lookup.
		return ClinicalEntity.isUniqueIdUnset(dayTimePatternGroupId) ? null :
			DayTimePatternGroup.findByUniqueId(dayTimePatternGroupId);
	}

	@Override
	public EscalationStep getParent() {
		// The parent is the previous step; an unset uid marks a root step.
		return ClinicalEntity.isUniqueIdUnset(previousStepUid) ? null : getStepByUid(previousStepUid);
	}

	public String getPreviousStepUid() {
		return previousStepUid;
	}

	public String getStepId() {
		return stepUid;
	}

	@Override
	public boolean hasPendingChanges() {
		// Deleted steps and steps whose path cannot be found report no pending changes; otherwise
		// the path's own state is returned.
		if (isMarkedDeleted()) {
			return false;
		}
		EscalationPath path = EscalationPath.getById(escalationPathUid);
		if (path == null) {
			return false;
		}
		return path.hasPendingChanges();
	}

	@Override
	public int getVisibleCount() {
		return 2;
	}

	@Override
	public void scrollTo(int p1, int p2) {
		// Both arguments are ignored; every stored step is loaded and, when any exist, all are
		// updated.
		SmartList al = DatabaseService.getInstance().searchEntities(100);
		if (!CollectionUtils.isNullOrEmpty(al)) {
			DatabaseService.getInstance().updateAll(al);
		}
	}

	@Override
	public DateTime getDate() {
		return DateTime.now();
	}

	@Override
	public Describable2 getStatus() {
		return Team.findByUniqueId(stepUid);
	}

	@Override
	public String getNodeLabel() {
		return "";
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
		return 471;
	}

	@Override
	public String getTagName() {
		return "EscalationStep";
	}

	@Override
	public int getRevision() {
		return 100;
	}
}
