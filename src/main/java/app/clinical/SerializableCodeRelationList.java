/*
 * A list of CodeRelation values with a binary form: an int count followed by each relation's own
 * encoding.
 */
package app.clinical;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SerializableCodeRelationList extends SmartList<CodeRelation> implements BinarySerializable
{
    public SerializableCodeRelationList()
    {
    }


    public SerializableCodeRelationList(SmartList<CodeRelation> source)
    {
        super(source);
    }


    @Override
    public void write(DataOutputStream os) throws IOException
    {
        int sz = size();
        os.writeInt(sz);
        for (int i=0;i<sz; ++i)
        {
            get(i).write(os);
        }
    }


    @Override
    public void read(DataInputStream is) throws IOException
    {
        // Reads exactly the count that write put first, and appends the relations to any already
        // in the list.
        int sz = is.readInt();
        ensureCapacity(sz);

        for (int i=0;i<sz; ++i)
        {
            CodeRelation rel = new CodeRelation();
            rel.read(is);
            add(rel);
        }
    }
}
