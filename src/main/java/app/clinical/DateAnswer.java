/*
 * Holds a date answer whose type string picks both how the value is parsed and the tag name it is
 * written under. "Date" maps to AnswerDate and "DateAndTime" to AnswerDateTime, and any other type
 * only logs a message.
 */
package app.clinical;

public class DateAnswer extends QuestionItem2
{
  private String type = "Date";
  private DateTime value = null;


  public DateAnswer(String type)
  {
    this.type = type;
  }

  @Override
  public void appendExtra(StringBuilder result)
  {
    // The value is dereferenced directly, so it must be set by readSubclassFields or
    // setAnswerValue before this runs; the display text is HTML-encoded.
    result.append(HtmlEntities.encodeHtml(value.toDisplayString()));
  }

  @Override
  public void readSubclassFields(XmlTag tag)
  {
    // A "Date" answer is read with getDateTimeLegacy, a "DateAndTime" answer with
    // getDateTimeAttrLegacy, and any other type leaves the value null.
    if (type.equals("Date"))
    {
      value = tag.getDateTimeLegacy("AnswerValue");
    }
    else if (type.equals("DateAndTime"))
    {
      value = tag.getDateTimeAttrLegacy("AnswerValue");
    }
    else
    {
      AppLogger.reportMessage("Unexpected type "+type);
    }
  }

  public DateTime getAnswerValue()
  {
    return value;
  }

  @Override
  public SmartList<QuestionAnswer> getAnswers()
  {
    return null;
  }

  @Override
  public String getTagName()
  {
    String answerTag = null;
    if (type.equals("Date"))
    {
      answerTag = "AnswerDate";
    }
    else if (type.equals("DateAndTime"))
    {
      answerTag = "AnswerDateTime";
    }
    else
    {
      AppLogger.reportMessage("Unexpected type "+type);
    }

    // Comes back null when the type is neither of the two known strings.
    return answerTag;
  }

  @Override
  public void writeSubclassFields(XmlTag answerTag)
  {
    answerTag.setDateTimeIfPresent("AnswerValue", value);
  }

  public void setAnswerValue(DateTime date)
  {
    value = date;
  }
}
