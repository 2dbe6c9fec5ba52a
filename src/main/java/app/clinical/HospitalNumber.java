package app.clinical;

/**
 * One of a patient's other identifiers (hospital numbers and the like): the number and the type of
 * id it is.
 */
public final class HospitalNumber extends ClinicalEntity
{
    private String number = "";
    private short idType = -1;

    @Override
    public String getTagName()
    {
        return "HospitalNumber";
    }

    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return new HospitalNumber();
    }

    @Override
    public void readFields(XmlTag xml)
    {
        number = xml.getAttributeOrEmpty("Number");
        idType = xml.getShortOrDefault("IdType", (short) -1);
    }

    @Override
    public void writeFields(XmlTag xml, boolean forSave)
    {
        xml.setAttribute("Number", number);
        xml.setShort("IdType", idType);
    }

    public String getNumber()
    {
        return number;
    }

    public short getIdType()
    {
        return idType;
    }
}
