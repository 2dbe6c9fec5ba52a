/*
 * Holds one answer to a question with its score, scoring type, weighted CTV3 codes and risk
 * values, read from and written to an Answer XML tag. read and toRecord mirror each other and
 * visit the fields in the same order. The CTV3 codes are stored as child tags between the scoring
 * and risk attributes, and missing risk values read as -1.
 */
package app.clinical;

import java.util.ArrayList;

public class QuestionAnswer
{
  private String answerUniqueId = null;
  private String answerText = null;
  private String answerNumber = null;
  private float score = -1.0F;
  private Integer scoringType = null;
  private SmartList<AddableItem> ctv3Codes = null;
  private long riskCategory = -1L;
  private long riskSubcategory = -1L;
  private long riskRating = -1L;
  
  /**
   * Rebuilds the code list from every CTV3 child, looking up each code from the child's text and
   * taking its weight from the Nc attribute; no children give an empty list.
   */
  private void readCtv3(XmlTag tag)
  {
    this.ctv3Codes = new SmartList();
    var children = (ArrayList<XmlTag>)tag.getChildrenNamed("CTV3");
    int i = 0;

    while(i < children.size())
    {
      XmlTag child = children.get(i);
      float weight = child.getFloat("Nc");
      ReadCode code = ReadCode.findByCode(child.getValue());
      AddableItem item = new AddableItem(code, weight);
      this.ctv3Codes.add(item);
      ++i;
    }

  }


  /**
   * Writes each item as a CTV3 child named by the item, with its weight in Nc; needs ctv3Codes set
   * first by read or setCtv3Codes.
   */
  private void writeCtv3(XmlTag tag) {
    int i = 0;

    while(i < this.ctv3Codes.size())
    {
      AddableItem item = this.ctv3Codes.get(i);
      String name = item.getName();
      float weight = item.getWeight();
      XmlTag child = new XmlTag("CTV3", name);
      child.setFloat("Nc", weight);
      tag.addChildTag(child);
      ++i;
    }

  }

  public String getAnswerText()
  {
    return this.answerText;
  }

  public String getAnswerUniqueId()
  {
    return this.answerUniqueId;
  }

  public SmartList<AddableItem> getCtv3Codes()
  {
    return this.ctv3Codes;
  }

  public float getScore()
  {
    return this.score;
  }

  public Integer getScoringType()
  {
    return this.scoringType;
  }

  public void read(XmlTag tag)
  {
    this.answerText = tag.getAttributeValue("AnswerText");
    this.answerNumber = tag.getAttributeValue("AnswerNumber");
    this.answerUniqueId = tag.getAttributeValue("AnswerUniqueId");
    this.score = tag.getFloat("Score");
    this.scoringType = tag.getIntegerObject("ScoringType");
    this.readCtv3(tag);
    this.riskCategory = tag.getLongOr("riskcat", -1L);
    this.riskSubcategory = tag.getLongOr("risksubcat", -1L);
    this.riskRating = tag.getLongOr("riskrating", -1L);
  }

  public void setAnswerText(String answerText)
  {
    this.answerText = answerText;
  }

  public void setCtv3Codes(SmartList<AddableItem> codes)
  {
    this.ctv3Codes = codes;
  }

  public XmlTag toRecord()
  {
    XmlTag tag = new XmlTag("Answer");
    tag.setAttribute("AnswerText", this.answerText);
    // AnswerNumber is left out when empty, unlike the neighbouring attributes written through
    // setAttribute.
    tag.setStringIfNotEmpty("AnswerNumber", this.answerNumber);
    tag.setAttribute("AnswerUniqueId", this.answerUniqueId);
    tag.setFloatObject("Score", this.score);
    tag.setInteger("ScoringType", this.scoringType);
    this.writeCtv3(tag);
    tag.setLong("riskcat", this.riskCategory);
    tag.setLong("risksubcat", this.riskSubcategory);
    tag.setLong("riskrating", this.riskRating);

    return tag;
  }
}
