/*
 * List-style question whose "Type" attribute decides between radio and multi-choice answers. It
 * creates checkbox-or-radio responses and builds a RadioControl listing the answer texts. The
 * control is bound to the response's "Answers" property, or to single-valued "Answer" in
 * single-selection mode when the type is "Radio".
 */
package app.clinical;

public class ListQuestion extends Question {
  private String type = null;
  
  @Override
  public void loadFields(XmlTag root) {
    super.loadFields(root);
    // Only the exact value "Radio" makes the question a radio type; any other value, including a
    // different case, does not.
    this.type = root.getAttributeValue("Type");
  }
  
  @Override
  public void saveFields(XmlTag root) {
    super.saveFields(root);
    root.setAttribute("Type", type);
  }
  
  @Override
  public QuestionItem2 newResponse() {
    final QuestionItem2 response = new CheckBoxOrRadioQuestion(type);
    response.setQuestion(this);
    return response;
  }
  
  @Override
  public ViewItem createUnsupportedControl(final Screen screen, final QuestionItem2 currentQuestion) {
    // Choices are keyed by each answer's text.
    final PairList answers = PairList.fromMapped(getAnswers(), new KeyExtractor<String, QuestionAnswer>() {
      @Override
      public String keyOf(QuestionAnswer t) {
        return t.getAnswerText();
      }
    });
    final RadioControl control = new RadioControl(screen);
    control.setChoices(answers);
    control.setSourceObject(currentQuestion);
    // The binding defaults to the multi-valued property and is replaced below for radio questions.
    control.setSourceProperty("Answers");
    // Mandatory exactly when flag 16 is set.
    control.setMandatory(isMandatory());
    if (isRadioType()) {
      control.setSingleSelection(true);
      // Radio mode binds to the single-valued property instead of "Answers".
      control.setSourceProperty("Answer");
    }
    return control;
  }

  /**
   * The control is shown only while the response has no answers yet.
   */
  @Override
  public boolean isVisibleFor(final QuestionItem2 currentQuestion) {
    return currentQuestion.getAnswers().isEmpty();
  }

  @Override
  public boolean isAnswerable() {
    return isRadioType();
  }
  
  public boolean isRadioType() {
    return type.equals("Radio");
  }

  @Override
  public String getTagName() {
    return "ListAnswers";
  }
}
