/*
 * Holds one answer's text, score, CTV3 code and id. readFields fills them from an XmlTag, and
 * buildElement turns them back into an "Answer" tag that carries the text as its value and the
 * other three as attributes.
 */
package app.clinical;

public class Answer {
    private String value = null;
    private Float score = null;
    private String ctv3Code = null;
    private Long answerId = null;

    public String getValue() {
        return value;
    }

    public Long getAnswerId() {
        return answerId;
    }

    public String getCtv3Code() {
        return ctv3Code;
    }

    public Float getScore() {
        return score;
    }

    /**
     * Every field is overwritten, so nothing from an earlier read survives a second call.
     */
    public void readFields(XmlTag xml) {
        this.value = xml.getValue();
        this.score = xml.getFloat("Score");
        this.ctv3Code = xml.getAttributeValue("CTV3");
        this.answerId = xml.getLongObject("AnswerId");
    }

    public XmlTag buildElement() {
        XmlTag tag = new XmlTag("Answer", this.value);
        tag.setFloatObject("Score", this.score);
        tag.setStringIfNotNull("CTV3", this.ctv3Code);
        tag.setLongIfPresent("AnswerId", this.answerId);
        return tag;
    }
}
