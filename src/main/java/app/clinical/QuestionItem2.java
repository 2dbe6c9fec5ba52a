/*
 * Abstract base for one answered question in a questionnaire, stored as an XML tag whose name
 * picks the subclass. create only builds an empty instance, so readFrom must then load the
 * question id and Comment children and pass the tag to readSubclassFields. toDataObject writes the
 * same parts back in that order, calling writeSubclassFields last. The Question and section are
 * attached separately through their setters, and collectAnswerTexts depends on the Question being
 * set.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class QuestionItem2 implements Renderable, Scorable, Marker
{
    /**
     * Stays null until readFrom or setComments runs, and applyValues and toDataObject read its
     * size, so one of those must come first.
     */
    private SmartList<CommentData> comments = null;
    private String questionUniqueId = null;
    private QuestionnaireSection section = null;

    private Question question = null;


    /**
     * Hands the id map to every comment so each can rewrite the unique ids it holds.
     */
    public void applyValues(HashMap<String, String> map)
    {
        int sz = comments.size();
        for (int i=0;i<sz;++i)
            comments.get(i).remapUniqueIds(map);
    }


    public static QuestionItem2 create(XmlTag src)
    {
        QuestionItem2 ret = null;

        String name = src.getName();
        if (name.equals("AnswerCheckBox"))
            ret = new CheckBoxOrRadioQuestion("CheckBox");
        else if (name.equals("AnswerRadioButton"))
            ret = new CheckBoxOrRadioQuestion("Radio");
        else if (name.equals("AnswerDate"))
            ret = new DateAnswer("Date");
        else if (name.equals("AnswerDateTime"))
            ret = new DateAnswer("DateAndTime");
        else if (name.equals("AnswerTextual"))
            ret = new AnswerTextual();
        else if (name.equals("AnswerTable"))
            ret = new AnswerTable();
        else if (name.equals("AnswerNumericReading"))
            ret = new NumericAnswer();
        else
        {
            // An unrecognised tag name yields a MissingElement instead of null, so every branch
            // returns an instance.
            ret = new MissingElement();

        }

        return ret;
    }


    public void collectAnswerTexts(ExtendedHashSet<String> ret)
    {
        // Answer ids are collected only when the question reports that it is not visible for this
        // item; otherwise nothing is added.
        if (getQuestion().isVisibleFor(this))
            return;

        SmartList<QuestionAnswer> answers = getAnswers();
        int count = SmartList.sizeOf(answers);

        for (int answerCtr = 0; answerCtr < count; ++answerCtr)
            ret.add(answers.get(answerCtr).getAnswerUniqueId());
    }


    public abstract String getTagName();


    public void readFrom(XmlTag src)
    {
        questionUniqueId = src.getAttributeValue("QuestionId");

        ArrayList<XmlTag> tmp = src.getChildrenNamed("Comment");

        int sz = tmp.size();
        // Sized from the Comment children found, so an item with none gets an empty list rather
        // than null.
        comments = new SmartList<CommentData>(sz);
        for (int i = 0; i < sz; ++i)
        {
            XmlTag comm = tmp.get(i);
            CommentData data = new CommentData();
            data.loadFrom(comm);
            comments.add(data);
        }

        readSubclassFields(src);
    }


    public abstract void readSubclassFields(XmlTag src);


    public XmlTag toDataObject()
    {
        XmlTag ret = new XmlTag(getTagName());
        ret.setAttribute("QuestionId", questionUniqueId);
        int sz = comments.size();
        for (int i=0;i<sz;++i)
            ret.addChildTag(comments.get(i).toRecord());

        writeSubclassFields(ret);

        return ret;
    }


    public abstract void writeSubclassFields(XmlTag ret);


    public abstract SmartList<QuestionAnswer> getAnswers();


    public SmartList<CommentData> getComments()
    {
        return comments;
    }


    public final Question getQuestion()
    {
        return question;
    }


    public String getQuestionUniqueId()
    {
        return questionUniqueId;
    }


    public QuestionnaireSection getSection()
    {
        return section;
    }


    /**
     * Adds up getScore of each answer; two answers scoring 1.5 and 2 give 3.5.
     */
    public float getTotalScore()
    {
        float ret = 0;

        ArrayList<QuestionAnswer> tot = getAnswers();
        for (int i = 0; i < tot.size(); i++)
            ret += tot.get(i).getScore();

        return ret;
    }


    public void setComments(SmartList<CommentData> comments)
    {
        this.comments = comments;
    }


    public final void setQuestion(Question question)
    {
        this.question = question;
    }


    public void setQuestionUniqueId(String questionUniqueId)
    {
        this.questionUniqueId = questionUniqueId;
    }


    public void setSection(QuestionnaireSection section)
    {
        this.section = section;
    }


    public void appendExtra(StringBuilder buf)
    {
    }


}
