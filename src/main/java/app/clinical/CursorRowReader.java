/*
 * Copies every row of an Android Cursor into an in-memory list of column values when constructed,
 * then serves those values through the DataReader reads. next() moves to the following row and
 * rewinds the column position, and each typed read consumes the next column of the current row, so
 * callers must read columns in cursor order. The cursor is closed in the constructor whether or
 * not loading succeeded.
 */
package app.clinical;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import android.database.Cursor;

public class CursorRowReader implements DataReader
{
  private SmartList<SmartList<Object>> rows = null;
  /**
   * rowIndex starts at -1 so the first next() lands on row 0; columnIndex is reset by next() and
   * advanced by every read.
   */
  private int columnIndex = 0, rowIndex = -1;

  public CursorRowReader(Cursor cursor)
  {
    try
    {
      loadRows(cursor);
    }
    catch (Exception ex)
    {
      // rows is assigned before reading starts, so after a logged failure the reader keeps
      // whichever rows were copied before the error.
      if (DatabaseService.getInstance().hasDatabases() == false)
        throw new PlaceholderPanel();
      AppLogger.logThrowable(ex);
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
  }

  private Object currentValue()
  {
    return rows.get(rowIndex).get(columnIndex++);
  }

  private void loadRows(Cursor cursor)
  {
    rows = new SmartList<>();
    int columns = cursor.getColumnCount();
    while (cursor.moveToNext())
    {
      ArrayList<Object> columnList = new SmartList<>();
      for (int i = 0; i < columns; i++)
      {
        Object columnValue = null;
        int type = cursor.getType(i);
        switch (type)
        {
          case Cursor.FIELD_TYPE_STRING:
            columnValue = cursor.getString(i);
            break;
          case Cursor.FIELD_TYPE_FLOAT:
            columnValue = cursor.getFloat(i);
            break;
          case Cursor.FIELD_TYPE_INTEGER:
            columnValue = cursor.getLong(i);
            break;
          case Cursor.FIELD_TYPE_BLOB:
            columnValue = cursor.getBlob(i);
            break;
          // SQL NULL columns stay null; a numeric read of such a column casts null to Number and
          // throws NullPointerException.
          case Cursor.FIELD_TYPE_NULL:
            break;
          default:
            AppLogger.reportMessage("Invalid column type " + type);
        }
        columnList.add(columnValue);
      }
      ((ArrayList)rows).add(columnList);
    }
  }

  @Override
  public String readString() throws Exception
  {
    return (String)currentValue();
  }

  @Override
  public long readNextRowLong() throws Exception
  {
    // Returns -1 once the rows run out; otherwise reads the first column of the new row as a long,
    // e.g. a row [1700, "x"] gives 1700.
    return next() ? readTime() : -1L;
  }

  @Override
  public InputStream openStream() throws Exception
  {
    // Blob columns are loaded as byte arrays.
    return new ByteArrayInputStream((byte[])currentValue());
  }

  @Override
  public float readFloat() throws Exception
  {
    return ((Number)currentValue()).floatValue();
  }

  @Override
  public int readInt() throws Exception
  {
    return ((Number)currentValue()).intValue();
  }

  @Override
  public DateTime readDate() throws Exception
  {
    return DateTime.ofMillis(readTime());
  }

  @Override
  public long readTime() throws Exception
  {
    return ((Number)currentValue()).longValue();
  }

  @Override
  public SmartList<SmartList<Object>> readRows() throws Exception
  {
    return rows;
  }

  @Override
  public short readShort() throws Exception
  {
    return ((Number)currentValue()).shortValue();
  }

  @Override
  public boolean readBoolean() throws Exception
  {
    // Any column value above zero is true, so 1 and 5 read as true and 0 or negatives as false.
    return readTime() > 0;
  }

  @Override
  public boolean next() throws Exception
  {
    columnIndex = 0;
    return ++rowIndex < rows.size();
  }

  @Override
  public byte nextByte() throws Exception
  {
    return ((Number)currentValue()).byteValue();
  }
}
