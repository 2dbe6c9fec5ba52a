/*
 * Holds a score group's text value with its score id and optional rc, read from and written back
 * to a ScoreGroup XML tag.
 */
package app.clinical;

public class ScoreGroup {
    private String value;
    private String scoreId;
    private String rc;

    public ScoreGroup() {
        this.value = null;
        this.scoreId = null;
        this.rc = null;
    }

    public String getRc() {
        return this.rc;
    }

    public String getScoreId() {
        return this.scoreId;
    }

    public void load(XmlTag xmlTag) {
        this.scoreId = xmlTag.getAttributeValue("ScoreId");
        this.value = xmlTag.getValue();
        this.rc = xmlTag.getAttributeValue("Rc");
    }

    public XmlTag toXml() {
        XmlTag g = new XmlTag("ScoreGroup", this.value);
        g.setAttribute("ScoreId", this.scoreId);
        // Rc is written only when non-null, while ScoreId is always set, even when null.
        if (this.rc != null) {
            g.setAttribute("Rc", this.rc);
        }
        return g;
    }
}
