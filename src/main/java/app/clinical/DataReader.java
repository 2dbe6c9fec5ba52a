/*
 * A sequential reader: next advances, then typed reads, a raw stream or whole rows of objects are
 * taken; every call may throw.
 */
package app.clinical;

import java.io.InputStream;

public interface DataReader
{
  boolean next() throws Exception;

  byte nextByte() throws Exception;

  boolean readBoolean() throws Exception;

  String readString() throws Exception;

  long readNextRowLong() throws Exception;

  float readFloat() throws Exception;

  DateTime readDate() throws Exception;

  long readTime() throws Exception;

  int readInt() throws Exception;

  short readShort() throws Exception;

  InputStream openStream() throws Exception;

  SmartList<SmartList<Object>> readRows() throws Exception;
}
