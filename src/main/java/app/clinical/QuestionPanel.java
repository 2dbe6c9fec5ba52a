/*
 * Builds a vertical panel with dividers for one questionnaire question. It holds a caption block
 * with the section's display text and, when the answer has a question number, a "Question n" label
 * plus a text label that setText can update later, followed by the question's HTML and its answer
 * control. With no answer object it shows only an "Unsupported question type" label. The
 * constructor stores all three fields before initLayout because createLayout reads them.
 */
package app.clinical;

/**
 * Provides a choice of answers for this question.
 */
public final class QuestionPanel extends AbstractCompoundWidget {

	private QuestionnaireSection question = null;
	private Question answer = null;
	private QuestionItem2 context = null;
	private ViewItem answerControl = null;
	private LayoutContainer container = null;
	private StyledText textLabel = null;

	public QuestionPanel(Screen screen, QuestionnaireSection question, Question answer, QuestionItem2 context) {

		super(screen);

		this.question = question;
		this.answer = answer;
		this.context = context;

		initLayout();
	}

	@Override
	protected ActionContainer createLayout(Screen screen) {

		LayoutContainer.Orientation orientation = LayoutContainer.Orientation.VERTICAL;
		container = screen.createHorizontalPanel(orientation);
		container.setItemGap(Spacing.MEDIUM);
		container.setHasDivider(true);

		// A null answer is the only case that shows the unsupported label; question is not read in
		// that branch.
		if (answer != null) {

			String displayText = question.getDisplayText();

			LayoutContainer questionContainer = screen.createHorizontalPanel(orientation);
			Spacing itemGap = Spacing.NONE;
			questionContainer.setItemGap(itemGap);
			questionContainer.setPadding(itemGap, itemGap, itemGap, itemGap);

			StyledText label = screen.createTextLines(displayText, 0);
			StyledText.TextStyle format = StyledText.TextStyle.CAPTION_SUMMARY;
			label.setStyle(format);

			questionContainer.addChild(label);

			String questionNumber = answer.getQuestionNumber();
			// textLabel is created only here, so setText does nothing for questions without a
			// number.
			if (!StringUtils.isBlank(questionNumber)) {

				String questionNumberLabel = Localizer.formatObject("Question {0}", questionNumber);
				StyledText numberLabel = screen.createBodyLabel(questionNumberLabel);
				numberLabel.setStyle(format);
				questionContainer.addChild(numberLabel);

				textLabel = screen.createBodyText();
				textLabel.setStyle(format);
				questionContainer.addChild(textLabel);
			}

			container.addChild(questionContainer);

			LayoutContainer answerContainer = screen.createHorizontalPanel(orientation);
			answerContainer.setPadding(itemGap, itemGap, itemGap, itemGap);
			String htmlQuestion = answer.getHtmlQuestion();
			AdapterWidget html = screen.createHtmlWidgetWithHint(htmlQuestion);
			answerContainer.addChild(html);
			// The control may be null, in which case only the HTML is shown and getAnswerControl
			// returns null.
			ViewItem control = answer.createUnsupportedControl(screen, context);
			answerControl = control;
			if (control != null) {
				answerContainer.addChild(control);
			}

			container.addChild(answerContainer);

		} else {
			StyledText label = screen.createBodyLabelTx("Unsupported question type");
			container.addChild(label);
		}

		return container;
	}

	public ViewItem getAnswerControl() {
		return answerControl;
	}

	public void setText(String text) {
		if (textLabel != null) {
			textLabel.setText(text);
		}
	}

}
