/*
 * Declares a buffer contract for raw bytes and text content.
 */
package app.clinical;

public interface BufferAccess
{
	void setData(byte[] data);

	void writeText(StringBuilder inputBuffer);

	byte[] readBytes(int count);

	StringBuilder getText();
}
