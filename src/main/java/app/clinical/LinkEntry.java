package app.clinical;

/**
 * A template entry that is not shown: it joins or filters the shown nodes.
 */
public abstract class LinkEntry extends ProtocolNode
{
    @Override
    public String getTitle()
    {
        return "";
    }

    @Override
    public boolean isRequired()
    {
        return false;
    }
}
