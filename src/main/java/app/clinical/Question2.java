/*
 * Holds one questionnaire question and its answer options. read fills it from an XML tag and
 * toRecord writes it back as a Question tag. read must run before the answer accessors, since
 * answers stays null until then.
 */
package app.clinical;

import java.util.ArrayList;

public class Question2
{
  private String text = null;
  private boolean checkBox = false;
  private Long questionId = null;
  private SmartList<Answer> answers = null;
  private boolean mandatory = false;

  public SmartList<Answer> getAnswers()
  {
    return answers;
  }

  /**
   * Puts a null entry with empty text first, so a picker built from it starts with no answer
   * chosen; each later entry pairs an answer with its value.
   */
  public PairList<Answer> getAnswersByText()
  {
    PairList pairs = new PairList();
    pairs.addItem(null, "");

    for (int i = 0; i < answers.size(); ++i) {
      Answer answer = answers.get(i);
      pairs.addItem(answer, answer.getValue());
    }

    return pairs;
  }

  public boolean isMandatory()
  {
    return mandatory;
  }

  public String getText()
  {
    return text;
  }

  public Long getQuestionId()
  {
    return questionId;
  }

  public void read(XmlTag tag)
  {
    text = tag.getAttributeValue("Text");
    checkBox = tag.getBooleanAttr("CheckBox");
    questionId = tag.getLongObject("QuestionId");
    mandatory = tag.getBooleanOr("Mandatory", false);
    answers = new SmartList<>();

    // Each Answer child becomes one answer in document order; no children give an empty list, not
    // null.
    ArrayList list = tag.getChildrenNamed("Answer");
    int size = list.size();

    for(int i = 0; i < size; ++i) {
      XmlTag child = (XmlTag)list.get(i);
      Answer answer = new Answer();
      answer.readFields(child);
      answers.add(answer);
    }
  }

  public XmlTag toRecord()
  {
    XmlTag tag = new XmlTag("Question");
    tag.setAttribute("Text", text);
    tag.setYesFlag("CheckBox", checkBox);
    tag.setLongIfPresent("QuestionId", questionId);
    tag.setYesNo("Mandatory", mandatory);

    int size = answers.size();

    for(int i = 0; i < size; ++i) {
      tag.addChildTag(answers.get(i).buildElement());
    }

    return tag;
  }

}
