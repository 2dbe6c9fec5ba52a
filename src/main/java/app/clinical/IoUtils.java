/*
 * Static helpers for closing a stream with flush first and logged failures, deleting a directory
 * tree, and reading a whole stream into a byte array.
 */
package app.clinical;

import java.io.Closeable;
import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils
{
	public static void closeQuietly(Closeable closeable)
	{
		// A null argument is ignored, and close still runs when flushing throws; both IOExceptions
		// are logged, not rethrown.
		if (closeable != null)
		{
			try
			{
				if (closeable instanceof Flushable)
				{
					((Flushable) closeable).flush();
				}
			}
			catch (IOException ioe)
			{
				Logger.log(ioe.toString());
			}
			try
			{
				closeable.close();
			}
			catch (IOException ioe)
			{
				Logger.log(ioe.toString());
			}
		}
	}

	public static boolean deleteRecursively(File fSomewhere)
	{
		// A path that does not exist counts as success. Results from subdirectories are ignored,
		// so only failing to delete the top-level path returns false.
		if (!fSomewhere.exists())
		{
			return true;
		}
		else
		{
			File[] files = fSomewhere.listFiles();
			// listFiles gives null for a plain file, which is then deleted directly.
			if (files == null)
			{
				return fSomewhere.delete();
			}
			else
			{
				for (int i = 0; i < files.length; i++)
				{
					File file = files[i];
					if (!file.isDirectory())
					{
						if (!file.delete())
						{
							Logger.log("Failed to delete " + file);
						}
					}
					else
					{
						deleteRecursively(file);
					}
				}
				if (!fSomewhere.delete())
				{
					Logger.log("Failed to delete " + fSomewhere);
					return false;
				}
				else
				{
					return true;
				}
			}
		}
	}

	public static byte[] readStreamFully(InputStream iStream) throws IOException
	{
		// The buffer doubles exactly when it is full, so every read asks for at least one byte.
		// For example, 25000 bytes grow the buffer 10240 to 20480 to 40960, and the result is
		// trimmed to 25000.
		int iBufferLen = 10240;
		byte[] byBuffer = new byte[iBufferLen];
		int iBufferPos = 0;
		int iReadBytes = 0;
		while (iReadBytes > -1)
		{
			iReadBytes = iStream.read(byBuffer, iBufferPos, byBuffer.length - iBufferPos);
			if (iReadBytes == -1)
			{
				break;
			}
			iBufferPos += iReadBytes;

			// buffer full: double its size
			if (iBufferPos == byBuffer.length)
			{
				byte[] byTmpBuffer = new byte[byBuffer.length * 2];
				System.arraycopy(byBuffer, 0, byTmpBuffer, 0, iBufferPos);
				byBuffer = byTmpBuffer;
			}
		}
		byte[] byRetVal = new byte[iBufferPos];
		System.arraycopy(byBuffer, 0, byRetVal, 0, iBufferPos);
		return byRetVal;
	}
}
