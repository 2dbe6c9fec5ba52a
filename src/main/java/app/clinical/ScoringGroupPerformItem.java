/*
 * A scored entry that links a scoring group perform to a scoring group item for an event, with an
 * optional reason-not-recorded choice id. Fields are read and written as XML attributes; the score
 * starts at Float.MIN_VALUE, which writeFields passes as the default. The reason id drives the
 * entry: isActive is true only when it is empty, getName maps it through a user preference of
 * abbreviations, and getLabel looks it up as a PrunitChoice name. findScoringGroupPerform resolves
 * the perform id against the current patient's performs.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public final class ScoringGroupPerformItem 
extends AbstractEventLink
implements EntityView, ResultHandler {

	private String scoringGroupPerformId = "";
	private String scoringGroupItemId = "";
	private float score = Float.MIN_VALUE;
	private String reasonNotRecordedId = "";

	
	
	/**
	 * Builds an item marked new, linked to the scoring group item, the perform and the event, with
	 * score 0 instead of the unset default.
	 */
	public static ScoringGroupPerformItem createFor(final ScoringGroupItem scoringGroupItem, final ScoringGroupPerform perform, final Event event) {
		String scoringGroupId = scoringGroupItem.getScoringGroupId();
		String scoringGroupItemId = scoringGroupItem.getUniqueId();
		String performId = perform.getUniqueId();
		
		ScoringGroupPerformItem item = new ScoringGroupPerformItem();
		item.markNew();
		item.setScoringGroupItemId(scoringGroupId);
		item.setScoringGroupItemId(scoringGroupItemId);
		item.setScoringGroupPerformId(performId);
		item.setEvent(event);
		item.setScore(0);
		return item;
		
	}
	
	private String buildDebugString() {
		StringBuilder s = new StringBuilder();
		appendField(s, "EventUniqueId", getEventUniqueIdHandleNull());
		appendField(s, "ScoringGroupPerformUniqueId", scoringGroupPerformId);
		appendField(s, "ScoringGroupItemUniqueId", scoringGroupItemId);
		appendField(s, "Score", score);
		appendField(s, "PcReasonNotRecordedUid", reasonNotRecordedId);

		return s.toString();
	}
	
	/**
	 * Returns "" for a null, empty or non-numeric value, since the parse fallback is -1, and also
	 * for "-1" itself. Returns "-" when the preference is missing or has no entry. Otherwise
	 * returns the mapped abbreviation; for example, "12" with the map {12: "NR"} gives "NR".
	 */
	public static String getReasonText(String value) {

		if (StringUtils.isNullOrEmpty(value)) {
			return "";
		}
		long reasonId = StringUtils.parseLong(value, -1L, false);
		
		if (reasonId == -1) {
			return "";
		}
		
		Preference3 codes = AppState.getUserProfile().findPreference("ObsReadsonNotRecordedAbbreviations");
		String reason = null;
		if (codes != null) {
			HashMap<Long, String> map = codes.getMapSetting();
			reason = map.get(reasonId);
		} 
		
		if (StringUtils.isNullOrEmpty(reason)) {
			return "-";
		}
		
		return reason;
	}
	
	/**
	 * Builds a map from each perform id to the items that carry it.
	 */
	public static MultiValueMap<String, SmartList<ScoringGroupPerformItem>> groupByScoringGroupPerform(SmartList<ScoringGroupPerformItem> scoringGroupPerformItems) {
		return MultiValueMap.groupBy(scoringGroupPerformItems, new KeyExtractor<String, ScoringGroupPerformItem>() {
			@Override
			public String keyOf(ScoringGroupPerformItem item) {
				return item.getScoringGroupPerformId();
			}
		});
	}
	
	@Override
	public void readFields(XmlTag tag) {
		scoringGroupPerformId = tag.getAttributeValue("ScoringGroupPerformId");
		scoringGroupItemId = tag.getAttributeValue("ScoringGroupItemId");
		score = tag.getFloat("Score");
		// A missing attribute becomes empty, which isActive treats as active.
		reasonNotRecordedId = tag.getAttribute("ObservationReasonNotRecorded", "");
	}
	@Override
	public void substituteIds(HashMap<String, String> idMap) {
		super.substituteIds(idMap);
		// Only the perform id is remapped here; the item id and reason id keep their values.
		scoringGroupPerformId = ClinicalEntity.substituteUniqueId("ScoringGroupPerform", scoringGroupPerformId, idMap);
	}
	@Override
	public void writeFields(XmlTag tag, boolean getEverything) {
		tag.setAttribute("ScoringGroupPerformId", scoringGroupPerformId);
		tag.setAttribute("ScoringGroupItemId", scoringGroupItemId);
		// Float.MIN_VALUE is passed as the default, the same value the field starts with.
		tag.setFloatPair("Score", score, Float.MIN_VALUE);
		tag.setAttribute("ObservationReasonNotRecorded", reasonNotRecordedId);
	}
	
	public void setScore(float score) {
		this.score = score;
	}
	@Override
	public String getName() {
		return getReasonText(reasonNotRecordedId);
	}
	@Override
	public boolean isActive() {
		return reasonNotRecordedId.isEmpty();
	}
	@Override
	public float getScore() {
		return score;
	}

	@Override
	public ScoringGroupPerformItem newEmptyInstance() {
		return new ScoringGroupPerformItem();
	}
	@Override
	public String getLabel() {
		// Null when the reason id is empty or unknown, because getChoiceName returns null in those
		// cases.
		return PrunitChoice.getChoiceName(reasonNotRecordedId);
	}

	@Override
	public ScoringGroupItem getChild() {
		// Loads entity type 70 by id from the database on every call; a missing row gives null.
		return 
			(ScoringGroupItem)DatabaseService.getInstance().findById(70, scoringGroupItemId);
	}
	
	@Override
	public String toString() {
		return super.toString() + ", " + buildDebugString();
	}

	/**
	 * Scans the current patient's performs in order. It logs a warning and returns null when there
	 * is no patient or no perform matches.
	 */
	public ScoringGroupPerform findScoringGroupPerform() {
		Patient patient = Session.getCurrentPatient();
		if (patient == null) {
			Logger.logWarning("No patient found");
			return null;
		}
		ArrayList<ScoringGroupPerform> performs = patient.getScoringGroupPerforms();
		
		for (int i = 0; i < performs.size(); i++) {
			ScoringGroupPerform perform = performs.get(i);
			
			if ( perform.getUniqueId().equals(scoringGroupPerformId)) {
				return perform;
			}
		}
		
		Logger.logWarning("No scoring group perform found for id: " + scoringGroupPerformId);
		return null;
	}

	@Override
	public void handleResult(EntityReferenceScanner scanner) {
		// Only the reason id is registered, even when it is empty.
		scanner.addIgnoredKey(reasonNotRecordedId);
	}
	
	public String getScoringGroupPerformId() {
		return scoringGroupPerformId;
	}

	public void setReasonNotRecordedId(String reasonNotRecordedId) {
		this.reasonNotRecordedId = reasonNotRecordedId;
	}

	public void setScoringGroupItemId(String scoringGroupItemId) {
		this.scoringGroupItemId = scoringGroupItemId;
	}

	public void setScoringGroupPerformId(String scoringGroupPerformId) {
		this.scoringGroupPerformId = scoringGroupPerformId;
	}

	@Override
	public String getTagName() {
		return "ScoringGroupPerformItem";
	}

}
