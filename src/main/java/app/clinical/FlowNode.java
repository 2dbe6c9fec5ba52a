package app.clinical;

/**
 * A node of a trigger template's flow. The flow starts at node uid 0 and follows NodeLinks; each
 * node, when reached, acts and then moves its CommandQueue on.
 */
public abstract class FlowNode extends ProtocolNode
{
    private long nodeUid = 0L;

    public long getNodeUid()
    {
        return nodeUid;
    }

    public abstract void apply(CommandQueue queue);

    protected abstract void readBody(XmlTag reader);

    protected abstract void writeBody(XmlTag writer);

    @Override
    public void loadFields(XmlTag reader)
    {
        nodeUid = reader.getLong("NodeUid");
        readBody(reader);
    }

    @Override
    public void saveFields(XmlTag writer)
    {
        writer.setLong("NodeUid", nodeUid);
        writeBody(writer);
    }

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
