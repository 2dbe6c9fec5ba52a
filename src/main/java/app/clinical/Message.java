package app.clinical;

/**
 * A message held on the patient's record, of a numbered type. Type 22 messages carry the numbers
 * shown as alerts on the patient's profile.
 */
public final class Message extends ClinicalEntity
{
    private int type = 0;
    private String number = "";

    @Override
    public String getTagName()
    {
        return "Message";
    }

    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return new Message();
    }

    @Override
    public void readFields(XmlTag xml)
    {
        type = xml.getIntOr("Type", 0);
        number = xml.getAttributeOrEmpty("Number");
    }

    @Override
    public void writeFields(XmlTag xml, boolean forSave)
    {
        xml.setInt("Type", type);
        xml.setAttribute("Number", number);
    }

    public int getType()
    {
        return type;
    }

    public String getNumber()
    {
        return number;
    }
}
