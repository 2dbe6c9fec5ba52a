/*
 * A record of five integer ids for an interaction, each starting at -1. getChildren describes the
 * fields and getExtras supplies their values in the same order. getAttributes and getUniqueIndex
 * cover only the two group ids and the message id.
 */
package app.clinical;

import java.util.HashMap;

public class InteractionIds extends AbstractRecord {
    private int interactionMessageStyleId;
    private int interactionSeverityId;

    public InteractionIds() {
        interactionGroupId1 = -1;
        interactionGroupId2 = -1;
        interactionMessageId = -1;
        interactionMessageStyleId = -1;
        interactionSeverityId = -1;
    }

    @Override
    public int getRevision() {
        return 19;
    }

    @Override
    public void readFrom(DataReader dataReader) throws Exception {
    }

    @Override
    public HashMap<String, Object> getAttributes() {
        // Only the two group ids and the message id are put here; the style id and severity id are
        // left out of the attribute map.
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("InteractionGroupId1", Integer.valueOf(interactionGroupId1));
        attributes.put("InteractionGroupId2", Integer.valueOf(interactionGroupId2));
        attributes.put("InteractionMessageId", Integer.valueOf(interactionMessageId));
        return attributes;
    }

    private int interactionGroupId1;

    private int interactionGroupId2;

    private int interactionMessageId;

    @Override
    public SmartList<DataTypeInfo> getChildren() {
        SmartList<DataTypeInfo> list = new SmartList<DataTypeInfo>();
        // All five descriptors use type code 3, and getExtras adds the values in this same order,
        // so the two lists line up by position.
        list.add(new DataTypeInfo("InteractionGroupId1", 3));
        list.add(new DataTypeInfo("InteractionGroupId2", 3));
        list.add(new DataTypeInfo("InteractionMessageId", 3));
        list.add(new DataTypeInfo("InteractionMessageStyleId", 3));
        list.add(new DataTypeInfo("InteractionSeverityId", 3));
        return list;
    }

    @Override
    public ChildLink getUniqueIndex() {
        // The index is formed from three names, matching the three ids given in getAttributes.
        ChildLink link = new ChildLink();
        link.addName("interactionGroupId1");
        link.addName("interactionGroupId2");
        link.addName("InteractionMessageId");
        return link;
    }

    @Override
    public SmartList<Object> getExtras() {
        SmartList<Object> extras = new SmartList<Object>();
        extras.add(Integer.valueOf(interactionGroupId1));
        extras.add(Integer.valueOf(interactionGroupId2));
        extras.add(Integer.valueOf(interactionMessageId));
        extras.add(Integer.valueOf(interactionMessageStyleId));
        extras.add(Integer.valueOf(interactionSeverityId));
        return extras;
    }

    @Override
    public SmartList<ChildLink> getItems() {
        return null;
    }

}
