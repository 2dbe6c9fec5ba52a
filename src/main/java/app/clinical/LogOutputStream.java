package app.clinical;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Writes each line written to this stream to the log, either as info or as plain text. */

public final class LogOutputStream extends OutputStream
{
  private StringBuilder buffer = new StringBuilder();
  private boolean logInfo = true;

  public LogOutputStream(boolean useInfo)
  {
    this.logInfo = useInfo;
  }

  @Override
  public void write(int b) throws IOException
  {
    // Each byte becomes one char, so multi-byte characters are not decoded.
    char c = (char) b;
    switch (c)
    {
    // Carriage returns are dropped, so CRLF and LF input produce the same lines.
    case '\r':

      // Do nothing
      break;

    case '\n':

      String text = buffer.toString();
      if (logInfo)
      {
        AppLogger.logInfo(text);
      }
      else
      {
        AppLogger.logPlain(text);
      }
      // Text after the last newline stays buffered, because flush and close do not emit it.
      buffer.setLength(0);
      break;

    default:

      buffer.append(c);
    }
  }

  @Override
  public void close() throws IOException
  {
    // Do nothing
  }

  @Override
  public void flush() throws IOException
  {
    // Do nothing
  }
}
