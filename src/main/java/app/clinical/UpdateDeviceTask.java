/*
 * Sends an UpdateDevice request carrying the token; an empty token leaves out the Token field.
 * readXml does nothing with the reply.
 */
package app.clinical;

public class UpdateDeviceTask extends MessageRequestBase
{
    private String token = "";

    public UpdateDeviceTask(String token)
    {
        this.token = token;
    }

    protected void writeFields(XmlTag root)
    {
        root.setStringIfNotEmpty("Token", token);
    }

    public String getTagName()
    {
        return "UpdateDevice";
    }

    public boolean isValid(XmlTag v)
    {
        return true;
    }

    public boolean isNew()
    {
        return false;
    }

    public void readXml(XmlTag root)
    {
    }
}
