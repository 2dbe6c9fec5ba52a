package app.clinical;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object written to and read back from a binary stream, as StoredObject keeps its payload.
 * read must take the fields in the order write gave them.
 */
public interface BinarySerializable
{
    void write(DataOutputStream out) throws IOException;

    void read(DataInputStream in) throws IOException;
}
