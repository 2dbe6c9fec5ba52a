/*
 * Represents a status alert read from Name, Message and IconUniqueId attributes. The identity
 * accessors map onto these fields: the message serves as the linked id, the icon id as the short
 * code, and the name as both the alternate code and the code value. The display name is the unique
 * id.
 */
package app.clinical;

public final class StatusAlert extends ClinicalEntity implements UniqueIdentifiable {
    private String name = null;
    private String message = null;
    private String iconUniqueId = null;


    public String getMessage() {
        return message;
    }


    @Override
    public String getLinkedUniqueId() {
        // The message text, not an id field, is returned as the linked unique id.
        return getMessage();
    }


    @Override
    public String getShortCode() {
        return iconUniqueId;
    }


    @Override
    public String getDisplayName() {
        return getUniqueId();
    }


    @Override
    public void readFields(XmlTag xml) {
        this.name = xml.getAttributeValue("Name");
        this.message = xml.getAttributeValue("Message");
        this.iconUniqueId = xml.getAttributeValue("IconUniqueId");
    }


    public String getName() {
        return name;
    }


    @Override
    public String getCodeValue() {
        // Delegates to getAlternateCode, so the code value is the name.
        return getAlternateCode();
    }


    @Override
    public void writeFields(XmlTag xml, boolean full) {
        xml.setAttribute("Name", this.name);
        xml.setAttribute("Message", this.message);
        xml.setAttribute("IconUniqueId", this.iconUniqueId);
    }


    @Override
    public ClinicalEntity newEmptyInstance() {
        return new StatusAlert();
    }


    @Override
    public String getAlternateCode() {
        return getName();
    }


    @Override
    public String getTagName() {
        return "StatusAlert";
    }
}
