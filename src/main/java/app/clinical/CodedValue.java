package app.clinical;

/**
 * A coded value parsed from clinical XML
 */
public final class CodedValue {

    private String value = null;
    private DateTime date = null;

    /**
     * Creates a CodedValue from the specified element
     *
     * @param tag the element to read
     */
    public static CodedValue fromElement(XmlTag tag) {
        CodedValue coded = new CodedValue();
        coded.readFrom(tag);
        return coded;
    }

    public DateTime getDate() {
        return this.date;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Overwrites date and value from the element. The id and description lookups have no effect on
     * the object.
     */
    public void readFrom(XmlTag tag) {
        StringUtils.parseLong(tag.getAttributeOrEmpty("id"));
        tag.getAttributeOrEmpty("description");

        this.date = tag.getDateTimeAttrLegacy("date");

        // The value is the element's own text, not an attribute.
        this.value = tag.getValue();
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
