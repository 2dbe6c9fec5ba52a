/*
 * Computes a CRC32 over a file's bytes, read through a buffered stream in 64 KiB chunks. The
 * public checksum entry point calls computeChecksum, which creates the CRC and hands it to
 * updateCrc. updateCrc streams the file and closes it, and can then also mix in the lower-cased
 * path relative to a root directory.
 */
package app.clinical;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

/**
 * Utility for calculating cyclic redundancy codes for file contents.
 * Internally uses {@link CRC32}.
 */
public class FileChecksum {
	private static long computeChecksum(File file, String rootDirectory, boolean appendFilenameAsCrc) throws IOException {
		CRC32 crc = new CRC32();
		updateCrc(crc, file, rootDirectory, appendFilenameAsCrc);
		return crc.getValue();
	}

	/**
	 * Returns checksum for a single file.
	 */
	public static long checksum(File file) throws IOException {
		// No rootDirectory or appendFilenameAsCrc.
		return computeChecksum(file, "", false);
	}

	private static void updateCrc(CRC32 crc, File file, String rootDirectory, boolean appendFilenameAsCrc) throws IOException {

		// Read the file
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis);
			updateCrcFromStream(crc, bis);

		}
		finally {
			// The stream is closed even when reading throws; a close failure is only printed, so
			// the read's own exception is what propagates.
			if (fis != null) {
				try {
					fis.close();
				}
				catch (IOException ioe) {
					System.err.println("Error closing stream to " + file + ": " + ioe.toString());
				}
			}
		}

		if (appendFilenameAsCrc) {
			String filename = file.getAbsolutePath();
			// Drops as many leading characters as rootDirectory has, so the absolute path is
			// expected to start with it; e.g. root "/data" and "/data/A.txt" give "/a.txt".
			filename = filename.substring(rootDirectory.length()).toLowerCase();
			byte[] filenameBytes = null;
			try {
				filenameBytes = filename.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			crc.update(filenameBytes);
		}
	}

	private static void updateCrcFromStream(CRC32 crc, InputStream is) throws IOException {

		final int SIZE = 65536;
		byte[] buffer = new byte[SIZE];
		int numRead;
		while ((numRead = is.read(buffer)) != -1) {
			crc.update(buffer, 0, numRead);
		}
	}

}
