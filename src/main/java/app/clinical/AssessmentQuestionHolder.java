package app.clinical;

/**
 * Holds the Assessment that holds the Question and the selected response.
 */
public class AssessmentQuestionHolder implements Marker {

	/** The Assessment that has the question. */
	private SelectListController assessmentWidget = null;
	/** The Question we want. */
	private Question2 question = null;
	/** The response to the Question. */
	private Answer selectedAnswer = null;

	/**
	 * Constructor.
	 */
	public AssessmentQuestionHolder(SelectListController assessmentWidget, Question2 question) {
		// The selected answer is not set here and stays null until setSelectedAnswer is called.
		this.assessmentWidget = assessmentWidget;
		this.question = question;
	}

	/**
	 * Gets the associated assessment object.
	 */
	public SelectListController getAssessmentWidget() {
		return assessmentWidget;
	}

	/**
	 * Returns the question.
	 */
	public Question2 getQuestion() {
		return question;
	}

	/**
	 * Get the selected answer.
	 */
	public Answer getSelectedAnswer() {
		return selectedAnswer;
	}

	/**
	 * Set the selected answer.
	 */
	public void setSelectedAnswer(Answer selectedAnswer) {
		// Null is accepted and clears any earlier selection.
		this.selectedAnswer = selectedAnswer;
	}

}
