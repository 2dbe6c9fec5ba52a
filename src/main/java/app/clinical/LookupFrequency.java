/*
 * Stores how often a code was picked for a lookup, as a lookup string, a code and a frequency
 * value, along with the schema, tag, index and binary serialization hooks the record framework
 * asks for. write and read must move the three values in the same order (lookup, code, frequency),
 * or records will misalign on the way back in. frequencyKey lets sorted collections order these
 * records by frequency.
 */
package app.clinical;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class LookupFrequency extends AbstractRecord implements BinarySerializable
{
    /**
     * Uses the frequency as the only sort key.
     */
    public static final SortKeyComparator<LookupFrequency> frequencyKey = new SortKeyComparator<LookupFrequency>()
    {
        @Override
        public Long primaryKey(final LookupFrequency lookupFrequency)
        {
            return lookupFrequency.getFrequency();
        }
    };

    private String lookup = null, code = null;
    private Long frequency = null;
    private ReadCode readCode = null;

    /**
     * Exposes only Lookup and Code; Frequency is left out of this map, though getTags and
     * getExtras include it.
     */
    public HashMap<String, Object> getAttributes()
    {
        final HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("Lookup", this.lookup);
        attributes.put("Code", this.code);
        return attributes;
    }

    public SmartList<DataTypeInfo> getChildren()
    {
        final SmartList<DataTypeInfo> children = new SmartList<DataTypeInfo>();
        children.add(new DataTypeInfo("Lookup", 0, 255L, false, false));
        children.add(new DataTypeInfo("Code", 0, 50L, false, true));
        children.add(new DataTypeInfo("Frequency", 3));
        return children;
    }

    /**
     * An attached ReadCode takes precedence over the stored code string, so write can emit a
     * different code from the one that was read.
     */
    public String getCode()
    {
        if (this.readCode != null) {
            return this.readCode.getCode();
        }
        return this.code;
    }

    /**
     * The unique index spans all three fields, so the same lookup and code may appear once per
     * distinct frequency.
     */
    public IndexSpec getUniqueIndex()
    {
        final IndexSpec eventOb = new IndexSpec();
        eventOb.addField("Lookup");
        eventOb.addField("Code");
        eventOb.addField("Frequency");
        return eventOb;
    }

    /**
     * Writes getCode() rather than the code field, so an attached ReadCode's code is what gets
     * stored.
     */
    public void write(final DataOutputStream out) throws IOException
    {
        out.writeUTF(this.lookup);
        out.writeUTF(getCode());
        out.writeLong(this.frequency);
    }

    public SmartList<String> getTags()
    {
        final SmartList<String> tags = new SmartList<String>();
        tags.add("Lookup");
        tags.add("Code");
        tags.add("Frequency");
        return tags;
    }

    public void read(final DataInputStream in) throws IOException
    {
        this.lookup = in.readUTF();
        this.code = in.readUTF();
        this.frequency = in.readLong();
    }

    /**
     * Reads the frequency with readTime, so the source must hold it in that form after the two
     * strings.
     */
    public void readFrom(final DataReader in) throws Exception
    {
        this.lookup = in.readString();
        this.code = in.readString();
        this.frequency = in.readTime();
    }

    public Long getFrequency()
    {
        return this.frequency;
    }

    /**
     * Values follow the same order as getTags: Lookup, Code, Frequency.
     */
    public SmartList<Object> getExtras()
    {
        final SmartList<Object> props = new SmartList<Object>();
        props.add(this.lookup);
        props.add(this.code);
        props.add(this.frequency);
        return props;
    }

    public SmartList<IndexSpec> getItems()
    {
        return null;
    }

    @Override
    public int getRevision()
    {
        return 40;
    }
}
