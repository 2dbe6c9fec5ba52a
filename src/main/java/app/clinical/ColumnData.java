/*
 * Holds one column's name and Type, read from and written back to a "Column" tag whose text is the
 * name.
 */
package app.clinical;

public class ColumnData {
    private String name = null;
    private String type = null;

    public void readFrom(XmlTag element) {
        name = element.getValue();
        type = element.getAttributeValue("Type");
    }

    public XmlTag toXmlElement() {
        XmlTag col = new XmlTag("Column", name);
        col.setAttribute("Type", type);
        return col;
    }
}
