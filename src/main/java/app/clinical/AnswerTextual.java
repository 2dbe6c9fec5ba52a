/*
 * A question item whose answer is free text kept in the AnswerValue attribute. readSubclassFields
 * loads it, writeSubclassFields writes it back, and appendExtra adds it HTML-encoded to the text
 * being built.
 */
package app.clinical;

public class AnswerTextual extends QuestionItem2 {
    private String answer = null;

    @Override
    public void appendExtra(StringBuilder sb) {
        sb.append(HtmlEntities.encodeHtml(this.answer));
    }

    @Override
    public void readSubclassFields(XmlTag xmlTag) {
        this.answer = xmlTag.getAttributeValue("AnswerValue");
    }

    public String getAnswer() {
        return this.answer;
    }

    @Override
    public void writeSubclassFields(XmlTag xml) {
        xml.setStringIfNotNull("AnswerValue", this.answer);
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    @Override
    public SmartList<QuestionAnswer> getAnswers() {
        // There is no list of choices, so callers get null here rather than an empty list.
        return null;
    }

    @Override
    public String getTagName() {
        return "AnswerTextual";
    }
}
