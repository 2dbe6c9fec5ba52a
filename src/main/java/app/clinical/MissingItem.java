package app.clinical;

/**
 * Stands in a template for an element of a type this app does not know. It holds only the common
 * fields; the screens show it as a missing element.
 */
public final class MissingItem extends ProtocolNode
{
    @Override
    public void loadFields(XmlTag reader)
    {
    }

    @Override
    public void saveFields(XmlTag writer)
    {
    }

    @Override
    public String getTitle()
    {
        return Localizer.translateSimple("Template element missing");
    }

    @Override
    public String getTagName()
    {
        return "MissingItem";
    }

    @Override
    public boolean isRequired()
    {
        return false;
    }
}
