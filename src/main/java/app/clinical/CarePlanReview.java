package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Entity to associate an input (a CarePlan) to an output (the reviews)
 */
public final class CarePlanReview extends AbstractEventLink implements ItemDetail, ResultHandler {

	/**
	 * readFields and writeFields both use these attribute names, so renaming one changes the
	 * stored format.
	 */
	private static String OUT_CHOICE_ID_KEY = "OutChoiceId";
	private static String CP_ID_KEY = "CPId";
	private static String DT_DUE_KEY = "DtDue";
	private static String DT_PERF_KEY = "DtPerf";
	private static String EVENT_PERF_KEY = "EventPerfId";

	/** Unique id of the reviewed CarePlan */
	private String carePlanId = "";

	/** Date the review is due */
	private DateTime dueDate = null;

	/** Date the review was performed, and the event in which it was performed */
	private DateTime performedDate = null;
	private String eventPerfId = "";

	private String outChoiceId = "";

	/**
	 * Get the input Care plan from which this object is linked.
	 * @return may return null if the patient has no care plan with the linked id
	 */
	public CarePlan getCarePlan() {
		CarePlan carePlanFromSchedule = null;
		// This is a linear scan that returns the first care plan with a matching id, or null if
		// none matches.
		ArrayList<CarePlan> carePlans = getPatient().getCarePlans();
		for (int i = 0; i < carePlans.size(); i++) {
			CarePlan carePlan = carePlans.get(i);
			if (carePlan.getUniqueId().equals(carePlanId)) {
				carePlanFromSchedule = carePlan;
				break;
			}
		}
		return carePlanFromSchedule;
	}

	public String getEventPerfId() {
		return eventPerfId;
	}

	@Override
	public void handleResult(EntityReferenceScanner scannedEntity) {
		scannedEntity.addIgnoredKey(outChoiceId);
	}

	@Override
	public SmartList<SmartList<String>> getNestedItems(Patient forPatient) {
		return null;
	}

	@Override
	public short getIcon() {
		return 11;
	}

	@Override
	public boolean getShouldBeDisplayed() {
		// Reviews are never shown in lists, even though getItems is implemented.
		return false;
	}

	@Override
	public void readFields(XmlTag tag) {
		carePlanId = tag.getAttributeValue(CP_ID_KEY);
		dueDate = tag.getDateTimeAttrLegacy(DT_DUE_KEY);
		performedDate = tag.getDateTimeAttrLegacy(DT_PERF_KEY);
		eventPerfId = tag.getAttributeValue(EVENT_PERF_KEY);
		outChoiceId = tag.getAttributeValue(OUT_CHOICE_ID_KEY);
	}

	@Override
	public void substituteIds(HashMap<String, String> tempIdMap) {
		super.substituteIds(tempIdMap);
		// Temporary ids are replaced in carePlanId and eventPerfId only; outChoiceId keeps its
		// value.
		carePlanId = ClinicalEntity.substituteUniqueId("CarePlan", carePlanId, tempIdMap);
		eventPerfId = ClinicalEntity.substituteUniqueId("Event", eventPerfId, tempIdMap);
	}

	@Override
	public SmartList<String> getItems(Patient inPatient) {
		SmartList<String> list = new SmartList<String>();
		CarePlan carePlanObject = getCarePlan();
		// The name is HTML-encoded because it is placed inside HTML markup.
		String carePlanName = (carePlanObject != null) ? HtmlEntities.encodeHtml(carePlanObject.getName()) : "Unknown Care Plan";
		list.add("<HTML>Care Plan Review: <b>" + carePlanName + "</b></HTML>");
		return list;
	}

	@Override
	public String getTagName() {
		return "CarePlanReview";
	}

	@Override
	public String getTypeDescription() {
		return "Care Plan Review";
	}

	@Override
	public void writeFields(XmlTag tag, boolean nullifyRefs) {
		tag.setAttribute(CP_ID_KEY, carePlanId);
		// The due date is always written, while the performed date is written only when set.
		tag.setDateTimeAttr(DT_DUE_KEY, dueDate);
		if (performedDate != null) {
			tag.setDateTimeAttr(DT_PERF_KEY, performedDate);
		}
		if (eventPerfId != null) {
			tag.setAttribute(CarePlanReview.EVENT_PERF_KEY, eventPerfId);
		}
		if (outChoiceId != null) {
			tag.setAttributeIfChanged(OUT_CHOICE_ID_KEY, outChoiceId, "");
		}
	}

	@Override
	public ClinicalEntity newEmptyInstance() {
		return new CarePlanReview();
	}
}
