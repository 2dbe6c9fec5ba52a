/*
 * Shows one questionnaire question with its answer control and closes the screen when the answer
 * is valid. It closes either on "Next" or when the answer control changes. hideFabButton sets the
 * remaining-questions text and attaches this screen as a listener on the answer control.
 * showFabButton detaches it, so changes are watched only between those two calls.
 */
package app.clinical;

import app.clinical.LayoutContainer.Orientation;

class QuestionAnswerScreen extends Screen implements FilterChangeListener {

	public QuestionAnswerScreen(Template template, Question question, QuestionnaireSection pageContext) {
		this.pageContext = pageContext;
		this.question = question;

		// With a null question, answer stays null and isUnanswered returns false.
		if (question != null)
			answer = question.createResponse(pageContext);

		String name = template.getName();
		setTitle(name);
	}

	@Override
	public void onFilterChanged(DataConnectComponent item) {

		if (item == questionView.getAnswerControl()) {

			// Advancing is tried only when isVisibleFor returns false for the current answer,
			// which is the same test isUnanswered uses.
			if (!question.isVisibleFor(answer)) {
				advanceIfAnswered();
			}

		} else {
			SourcePropertyBinder.logUnrecognised(item);
		}
	}

	@Override
	public void showFabButton() {
		super.showFabButton();

		DataConnectComponent watchableWidget = findAutoAdvanceWidget();
		if (watchableWidget != null) {
			watchableWidget.removeDataListener(this);
		}
	}

	/**
	 * Returns the answer control only when the question is answerable and the control is a
	 * DataConnectComponent. An answerable question with a control that cannot be listened to is
	 * reported with its ids, provided a parent exists. Every other case returns null.
	 */
	private DataConnectComponent findAutoAdvanceWidget() {

		if (question != null && question.isAnswerable()) {

			ViewItem widget = questionView.getAnswerControl();

			if (widget instanceof DataConnectComponent) {
				return (DataConnectComponent) widget;

			} else {
				String qid = question.getQuestionId();
				Class<? extends Question> qclass = question.getClass();

				// The cast assumes the parent screen is a QuestionnaireScreen.
				QuestionnaireScreen parent = (QuestionnaireScreen) getParentScreen();
				if (parent != null) {
					String qnid = parent.getQuestionnaire().getUniqueId();
					String message = "Got a question with ID " + qid + ", class " + qclass + " and questionnaire ID " + qnid + " that I want to auto advance on but I can't listen to the widget.";
					AppLogger.reportWithMessage(message, qclass.toString());
				}
			}
		}

		return null;
	}

	private void advanceIfAnswered() {
		if (isValid()) {
			popOrFinish();
		}
	}

	@Override
	public void hideFabButton() {
		super.hideFabButton();

		// setQuestionsRemainingText must be called before this runs; otherwise the empty default
		// is shown.
		questionView.setText(remainingText);

		DataConnectComponent watchable = findAutoAdvanceWidget();
		if (watchable != null) {
			watchable.addDataListener(this);
		}
	}

	public QuestionItem2 getAnswer() {
		return answer;
	}

	public Question getQuestion() {
		return question;
	}

	public boolean isUnanswered() {
		if (question != null) {
			return !question.isVisibleFor(answer);
		} else {
			return false;
		}
	}

	@Override
	public boolean handleUnknownAction(String action) {
		if (action.equals("Next")) {
			advanceIfAnswered();
			return true;
		} else
			return false;
	}

	public void setQuestionsRemainingText(String text) {
		remainingText = text;
	}

	@Override
	public ViewItem createLayout() {
		questionView = new QuestionPanel(this, pageContext, question, answer);

		LayoutContainer main = createHorizontalPanel(Orientation.VERTICAL);

		Spacing listPadding = Spacing.MEDIUM_SMALL;
		main.setPadding(listPadding, listPadding, listPadding, listPadding);

		main.addChild(questionView);

		// The "Next" button feeds the action that handleUnknownAction handles.
		setFloatingActionButtonTx("Next");
		return main;
	}

	private QuestionnaireSection pageContext = null;
	private Question question = null;
	private QuestionItem2 answer = null;
	private String remainingText = "";
	private QuestionPanel questionView = null;
}
