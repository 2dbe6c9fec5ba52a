/*
 * Records a score that a scoring item gave to a target entity within an event; the target is a
 * PxIdentifier whose tag name picks the kind of entity. createFor builds a score from the
 * patient's current event and files the item score's id in one of two fields, chosen by its
 * concrete type. readFields and writeFields persist the score as XML attributes, and substituteIds
 * remaps the target and the perform item ids. The section getters resolve the perform item, the
 * scoring item (cached after the first lookup) and the target from the patient's lists, while the
 * static index methods group scores by CTV3 code or by perform item id.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public final class DiagnosisScore extends AbstractEventLink implements RecordSectionProvider {
	private String scoringItemScoreId = "";
	/**
	 * Float.MIN_VALUE is the unset value, and writeFields passes the same value to setFloatPair.
	 */
	private float score = Float.MIN_VALUE;
	private String performItemId = "";
    private String patientItemScoreId = "";
    private PxIdentifier scoredEntity = new PxIdentifier();
    /**
     * Filled on the first getOqSection call and never reset, so later changes to the item score
     * ids do not refresh it.
     */
    private CodedItem cachedScoring = null;

	public static DiagnosisScore create() {
		DiagnosisScore created = new DiagnosisScore();
		created.markNew();
		return created;
	}

	public static DiagnosisScore createFor(Patient patient,
			ClinicalEntity entity, KeyedEntity itemScore, ScoringGroupPerformItem performItem) {
		Event event = patient.getCurrentEventOrCreate();
		PxIdentifier scored = entity.getUniqueIdAndTagName();
		String performItemId = performItem.getUniqueId();
		String itemScoreId = "";
		String patientItemScoreId = "";
		// Example: a ScoringGroupItemScore fills itemScoreId and leaves patientItemScoreId empty,
		// a PatientScoringGroupItemScore does the reverse, and any other type leaves both empty
		// while its score is still copied.
		boolean isItemScore = itemScore instanceof ScoringGroupItemScore;

		if (isItemScore) {
			itemScoreId = itemScore.getUniqueId();
		} else {
			boolean isPatientItemScore = itemScore instanceof PatientScoringGroupItemScore;

			if (isPatientItemScore) {
				patientItemScoreId = itemScore.getUniqueId();
			}
		}

		float scoreValue = itemScore.getScore();
		DiagnosisScore result = DiagnosisScore.create();
		result.setEvent(event);
		result.setScoredEntity(scored);
		result.setScoringItemScoreId(itemScoreId);
        result.setPatientItemScoreId(patientItemScoreId);
		result.setScore(scoreValue);
		result.setScoringPerformItemId(performItemId);
		return result;
	}

    /**
     * Looks first for a patient item score whose id equals patientItemScoreId; when that id is
     * empty or nothing matches, it falls back to ScoringGroupItemScore.fromUniqueId on
     * scoringItemScoreId.
     */
    private CodedItem findScoringItem() {
        if (!this.patientItemScoreId.isEmpty()) {
            Patient patient = this.getPatient();
            ArrayList scoringItems = patient.getPatientScoringItems();
            SmartList<PatientScoringGroupItemScore> matchingItems = SmartList
                    .filterEquals(scoringItems, this.patientItemScoreId,
                            new KeyExtractor<String, PatientScoringGroupItemScore>() {
                                @Override
                                public String keyOf(PatientScoringGroupItemScore reference) {
                                    return reference.getUniqueId();
                                }
                            });

            if (!matchingItems.isEmpty()) {
                return (CodedItem) matchingItems.getSingle();
            }
        }

        return ScoringGroupItemScore
                .fromUniqueId(this.scoringItemScoreId);
    }

    /**
     * Used by toString; the patient item score id is not included.
     */
    private String describeFields() {
        StringBuilder builder = new StringBuilder();
        appendField(builder, "EventUniqueId", this.getEventUniqueIdHandleNull());
        appendField(builder, "ScoringGroupItemScoreUniqueId", this.scoringItemScoreId);
        appendField(builder, "Score", this.score);
        appendField(builder, "ScoringGroupPerformItemUniqueId", this.performItemId);
        appendField(builder, "ScoredEntity", this.scoredEntity);
        return builder.toString();
    }

    public static MultiValueMap<String, SmartList<DiagnosisScore>> indexByCtv3Code(
            SmartList<DiagnosisScore> items) {
        // Scores whose target is not a CTV3 entity all get the key "", so they end up in one
        // shared group.
        return MultiValueMap.groupBy(items,
                new KeyExtractor<String, DiagnosisScore>() {
                    @Override
                    public String keyOf(DiagnosisScore score) {
                        PxIdentifier scored = score.getScoredEntity();

                        if (scored.getTagName().equals("CTV3")) {
                            return scored.getUniqueId();
                        }

                        return "";
                    }
                });
    }

    public static MultiValueMap<String, SmartList<DiagnosisScore>> indexByPerformItemId(
            SmartList<DiagnosisScore> items) {
        return MultiValueMap.groupBy(items,
                new KeyExtractor<String, DiagnosisScore>() {
                    @Override
                    public String keyOf(DiagnosisScore score) {
                        return score.getScoringPerformItemId();
                    }
                });
    }

    public void setPatientItemScoreId(String patientItemScoreId) {
        this.patientItemScoreId = patientItemScoreId;
    }

    public void setScoredEntity(PxIdentifier scoredEntity) {
        this.scoredEntity = scoredEntity;
    }

    public void setScoringItemScoreId(String scoringItemScoreId) {
        this.scoringItemScoreId = scoringItemScoreId;
    }

    public void setScoringPerformItemId(String performItemId) {
        this.performItemId = performItemId;
    }

    public void setScore(float score) {
        this.score = score;
    }

	@Override
	public void readFields(XmlTag tag) {
		this.scoringItemScoreId = tag
				.getAttributeValue("ScoringGroupItemScoreId");
		this.score = tag.getFloat("Score");
		this.performItemId = tag
				.getAttributeValue("ScoringGroupPerformItemId");
		// A missing attribute gives "", which findScoringItem treats as having no patient item
		// score.
		this.patientItemScoreId = tag.getAttribute("PatientScoringGroupItemScoreId", "");
		this.scoredEntity = PxIdentifier.fromXml(tag, "ScoredEntity");

        // When ScoredEntity has no tag name, the diagnosisId attribute is read instead and treated
        // as a CTV3 target.
        if (!this.scoredEntity.hasTagName()) {
            String diagnosisId = tag.getAttribute("diagnosisId", "");
            this.scoredEntity = new PxIdentifier(diagnosisId, "CTV3");
        }
	}

	@Override
	public void substituteIds(HashMap<String,String> mapping) {
		// The base ids are remapped first, then the target and the perform item id; the two item
		// score ids are not remapped here.
		super.substituteIds(mapping);
		this.scoredEntity.applyMapping(mapping);
		this.performItemId = ClinicalEntity.substituteUniqueId(
				"ScoringGroupPerformItem", 
				this.performItemId, 
				mapping);
	}

	@Override
	public void writeFields(XmlTag tag, boolean shallow) {
		tag.setAttribute("ScoringGroupItemScoreId", this.scoringItemScoreId);
		tag.setFloatPair("Score", this.score, Float.MIN_VALUE);
		tag.setAttribute("ScoringGroupPerformItemId", this.performItemId);
		tag.setAttribute("PatientScoringGroupItemScoreId",
				this.patientItemScoreId);
		this.scoredEntity.toXml(tag, "ScoredEntity");
	}

	@Override
	public TaskStatusProvider getRqSection() {
		// Uses the session's current patient rather than getPatient, then returns the section of
		// the first perform item whose id matches; it logs and returns null when there is no
		// patient or no match.
		Patient patient = Session.getCurrentPatient();
		Object none = null;
        String message;

		if (patient == null) {
			message = "No patient found";
			Logger.logWarning(message);
		} else {
			ArrayList performItems = patient.getScoringGroupPerformItems();

			for (int index = 0; index < performItems.size(); ++index) {
				ScoringGroupPerformItem performItem = (ScoringGroupPerformItem) performItems
						.get(index);
				String uniqueId = performItem.getUniqueId();
				boolean matches = uniqueId.equals(this.performItemId);

				if (matches) {
                    TaskStatusProvider section = performItem.findScoringGroupPerform();
                    return section;
				}
			}

			message = "No scoring group perform item found for id: "
					+ this.performItemId;
			Logger.logWarning(message);
		}

		return (TaskStatusProvider) none;
	}

    @Override
    public DiagnosisScore newEmptyInstance() {
        return new DiagnosisScore();
    }

    @Override
    public String toString() {
        return super.toString() + ", " + describeFields();
    }

    @Override
    public Diagnosis getKgSection() {
        Diagnosis diagnosis = null;
        String scoredEntityTag = this.scoredEntity.getTagName();

        // Only CTV3 targets give a diagnosis; other tag names return null without any lookup.
        if (scoredEntityTag.equals("CTV3")) {
            diagnosis = (Diagnosis) this.resolveTarget();
        }

        return diagnosis;
    }

    /**
     * A CTV3 target is looked up among the patient's diagnoses and a ReportVersion target through
     * ReportVersionRecord; any other tag name is logged and gives null.
     */
    public ClinicalEntity resolveTarget() {
        ClinicalEntity entity = null;
        String tagName = this.scoredEntity.getTagName();
        String uniqueId = this.scoredEntity.getUniqueId();

        if (tagName.equals("CTV3")) {
            Patient patient = this.getPatient();
            entity = ClinicalEntity.findByUniqueId(uniqueId,
                    patient.getDiagnoses());
        } else if (tagName.equals("ReportVersion")) {
            entity = ReportVersionRecord.findByUid(uniqueId);
        } else {
            String message = "Unexpected tagName: [" + tagName + "]";
            Logger.logWarning(message);
        }

        return entity;
    }

    public PxIdentifier getScoredEntity() {
        return this.scoredEntity;
    }

    public String getScoringPerformItemId() {
        return this.performItemId;
    }

    @Override
    public CodedItem getOqSection() {
        // The scoring item is looked up once and then reused from cachedScoring.
        if (this.cachedScoring == null) {
            this.cachedScoring = this.findScoringItem();
        }

        return this.cachedScoring;
    }

    @Override
    public String getTagName() {
        return "DiagnosisScore";
    }

}
