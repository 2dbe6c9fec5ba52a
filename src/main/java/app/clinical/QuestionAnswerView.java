/*
 * Shows one question with its number and HTML text and, inside a card, the answer given. setAnswer
 * fills the widgets made in createLayout.
 */
package app.clinical;

class QuestionAnswerView extends AbstractCompoundWidget
{
  private StyledText questionLabel = null; 
  private AdapterWidget questionText = null;
  private RoundedCardView answerSection = null;
  private AdapterWidget answerText = null;

  public QuestionAnswerView(Screen screen)
  {
    super(screen);
    initLayout();
  }

 private String buildAnswerHtml(QuestionItem2 answer, Question question)
  {
    StringBuilder sb = StringBuilders.newBuilder();
    sb.append("<HTML>");
    // Italic "No answer given" is used when answer is null, or when a question exists and
    // isVisibleFor(answer) is true; otherwise the answer appends its own HTML.
    if (answer == null || (question != null && question.isVisibleFor(answer)))
    {
      sb.append("<i>");
      sb.append(HtmlEntities.encodeHtml(Localizer.translateSimple("No answer given")));
      sb.append("</i>");
    }
    else
    {
      answer.appendExtra(sb);
    }
    sb.append("</HTML>");
    return StringBuilders.toStringAndWipe(sb);
  }

  @Override
  protected ActionContainer createLayout(Screen screen)
  {
    LayoutContainer panel = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    Spacing spacing = Spacing.MEDIUM_SMALL;
    panel.setPadding(spacing,Spacing.TINY,spacing, spacing);

    questionLabel = screen.createTextWithLines(0);
    questionLabel.setStyle(StyledText.TextStyle.TITLE_SMALL);
    panel.addChild(questionLabel);

    questionText = screen.createHtmlWidget();
    panel.addChild(questionText);

    answerSection = screen.createCard();
    panel.addChild(answerSection);
    answerText = screen.createHtmlWidget();
    answerSection.setContent(answerText);
 
    return panel;

  }


  public void setAnswer(Question question, QuestionItem2 answer)
  {

    // A null question keeps this text, so the label reads "Question Unknown question" and the
    // question body is empty.
    String questionNumber = Localizer.translateSimple("Unknown question");
    String htmlQuestion = "";

    if (question != null)
    {
      questionNumber = question.getQuestionNumber();
      htmlQuestion = question.getHtmlQuestion();
    }

    boolean hasQuestionNumber = !StringUtils.isEmpty(questionNumber);

    if (hasQuestionNumber)
    {
      questionLabel.setText(Localizer.formatObject("Question {0}", questionNumber));
    }

    // An empty question number hides the label instead of showing "Question " with nothing after
    // it.
    questionLabel.setVisible(hasQuestionNumber);

    questionText.setHtml(htmlQuestion);

    // Information records have no answer, so their card is hidden and no answer HTML is built; a
    // null question is not an instance, so its card still shows.
    boolean isVisible = !(question instanceof InformationRecord);

    if (isVisible)
    {
      String htmlAnswer = buildAnswerHtml(answer, question);
      answerText.setHtml(htmlAnswer);
    }

    answerSection.setVisible(isVisible);

  }

}
