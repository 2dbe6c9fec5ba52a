/*
 * Declares a source that returns a requested number of bytes as an array.
 */
package app.clinical;

public interface ByteReader {
   byte[] readBytes(int size);
}
