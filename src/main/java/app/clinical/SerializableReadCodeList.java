/*
 * A ReadCode list that serializes as an int count followed by each code's own binary form, and
 * reads that format back by appending newly created codes. read adds to whatever the list already
 * holds, so a list must be empty beforehand to end up with only the stream's codes.
 */
package app.clinical;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SerializableReadCodeList 
extends SmartList<ReadCode>
implements BinarySerializable {
	
	public SerializableReadCodeList() {}
	
	public SerializableReadCodeList(SmartList<ReadCode> items) {
		super(items);
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		int size = size();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			ReadCode item = get(i);
			item.write(out);
		}
	}

	@Override
	public void read(DataInputStream in) throws IOException {
	    int count = in.readInt();
	    // Reserves room for the stated count before the codes are appended.
	    ensureCapacity(count);
		for (int i =0; i < count; i++) {
			ReadCode created = new ReadCode();
			created.read(in);
			add(created);
		}
	}
}
