package app.clinical;

/**
 * A free-text question whose ShortAnswer flag, loaded from and saved to its XML tag, chooses the
 * input control and its length limit. New responses start with an empty answer bound to this
 * question.
 */
public class TextualQuestion extends Question
{
  private boolean shortAnswer = false;

  @Override
  public void loadFields(XmlTag kl)
  {
    super.loadFields(kl);
    shortAnswer = kl.getBooleanAttr("ShortAnswer");
  }

  @Override
  public boolean isVisibleFor(QuestionItem2 ns1)
  {
    // Visible only while the response's answer is blank; the response must be an AnswerTextual.
    return StringUtils.isBlank(((AnswerTextual) ns1).getAnswer());
  }

  @Override
  public void saveFields(XmlTag kl)
  {
    super.saveFields(kl);
    kl.setYesFlag("ShortAnswer",shortAnswer);
  }

  @Override
  public QuestionItem2 newResponse()
  {
    AnswerTextual response = new AnswerTextual();
    response.setAnswer("");
    response.setQuestion(this);
    return response;
  }

  @Override
  public ViewItem createUnsupportedControl(final Screen p,QuestionItem2 ns1)
  {
    // The control is bound to the response's Answer property, and createToggle receives the
    // opposite of shortAnswer. Short answers allow 50 characters and other answers 6000.
    TextInputField o = p.createToggle(!shortAnswer);
    o.setSourceObject(ns1);
    o.setSourceProperty("Answer");
    o.setMandatory(isMandatory());
    if (shortAnswer)
    {
      o.setMaximumLength(50);
    }
    else
    {
      o.setMaximumLength(6000);
    }
    return o;
  }

  @Override
  public String getTagName()
  {
    return "Textual";
  }
}
