package app.clinical;

/**
 * A child at-risk status report.
 */

public class ChildAtRiskStatus {
    /** time stamped for completion of at-risk status report */

    private DateTime dt;

    /** true if the child is held at risk, otherwise false */

    private boolean yn;

    /** any comments as part of the at-risk status report */

    private String comments;

    /**
     * dt and comments stay null until readFields sets them.
     */
    public ChildAtRiskStatus() {
        dt = null;
        yn = false;
        comments = null;
    }

    /* Read the at-risk status report from an XML element. */
    public void readFields(XmlTag element)
    {
        dt = element.getDateTimeAttrLegacy("Date");
        yn = element.getBooleanAttr("AtRisk");
        comments = element.getAttributeValue("Comments");
    }

    /* Write the at-risk status report to an XML element.
     *
     * return The at-risk report as an XML element.
     */
    public XmlTag toElement()
    {
        XmlTag element = new XmlTag("ChildAtRiskStatus");
        element.setDateTimeAttr("Date", dt);
        element.setYesFlag("AtRisk", yn);
        element.setAttribute("Comments", comments);
        return element;
    }

    /* Report the at-risk status as a single line string. */
    @Override
    public String toString()
    {
        // Gives "<date>: At risk - "<comments>"". Null comments print as "null", because
        // StringBuffer appends that text.
        StringBuffer b = new StringBuffer();

        b.append(DateTime.formatDate(dt));
        b.append(": ");
        if (yn)
            b.append("At risk");
        else
            b.append("Not at risk");

        b.append(" - \"");
        b.append(comments);
        b.append('\"');

        return b.toString();
    }
}
