/*
 * Coded page item that holds scored questions and optional score bounds. loadFields reads the
 * units, decimal places, min and max, plus Question children; saveFields writes them back in the
 * same form. applyScores builds a Diagnosis that carries the total score of the answered
 * questions, adds another Diagnosis for each answer that has a code, and records a link for each
 * answer that ties it to the total. validateScore checks a value against the bounds and formats
 * its messages with the decimal places.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public class ScoredAssessment extends CodedEntry {

	private SmartList<Question2> questions = null;
	private String units = null;
	private Long decimalPlaces = null;
	private Float minScore = null;
	private Float maxScore = null;

	public void loadFields(XmlTag reader) {
		super.loadFields(reader);

		units = reader.getAttribute("Units", "");
        decimalPlaces = reader.getLongObject("DP");
        minScore = reader.getFloatObject("Min");
        maxScore = reader.getFloatObject("Max");

		// questions starts null, so loadFields must run before saveFields or applyScores; both
		// call questions.size().
		questions = new SmartList<Question2>();

		ArrayList questionTags = reader.getChildrenNamed("Question");
		int count = questionTags.size();

		for(int i = 0; i < count; i++) {
			XmlTag child = (XmlTag) questionTags.get(i);
			Question2 question = new Question2();

			question.read(child);

			questions.add(question);
		}
	}

	public void saveFields(XmlTag writer) {
        super.saveFields(writer);

        writer.setStringIfNotEmpty("Units", units);
        writer.setLongIfPresent("DP", decimalPlaces);
        writer.setFloatObject("Min", minScore);
        writer.setFloatObject("Max", maxScore);

        int count = questions.size();

        for (int i = 0; i < count; i++) {
            Question2 question = questions.get(i);
            XmlTag questionTag = question.toRecord();
            writer.addChildTag(questionTag);
        }
    }

	public Diagnosis applyScores(Patient patient, DateTime dtStatement, HashMap<Question2, Answer> scores) {
		Diagnosis promise = super.createPromiseByName(null, patient, dtStatement);
		// The promise itself stores the total score
		int size = questions.size();
		// Only answered questions add to the total, and a missing map entry counts as 0. For
		// example, answers scoring 2 and 3 with one question unanswered give 5.
		float totalScore = 0.0F;

		for(int i = 0; i < size; i++) {
			Question2 question = questions.get(i);
			Answer answer = scores.get(question);

			if(answer != null) {
				float score = answer.getScore();
				String ctvar = answer.getCtv3Code();

				totalScore += score;
				// A blank code creates no extra Diagnosis, but the answer still counts toward the
				// total.
				if(!StringUtils.isBlank(ctvar)) {
					Diagnosis diagnosis = super.createPromiseByName(null, patient, dtStatement);

					diagnosis.setReadCode(ctvar);
				}

				// The Long sequence number is unboxed here, so a node loaded without
				// SequenceNumber throws NullPointerException.
				long sn = getSequenceNumber();
				String id = getOriginalUniqueId();
				Long qId = question.getQuestionId();
				Long aId = answer.getAnswerId();

				// Each link points at the total-score promise and its event, not at the per-answer
				// Diagnosis.
				CTV3ScoredAssessmentLink link = CTV3ScoredAssessmentLink.createFor(promise, patient, promise.getEvent() );
				link.setAnswerId(aId);
				link.setQuestionId(qId);
				link.setTemplateVersionUid(id);
				link.setTemplateSequenceNumber(sn);
			}
		}
		// The total is stored with this item's units and decimal places.
		promise.setValueWithUnits(totalScore, units, decimalPlaces);
		return promise;
	}

    public Long getDecimalPlaces() {
        return decimalPlaces;
    }

    /**
     * With no decimal places set, the score is formatted with 0 places.
     */
    public String formatScore(float score) {
        Long dp = getDecimalPlaces();
        if(dp == null){
            dp = Long.valueOf(0);
        }
        return Diagnosis.formatNumber(dp, score);
	}

	public SmartList<Question2> getQuestions() { return questions; }

	public EntityWidget createWrapper() {
		return new SelectListController(this);
	}

	public String getUnits() { return units; }

    public String getTitle() {
		return getLabel();
	}

	/**
	 * Both bounds are inclusive. With min 0 and max 10, -1 gives one error and 10 gives none; an
	 * empty list means the score is valid.
	 */
	public SmartList<String> validateScore(float value) {
		SmartList<String> errors = new SmartList<String>();

		if(minScore != null) {
			if(value < minScore.floatValue()) {
				errors.add("Score must be at least " + formatScore(minScore.floatValue()));
			}
		}

		if(maxScore != null) {
			if(value > maxScore.floatValue()) {
				errors.add("Score cannot be more than " + formatScore(maxScore.floatValue()));
			}
		}

		return errors;
	}

	public String getTagName() { return "CTV3ScoredAssessment"; }

}
