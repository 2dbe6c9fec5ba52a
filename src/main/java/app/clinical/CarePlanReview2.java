/*
 * Turns care plan reviews into note entries attached to the event in which each review was
 * performed. toReview pairs a review with the event found by its event id and drops reviews with
 * no id or no matching event. The resulting entry shows an HTML heading with the plan name and,
 * when there is note text, one nested item holding it. Nothing is read from or written to XML.
 */
package app.clinical;

/**
 * A care plan review shown as a note against the event in which it was
 * performed.
 */
public class CarePlanReview2 extends AbstractEventLink implements NoteContent {
	/**
	 * Null until setCarePlan is called; getItems and getNestedItems dereference it, so entries
	 * built by toReview are the ones ready for display.
	 */
	private CarePlanReview carePlan = null;

	/**
	 * Create a review for each care plan review whose event can be found in
	 * the given clinical node.
	 */
	public static SmartList<CarePlanReview2> toReviewList(SmartList<CarePlanReview> carePlans, ClinicalNode clinicalNode) {
		SmartList<CarePlanReview2> result = new SmartList<>();
		for (int i = 0; i < carePlans.size(); i++) {
			CarePlanReview2 review = toReview(carePlans.get(i), clinicalNode);
			if (review != null) {
				result.add(review);
			}
		}
		return result;
	}

	/**
	 * Returns null when the review's event id is empty or the node has no event with that id, so
	 * toReviewList skips it.
	 */
	public static CarePlanReview2 toReview(CarePlanReview carePlan, ClinicalNode clinicalNode) {
		String eventId = carePlan.getEventPerfId();
		if (!StringUtils.isEmpty(eventId)) {
			Event event = clinicalNode.findEvent(eventId);
			if (event == null) {
				return null;
			}

			CarePlanReview2 carePlanReview = new CarePlanReview2();
			carePlanReview.setCarePlan(carePlan);
			carePlanReview.setEvent(event);
			return carePlanReview;
		}

		return null;
	}

	@Override
	public SmartList<String> getItems(ClinicalNode node) {
		SmartList result = new SmartList();
		CarePlan plan = this.carePlan.getCarePlan();

		// The name is HTML-encoded because it is placed inside HTML markup; a missing plan shows
		// "Unknown Care Plan".
		String name = plan != null ? HtmlEntities.encodeHtml(plan.getName()) : "Unknown Care Plan";
		result.add("<HTML>Care Plan Review: <b>" + name + "</b></HTML>");

		return result;
	}

	@Override
	public SmartList<SmartList<String>> getNestedItems(ClinicalNode node) {
		// Gives at most one nested group, holding the note text; blank or missing text gives an
		// empty list.
		SmartList result = new SmartList();
		String text = this.carePlan.getNoteText();
		if (!StringUtils.isBlank(text)) {
			SmartList<String> nestedItems = new SmartList<>();
			result.add(nestedItems);
			nestedItems.add(text);
		}

		return result;
	}

	/**
	 * Fields are left empty because these entries are built from CarePlanReview objects, not from
	 * XML.
	 */
	@Override
	public void readFields(XmlTag root) {

	}

	@Override
	public void writeFields(XmlTag root, boolean scrubFields) {

	}

	@Override
	public short getIcon() {
		return 11;
	}

	@Override
	public ClinicalEntity newEmptyInstance() {
		return new CarePlanReview2();
	}

	@Override
	public boolean getShouldBeDisplayed() {
		return true;
	}

	@Override
	public String getTagName() {
		return "CarePlanReviewPerfrom";
	}

	public void setCarePlan(CarePlanReview carePlan) {
		this.carePlan = carePlan;
	}
}
