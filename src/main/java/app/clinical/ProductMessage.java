/*
 * Stored record of a product message with its type, product ID and message ID. getChildren,
 * getAttributes and getExtras list these three fields in the same order, and getItems exposes one
 * link over product ID and message ID.
 */
package app.clinical;

import java.util.HashMap;

public class ProductMessage extends AbstractRecord
{
    private String messageType = null;
    /**
     * -1 marks an ID that has not been set, for both productId and messageId.
     */
    private long productId = -1;
    private int messageId = -1;

    @Override
    public HashMap<String, Object> getAttributes()
    {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("MessageType", messageType);
        // The primitive IDs are boxed automatically as Long and Integer for the map.
        extras.put("ProductId", productId);
        extras.put("MessageId", messageId);
        return extras;
    }

    @Override
    public int getRevision()
    {
        return 26;
    }

    @Override
    public ChildLink getUniqueIndex()
    {
        return null;
    }

    @Override
    public SmartList<DataTypeInfo> getChildren()
    {
        SmartList<DataTypeInfo> infos = new SmartList<>();
        infos.add(new DataTypeInfo("MessageType", 0, 1L, false, false));
        infos.add(new DataTypeInfo("ProductId", 6));
        infos.add(new DataTypeInfo("MessageId", 3));
        return infos;
    }

    @Override
    public SmartList<Object> getExtras()
    {
        SmartList<Object> attrs = new SmartList<>();
        attrs.add(messageType);
        attrs.add(Long.valueOf(productId));
        attrs.add(Integer.valueOf(messageId));

        return attrs;
    }

    @Override
    public SmartList<ChildLink> getItems()
    {
        ChildLink link = new ChildLink();
        link.addField("ProductId");
        link.addField("MessageId");

        SmartList<ChildLink> links = new SmartList<>();
        links.add(link);

        return links;
    }

    @Override
    public void readFrom(DataReader reader) throws Exception
    {

    }
}
