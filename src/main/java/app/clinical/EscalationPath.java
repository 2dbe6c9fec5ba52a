package app.clinical;

import java.util.ArrayList;

/**
 * A named escalation path, made up of escalation steps.
 */
public class EscalationPath extends BaseRecord {
	/** name of the escalation path */
	private String name = "";

	/**
	 * Date path was created
	 */
	private ContextValue created = ContextValue.ofNow();

	/** Date path was deleted */
	private ContextValue deleted = new ContextValue();

	/** Generate list of all escalation paths */
	public static PairList<String> getChoices() {
		// 99 is the same revision returned by getRevision. listRecords, findRecord and getRevision
		// must all use one value.
		ArrayList<EscalationPath> paths = DatabaseService.getInstance().listRecords(99);
		PairList <String> choices = new PairList<String>();

		// The blank entry lets "no path" be chosen. The paths that follow are added in the order
		// returned, with no check of isMarkedDeleted.
		choices.addItem("",""); // a blank option should be valid

		// add valid paths
		for (int i=0; i < paths.size(); ++i) {
			EscalationPath path = paths.get(i);
			choices.addItem(path.getUniqueId(), path.getName());
		}
		return choices;
	}


	public static EscalationPath getById(String uniqueId) {
		// The cast throws if the record stored under this id is not an EscalationPath.
		return (EscalationPath) DatabaseService.getInstance().findRecord(99, uniqueId);
	}

	@Override
	public void readFields(XmlTag tag) {
		name = tag.getAttribute("name", "");
		created.loadDefault(tag, "Created");
		// The "Created" and "deleted" prefixes must be identical in readFields and writeFields, or
		// saved dates will not load back.
		deleted.loadDefault(tag, "deleted");
	}

	/** write stored values into the xmltag. removedirectrefs is ignored, as no relationship. */
	@Override
	public void writeFields(XmlTag tag, boolean removedDirectRefs) {
		tag.setAttribute("name", name);
		created.saveWithPrefix(tag, "Created");
		deleted.saveWithPrefix(tag, "deleted");
	}

	/**
	 * Is the path deleted?
	 * @return returns true if the record has been marked as deleted otherwise returns false.
	 */
	public boolean isMarkedDeleted() {
		return deleted.hasDate();
	}

	/**
	 * Get a short description of the record type.
	 *
	 * @return - A translatable string describing the record type.
	 */
	@Override
	public String getStatusText() {
		return Localizer.translateSimple("Escalation Path");
	}

	public String getName() {
		return name;
	}

	/** escalation path is only selectable if observations mode is enabled */
	@Override
	public boolean isSelectable() {
		return ObsMode.isObsEnabled();
	}

	/**
	 * The Steps that may form the path are those that have no PreviousSteps.
	 */
	public SmartList<TreeNode5> getLinkedSteps() {
		SmartList<TreeNode5> steps = new SmartList<TreeNode5>();

		ArrayList<EscalationStep> matches = DatabaseService.getInstance().
			loadChildRecords(100,getUniqueId());
		for (int i=0; i < SmartList.sizeOf(matches); ++i) {
			EscalationStep step = matches.get(i);
			// step must have no preceding steps to be at root of step hierarchy (where paths start)
			String pid = step.getPreviousStepUid();
			// Only steps with no previous step are kept, because these are where a path begins.
			if (ClinicalEntity.isUniqueIdUnset(pid)) {
				steps.add(step);
			}
		}
		return steps;
	}

	/**
	 * true unless the path is deleted
	 */
	@Override
	public boolean hasPendingChanges() {
		// Pending changes follow deletion state only: a deleted path reports none.
		return !isMarkedDeleted();
	}

	@Override
	public boolean isOnline() {
		return false;
	}

	@Override
	public boolean isSynchronised() {
		return false;
	}

	/**
	 * @return the entity value
	 */
	@Override
	public int getValue () {
		return 470;
	}

	@Override
	public String getTagName() {
		return "EscalationPath";
	}

	@Override
	public int getRevision() {
		return 99;
	}
}
