/*
 * A question that takes one numeric reading tied to the code held in the numericReadCode
 * attribute. It creates NumericAnswer responses and builds a NumericWidget bound to the answer's
 * NumericAnswerAsDouble property.
 */
package app.clinical;

public class NumericReadingQuestion extends Question {

  private String numericCode = "";

  @Override
  public void loadFields(XmlTag tag) {
    super.loadFields(tag);
    numericCode = tag.getAttributeValue("numericReadCode");
  }

  @Override
  public void saveFields(XmlTag tag) {
    super.saveFields(tag);
    tag.setAttribute("numericReadCode", numericCode);
  }

  @Override
  public QuestionItem2 newResponse() {
    NumericAnswer result = new NumericAnswer();
    result.setQuestion(this);
    return result;
  }

  /**
   * Looks up the read code from numericCode and binds the widget to data, which should be the
   * NumericAnswer made by newResponse.
   */
  @Override
  public ViewItem createUnsupportedControl(Screen container, QuestionItem2 data) {
    NumericWidget result = new NumericWidget(container);
    ReadCode rc = ReadCode.findByCode(numericCode);
    result.setNumericCode(rc);
    boolean mandatory = isMandatory();
    result.setMandatory(mandatory);
    String attName = "NumericAnswerAsDouble";
    result.setSourceProperty(attName);
    result.setSourceObject(data);
    return result;
  }

  @Override
  public boolean isVisibleFor(QuestionItem2 response) {
    // The cast requires a NumericAnswer; the question counts as visible only while no numeric
    // answer has been given.
    NumericAnswer numResponse = (NumericAnswer) response;
    Float d = numResponse.getNumericAnswer();
    return d == null;
  }

  public String getNumericCode() {
    return numericCode;
  }

  /**
   * Enabled only when NumberValidator.parse returns a non-null result for the stored code.
   */
  @Override
  public boolean isEnabled() {
    NumberValidator parse = NumberValidator.parse(numericCode);
    return parse != null;
  }

  @Override
  public String getTagName() {
    return "NumericReading";
  }
}
