/*
 * A required flagged entity titled Ethnicity. Its subclass read and write hooks are empty, so it
 * adds no fields of its own to the XML.
 */
package app.clinical;

public class RecordEthnicity extends FlaggedEntity {

    @Override
    public void readSubclassFields(XmlTag xmlTag) {
    }

    @Override
    public void writeSubclassFields(XmlTag xmlTag) {
    }

    @Override
    public String getTitle() {
        return "Ethnicity";
    }

    @Override
    public String getTagName() {
        return "RecordEthnicity";
    }

    @Override
    public boolean isRequired() {
        return true;
    }

}
