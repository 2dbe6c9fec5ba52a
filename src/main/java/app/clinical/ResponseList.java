/*
 * Writes its LookupFrequency items as an int count followed by each item's own encoding, and reads
 * the same layout back.
 */
package app.clinical;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ResponseList extends SmartList<LookupFrequency> implements BinarySerializable
{
	@Override
	public void write(DataOutputStream dataStream) throws IOException
	{
		int size = size();

		dataStream.writeInt(size);

		for(int i = 0; i < size; i++)
		{
			LookupFrequency data = this.get(i);
			data.write(dataStream);
		}
	}

	@Override
	public void read(DataInputStream dataStream) throws IOException
	{
		// Appends the items after any existing ones, without clearing the list first.
		int size = dataStream.readInt();

		this.ensureCapacity(size);

		for(int i = 0; i < size; i++)
		{
			LookupFrequency suggData = new LookupFrequency();
			suggData.read(dataStream);
			this.add(suggData);
		}
	}

}
