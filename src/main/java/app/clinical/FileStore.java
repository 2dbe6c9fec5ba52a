/*
 * Implements file and byte operations on the local filesystem, including gzip compression and
 * decompression, directory creation, listing and a keyed SHA-1 hash. Most failures inside stream
 * copies and decompression are logged and reported as false or null. Writes, reads and directory
 * checks throw IOException to the caller instead. Byte reads go through the static readFile,
 * whole-file writes go through writeBytes, and createParentDirectory goes through ensureDirectory.
 * joinPath is handed off to the FileStore2 singleton.
 */
package app.clinical;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class FileStore implements FileStore3 {

    @Override
    public boolean renameFile(final String sOld, final String sNew) {
        // Returns the result of File.renameTo, so a failed rename shows up as false with no
        // exception or log entry.
        return new File(sOld).renameTo(new File(sNew));
    }

    /**
     * Copies the stream into the file. When compress is set the input is read as is and
     * gzipped on write, otherwise the input is gunzipped and written as is.
     */
    private boolean copyToFile(final InputStream inputStream, final File dest, final boolean compress) {
        FilterInputStream filteredInput = null;
        FilterOutputStream outputStream = null;
        try {
            if (compress) {
                filteredInput = new BufferedInputStream(inputStream, 8192);
                // Only the output side is compressed here; the input is read raw through an 8 KB
                // buffer.
                outputStream = new GZIPOutputStream(new FileOutputStream(dest));
            } else {
                // GZIPInputStream reads the gzip header in its constructor, so input that is not
                // gzip fails here and the method returns false.
                filteredInput = new GZIPInputStream(inputStream);
                outputStream = new BufferedOutputStream(
                        new FileOutputStream(dest), 8192);
            }
            StreamUtils.copyStream(filteredInput, outputStream);
            // Closing inside the try lets an error while writing the trailer reach the catch and
            // return false; the second close in finally then has no effect.
            outputStream.close();
            return true;
        } catch (IOException e) {
            AppLogger.logThrowable(e);
            return false;
        } finally {
            // Closing the GZIPOutputStream writes the gzip trailer, so a compressed file is only
            // complete after it is closed.
            IoUtils.closeQuietly(filteredInput);
            IoUtils.closeQuietly(outputStream);
        }
    }

    @Override
    public boolean copyStream(final InputStream inputStream, final File dest) {
        // Always uses the decompressing path, so the stream must hold gzip data and the file
        // receives the plain bytes.
        return copyToFile(inputStream, dest, false);
    }

    /**
     * Reads a file from the local filesystem into a byte array.
     *
     * @param file
     *          The file to be read.
     * @return
     *          The data read from the file, or null if the file ended before its reported length was read.
     * @throws IOException
     *          If a problem occurred reading the file.
     */
    public static byte[] readFile(final File file) throws IOException {
        // The buffer is sized from the length reported before reading; bytes appended after this
        // point are not read, and the cast to int assumes the file is under 2 GB.
        final int i = (int)file.length();
        final byte[] byteArray = new byte[i];
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(file.getAbsolutePath());
            inputStream = new BufferedInputStream(inputStream, 16384);
            int iBytesRead = 0;
            // A read may return fewer bytes than asked. For example, with a 20000-byte file, a
            // first read of 8192 bytes means the next call asks for the remaining 11808 bytes at
            // offset 8192.
            while (iBytesRead < i) {
                final int iBytesRemaining = i - iBytesRead;
                final int iReadCount = inputStream.read(byteArray, iBytesRead, iBytesRemaining);
                if (iReadCount == -1) {
                    // Reaching the end of the stream early means the file shrank after its length
                    // was taken, so a partial array is never returned.
                    return null;
                }
                iBytesRead += iReadCount;
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        return byteArray;
    }

    @Override
    public byte[] decompress(final byte[] input) {
        // Null input gives null output instead of an exception.
        if (input == null) {
            return null;
        }
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(input);
        // The compressed length is only the starting capacity; the output buffer grows as the
        // decompressed data is copied in.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(input.length);
        GZIPInputStream gzipInputStream = null;
        byte[] output;
        try {
            gzipInputStream = new GZIPInputStream(inputStream);
            StreamUtils.copyStream(gzipInputStream, byteArrayOutputStream);
            output = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            AppLogger.logThrowable(e);
            // Corrupt or non-gzip input is logged and comes back as null, the same result as null
            // input.
            output = null;
        } finally {
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(byteArrayOutputStream);
            IoUtils.closeQuietly(gzipInputStream);
        }
        return output;
    }

    @Override
    public void writeBytes(final byte[] data, final String path, final boolean append) throws IOException {
        final File file = new File(path);
        final File parent = file.getParentFile();
        if (parent != null) {
            // The result of mkdirs is not checked; if the folder is still missing, the
            // FileOutputStream constructor throws instead.
            parent.mkdirs();
        }
        // With append true the bytes go after any existing content; with false the file is
        // truncated first.
        final FileOutputStream fos = new FileOutputStream(file, append);

        try {
            fos.write(data);
            fos.flush();
        } finally {
            // The stream is closed even if the write fails, and the write's IOException still
            // reaches the caller.
            fos.close();
        }
    }

    @Override
    public boolean delete(final String path) {
        return FileUtils3.deleteFile(path);
    }

    @Override
    public byte[] readBytes(final String path) throws IOException {
        return readFile(new File(path));
    }

    @Override
    public SmartList<String> listFiles(final String path, final String ext) {
        final File folder = new File(path);
        final File[] listOfFiles = folder.listFiles();
        // File.listFiles returns null when the path is not a readable directory, and that null is
        // passed back to the caller instead of an empty list.
        if (listOfFiles == null) {
            return null;
        }
        final SmartList<String> listOfNames = new SmartList<String>();
        for (int i = 0; i < listOfFiles.length; i++) {
            final File file = listOfFiles[i];
            final String name = file.getAbsolutePath();
            // The extension is matched as a plain suffix of the full absolute path, so a null or
            // empty ext keeps every entry, including subfolders.
            if (StringUtils.isNullOrEmpty(ext) || name.endsWith(ext)) {
                listOfNames.add(name);
            }
        }
        return listOfNames;
    }

    @Override
    public void createParentDirectory(final String path) throws IOException {
        final File file = new File(path);
        final String parentFolder = file.getParent();
        // The parent path is derived from the string alone, so for "a/b/c.txt" only "a/b" is
        // created.
        ensureDirectory(parentFolder);
    }

    @Override
    public void writeFile(final byte[] data, final String path) throws IOException {
        writeBytes(data, path, false);
    }

    @Override
    public void ensureDirectory(final String path) throws IOException {
        final File f = new File(path);
        // An existing directory counts as success, while an existing file with the same name is an
        // error.
        if (f.exists()) {
            if (!f.isDirectory()) {
                throw new IOException("failed to create directory [" + path + "] becuase a file already exists with the same name");
            }
            return;
        }
        // mkdirs creates any missing ancestors as well, and returns false for any failure, which
        // becomes an IOException.
        if (!f.mkdirs()) {
            throw new IOException("failed to create directory [" + path + "]");
        }
    }

    @Override
    public boolean exists(final String path) {
        return new File(path).exists();
    }

    /**
     * SHA-1 of the key followed by the text, as hex.
     */
    @Override
    public String hash(final String text, final String key) {
        return PasswordHashes.sha1Hex(key + text);
    }

    @Override
    public String joinPath(final String... paths) {
        return FileStore2.getInstance().joinPath(paths);
    }

}
