/*
 * Holds the answers of a questionnaire item whose kind is set by a type string, "CheckBox" or
 * "Radio", and uses that string to pick both its XML tag name and how it renders.
 * readSubclassFields rebuilds the answer list from "Answer" child tags, and writeSubclassFields
 * writes each answer back as a child record in the same order. appendExtra renders check-box
 * answers as an HTML list and a radio answer as one encoded text.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Implementation for CheckBox/Radio questions.
 */
public class CheckBoxOrRadioQuestion extends QuestionItem2 {

    private String type;

    private SmartList<QuestionAnswer> answers;

    public CheckBoxOrRadioQuestion(String type) {
        // The "CheckBox" value is replaced by the argument two lines down, so the stored type is
        // always the one passed in. The answer list starts empty, so getAnswers gives a list even
        // before any read or set.
        this.type = "CheckBox";
        answers = new SmartList<QuestionAnswer>();
        this.type = type;
    }

    @Override
    public void appendExtra(StringBuilder result) {
        // A type other than "CheckBox" or "Radio" appends nothing here.
        if (type.equals("CheckBox")) {
            result.append("<ul>");
            for (int i = 0; i < answers.size(); i++) {
                QuestionAnswer a = answers.get(i);
                String answerText = a.getAnswerText();
                // Answer text is HTML-encoded before it goes between the tags, so a character such
                // as < in an answer shows as text rather than as markup.
                String encodedAnswerText = HtmlEntities.encodeHtml(answerText);
                result.append("<li>");
                result.append(encodedAnswerText);
                result.append("</li>");
            }
            result.append("</ul>");
        } else if (type.equals("Radio")) {
            // The message carries the whole answer list, so a logged entry shows what was held. A
            // null result appends nothing.
            String msg = "Radio-type questionnaire answer; answers [" + answers + "]";
            QuestionAnswer a = answers.getSingleOrLog(msg);
            if (a != null) {
                String text = a.getAnswerText();
                result.append(HtmlEntities.encodeHtml(text));
            }
        }
    }

    @Override
    public void readSubclassFields(XmlTag questionTag) {
        ArrayList<XmlTag> ansTags = questionTag.getChildrenNamed("Answer");
        int count = ansTags.size();
        // The list is replaced rather than added to, so answers from an earlier read are dropped.
        // The new list is sized from the tag count.
        answers = new SmartList<QuestionAnswer>(count);
        for (int i = 0; i < count; ++i) {
            XmlTag ansTag = ansTags.get(i);
            QuestionAnswer a = new QuestionAnswer();
            a.read(ansTag);
            answers.add(a);
        }
    }

    @Override
    public void writeSubclassFields(XmlTag questionTag) {
        // A null or empty list writes no Answer children.
        if (!CollectionUtils.isNullOrEmpty(answers)) {
            for (int i = 0, lim = answers.size(); i < lim; ++i) {
                QuestionAnswer ans = answers.get(i);
                XmlTag ansTag = ans.toRecord();
                questionTag.addChildTag(ansTag);
            }
        }
    }

    @Override
    public String getTagName() {
        if (type.equals("Radio")) {
            return "AnswerRadioButton";
        } else if (type.equals("CheckBox")) {
            return "AnswerCheckBox";
        } else {
            // An unknown type is logged and gives a null tag name, which callers must handle.
            AppLogger.logInfo("Unexpected type " + type);
            return null;
        }
    }

    @Override
    public SmartList<QuestionAnswer> getAnswers() {
        return answers;
    }

    public QuestionAnswer getAnswer() {
        return answers.first();
    }

    public void setAnswer(QuestionAnswer answer) {
        // Replaces the whole list with one built from this single answer, so any earlier answers
        // are dropped.
        answers = SmartList.ofNullable(answer);
    }


    public void setAnswers(SmartList<QuestionAnswer> answers) {
        this.answers = answers;

    }
}
