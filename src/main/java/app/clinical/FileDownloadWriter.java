/*
 * Passes each chunk to a single writer thread through one pending slot guarded by lock. writeChunk
 * submits a chunk, submit blocks until the previous write has finished, and finish waits for the
 * last write before ending the thread. An IOException from a write is kept and thrown by the next
 * submit or stop. computeCrc extends the same CRC32 that covers the written bytes, so its result
 * depends on every earlier call.
 */
package app.clinical;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

/**
 * Writes downloaded file data to a stream on a background thread, keeping a CRC of the bytes written.
 */
public final class FileDownloadWriter extends ChunkedDownloader
{
  private static final class WriterTask implements Runnable
  {
    private OutputStream stream = null;
    private final Object lock = new Object();
    private boolean running = true;
    /**
     * Starts as an empty string, not null, so the thread's first pass writes zero bytes and clears
     * the slot; the first submit waits for that.
     */
    private String pending = "";
    private CRC32 crc = new CRC32();
    private IOException error = null;

    public WriterTask(OutputStream stream)
    {
      this.stream = stream;
    }

    private void write(String item) throws IOException
    {
      byte[] bytes = StringBytes.encode(item);
      stream.write(bytes);
      stream.flush();

      synchronized (lock)
      {
        crc.update(bytes);
      }
    }

    /**
     * Clears the error before throwing, so each failure is reported once; callers already hold
     * lock.
     */
    private void rethrowError() throws IOException
    {
      synchronized (lock)
      {
        if (error != null)
        {
          IOException e = error;
          error = null;
          throw e;
        }
      }
    }

    /**
     * Adds the lowercased UTF-8 bytes of a non-empty expected string to the running CRC and
     * returns it; repeated calls keep extending the same CRC.
     */
    public long checksum(String expected)
    {
      synchronized (lock)
      {
        if (StringUtils.isNullOrEmpty(expected) == false)
        {
          expected = expected.toLowerCase();
          byte[] bytes = null;
          try
          {
            bytes = expected.getBytes("UTF-8");
          }
          catch (UnsupportedEncodingException e)
          {
            AppLogger.logThrowable(e);
          }
          crc.update(bytes);
        }

        return crc.getValue();
      }
    }

    /**
     * An interrupt is logged and the wait resumes. A stored error is thrown before data is taken,
     * so that chunk is never written.
     */
    public void submit(String data) throws IOException
    {
      synchronized (lock)
      {
        while (pending != null)
        {
          try
          {
            lock.wait();
          }
          catch (InterruptedException e)
          {
            AppLogger.logThrowable(e);
          }
        }

        rethrowError();

        pending = data;
        lock.notify();
      }
    }

    /**
     * Waits for the last write, then tells the thread to exit and reports that write's error, if
     * there was one.
     */
    public void stop() throws IOException
    {
      synchronized (lock)
      {
        while (pending != null)
        {
          try
          {
            lock.wait();
          }
          catch (InterruptedException e)
          {
            AppLogger.logThrowable(e);
          }
        }
        running = false;
        lock.notify();
        rethrowError();
      }
    }

    @Override
    public void run()
    {
      while (true)
      {
        String data;

        synchronized (lock)
        {
          while (running && (pending == null))
          {
            try
            {
              lock.wait();
            }
            catch (InterruptedException e)
            {
              AppLogger.logThrowable(e);
            }
          }

          if (running == false)
          {
            return;
          }

          data = pending;

          // pending stays set until the write has finished, so that submit() and stop() wait for it.
        }

        IOException ioError = null;

        try
        {
          write(data);
        }
        catch (IOException e)
        {
          ioError = e;
          AppLogger.logThrowable(e);
        }

        synchronized (lock)
        {
          // A successful write resets error to null; the next submit or stop reads this value
          // before the slot can be filled again.
          error = ioError;
          pending = null;
          lock.notify();
        }
      }
    }
  }

  private WriterTask writer = null;

  /**
   * Constructs the writer.
   * @param request The file download request.
   * @param directStream The stream to write file data to.
   */
  public FileDownloadWriter(ApiMessage request, OutputStream directStream)
  {
    super(request);
    writer = new WriterTask(directStream);
    // The thread loops until stop sets running to false, so finish must be called to end it.
    Thread thread = new Thread(writer, "File downloader writer");
    thread.start();
  }

  @Override
  public void writeChunk(FileRetrieveReply reply) throws IOException
  {
    // Clears the chunk from the reply once this writer holds it.
    String data = reply.getFileData();
    reply.setFileData(null);
    writer.submit(data);
  }

  @Override
  public void finish() throws IOException
  {
    writer.stop();
  }

  @Override
  public long computeCrc(String actualData)
  {
    return writer.checksum(actualData);
  }
}
