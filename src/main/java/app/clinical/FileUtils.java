/*
 * Static helpers for files and streams: reading lines or whole streams, writing lines, copying a
 * stream into a file, CRC32 checksums, creating, emptying and deleting paths, filename checks,
 * extension handling and logging file details. Several methods catch IOException, log it through
 * Logger and return null, false or Long.MIN_VALUE. readFileLinesOrThrow, writeLines, crc32OfFile
 * and copyStream let the exception reach the caller instead. The close helpers catch any
 * Throwable, so they can run inside finally blocks without hiding the original exception.
 */
package app.clinical;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

public class FileUtils {

    /**
     * Checked by containsInvalidChars through StringUtils.containsAny.
     */
    public static final SmartList<String> INVALID_FILENAME_CHARS = SmartList.ofNonBlank("/", "*", "?", "<", ">", "|", "\"");
    
    /**
     * Lookup list used by isPreviewable.
     */
    public static final SmartList<String> PREVIEWABLE_EXTENSIONS = SmartList.of(new String[]{"txt", "doc", "docx", "pdf", "jpg", "png", "gif", "ppt", "pptx", 
            "csv", "jpeg", "heic", "tiff", "mp3", "rtf", "svg", "bmp"});

    public static boolean isExecutable(byte[] data, String extension) {
        // Matches when the first three bytes equal a fixed signature, which needs at least three
        // bytes, or when the extension is exactly "exe". Masking with 0xFF compares each byte as
        // an unsigned value. The extension test is case-sensitive, so "EXE" only matches through
        // the bytes.
        if (data != null && data.length > 2 && (data[0] & 0xFF) == 0x4D && (data[1] & 0xFF) == 0x5a && (data[2] & 0xFF) == 0x90) {
            return true;
        }
        return extension != null && extension.equals("exe");
    }

    /**
     * An existing path counts as success even if it is a regular file. Otherwise mkdirs also
     * creates any missing parents.
     */
    public static boolean ensureDirectory(File directory) {
        if (directory.exists()) {
            return true;
        }
        return directory.mkdirs();
    }
    
    /**
     * Uses the platform default charset. On an IOException it logs and returns null rather than
     * the lines read so far. Closing the reader in finally also closes the given stream.
     */
    public static SmartList<String> readLines(InputStream input) {
        SmartList<String> result = new SmartList<String>();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(input));
            String line = reader.readLine();

            while (line != null) {
                result.add(line);

                line = reader.readLine();
            }
        } catch (java.io.IOException ioe) {
            Logger.logError(ioe);
            return null;
        } finally {
            closeReader(reader);
        }

        return result;
    }

    public static SmartList<String> readFileLines(File file, boolean skipBlankLines) {
        try {
            return readFileLinesOrThrow(file, skipBlankLines);
        } catch (IOException ioe) {
            Logger.logError(ioe);
            return null;
        }
    }

    /**
     * Returns null, not an empty list, when the file is null, missing or not a regular file.
     * IOExceptions propagate only after the reader is closed.
     */
    public static SmartList<String> readFileLinesOrThrow(File file, boolean skipBlankLines) throws IOException {
        BufferedReader reader = null;
        if (file != null && file.exists() && file.isFile()) {
            SmartList<String> result = new SmartList<String>();
            try {
                reader = new BufferedReader(new FileReader(file));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // A line is kept if it has content or if blank lines are not being skipped.
                    if (!StringUtils.isBlank(line) || !skipBlankLines) {
                        result.add(line);
                    }
                }
            } finally {
                closeReader(reader);
            }
            return result;
        }
        return null;
    }
    
    /**
     * Reads to end of stream into a buffer that starts at 10,240 bytes and doubles whenever it is
     * full. For 25,000 bytes the buffer fills at 10,240 and becomes 20,480, fills again and
     * becomes 40,960, then exactly 25,000 bytes are copied out. The stream is not closed, and null
     * is returned on an IOException.
     */
    public static byte[] readAllBytes(InputStream in) {
        byte[] buffer = new byte[10*1024];
        int offset = 0;
        
        int count = 0;
        
        while (count > -1) {
            try {
                count = in.read(buffer, offset, buffer.length-offset);
            } catch (IOException ioe) {
                Logger.logError(ioe);
                return null;
            }
            
            if (count == -1) {
                break;
            }
            
            offset += count;
            
            // Growing the buffer as soon as it is full keeps the next read length above zero. A
            // zero-length read returns 0 rather than -1, so the loop would never end.
            if (offset == buffer.length) {
                // realloc
                byte[] tmp = new byte[buffer.length*2];
                System.arraycopy(buffer, 0, tmp, 0, offset);
                buffer = tmp;
            }
        }
        
        byte[] out = new byte[offset];
        System.arraycopy(buffer, 0, out, 0, offset);
        return out;
    }
    
    /**
     * Overwrites the file and ends every line, including the last, with CRLF in the default
     * charset. Exceptions reach the caller after both close attempts.
     */
    public static void writeLines(List<String> lines, File outputFile) throws IOException {

        BufferedWriter writer = null;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outputFile);
            writer = new BufferedWriter(new OutputStreamWriter(out));
            for (int idx = 0, size = lines.size(); idx < size; idx++) {
                String line = lines.get(idx);
                writer.write(line);
                writer.write("\r\n");
            }
            writer.flush();
        } finally {
            closeQuietly(writer);
            closeQuietly(out);
        }
    }
    
    public static boolean copyToFile(InputStream in, File outputFile) {
        FileOutputStream out = null;
        try {
            // The data is copied in 64 KiB chunks. The input stream is left open for the caller.
            out = new FileOutputStream(outputFile);
            copyStream(in, out, 64 * 1024);
            // Closing here, before returning true, reports a failed close as false. The finally
            // block covers the early-failure paths.
            out.close();
            return true;
        } catch (FileNotFoundException fnfe) {
            Logger.logError(fnfe);
            return false;
        } catch (IOException ioe) {
            Logger.logError(ioe);
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * The CheckedInputStream updates the CRC32 as bytes pass through, so reading the file's length
     * in chunks of up to 1 MiB is enough to produce the sum. The stream is closed in finally, even
     * when a read throws.
     */
    public static long crc32OfFile(File f) throws IOException {
        CheckedInputStream checker = new CheckedInputStream(new BufferedInputStream(new FileInputStream(f), 1024 * 1024), new CRC32());
        try {
            long bytesToRead = f.length();
            byte[] buffer = new byte[1024 * 1024];

            int len = checker.read(buffer, 0, buffer.length);

            // Each read's length is subtracted from the bytes still expected, and the next request
            // asks for no more than that. For a 2.5 MiB file the reads are 1 MiB, 1 MiB and then
            // 0.5 MiB, after which the remaining count reaches 0.
            while ((bytesToRead -= len) > 0) {
                len = checker.read(buffer, 0, (int) Math.min(bytesToRead, buffer.length));

                if (len == -1) {
                    break;
                }
            }

            Checksum summer = checker.getChecksum();
            return summer.getValue();
        } finally {
            checker.close();
        }
    }
    
    public static long crc32Of(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    /**
     * CRC32 values lie in 0 to 2^32-1, so the Long.MIN_VALUE error result can never equal a real
     * checksum.
     */
    public static long crc32OfFileSafe(File f) {
        try {
            return crc32OfFile(f);
        } catch (IOException ioe) {
            Logger.logError(ioe);
            return Long.MIN_VALUE;
        }
    }
    

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable ioe) {
                Logger.logError(ioe);
            }
        }
    }
    
    public static void closeInputQuietly(InputStream c) {
        closeInput(c, true);
    }
    
    /**
     * With logErrors false, close failures are dropped silently.
     */
    public static void closeInput(InputStream c, boolean logErrors) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable ioe) {
                if (logErrors) {
                    Logger.logError(ioe);
                }
            }
        }
    }
    
    public static void flushAndCloseQuietly(OutputStream c) {
        flushAndClose(c, true);
    }
    
    /**
     * Flushes, then closes. Any Throwable from either call is caught.
     */
    public static void flushAndClose(OutputStream c, boolean logErrors) {
        if (c != null) {
            try {
                c.flush();
                c.close();
            } catch (Throwable ioe) {
                if (logErrors) {
                    Logger.logError(ioe);
                }
            }
        }
    }
    
    public static void closeReader(Reader c) {
        closeQuietly(c);
    }
    
    public static void closeWriter(Writer c) {
        closeQuietly(c);
    }

    public static boolean containsInvalidChars(String string) {
        return StringUtils.containsAny(string, INVALID_FILENAME_CHARS);
    }
    
    /**
     * Copies until read returns 0 or -1 and returns the byte total. Neither stream is closed.
     */
    public static long copyStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];

        long byteCount = 0L;
        int i;
        while ((i = in.read(buffer)) > 0) {
            out.write(buffer, 0, i);
            byteCount += i;
        }
        return byteCount;
    }
    
    /**
     * Returns true if the file already existed or was just created, with its parent directories
     * made first. Failures are logged and give false.
     */
    public static boolean ensureFileExists(File destination) {
        try {
            return createFileAndParents(destination);
        } catch (IOException ioe) {
            Logger.logError(ioe);
        }

        return false;
    }
    
    private static boolean createFileAndParents(File target) throws IOException {
        if (!target.exists()) {
            File parent = target.getParentFile();

            if (parent != null && !ensureDirectory(parent)) {
                Logger.log("Failed to make directory:" + parent.getAbsolutePath());
                return false;
            }

            if (!target.createNewFile()) {
                Logger.log("Failed to make file:" + target.getAbsolutePath());
                return false;
            }
        }

        return true;
    }

    public static boolean deleteFile(File f) {
        return deleteFileOrDirectory(f, true);
    }

    /**
     * A null or missing path counts as success. A directory is emptied recursively before it is
     * deleted. The fatal flag only controls the warning logs; the result is the same either way.
     */
    public static boolean deleteFileOrDirectory(File f, boolean fatal) {
        if (f != null && f.exists()) {
            if (f.isDirectory() && !emptyDirectory(f)) {
                if (fatal) {
                    Logger.logWarning("Failed to empty " + f.getPath() + ".");
                }
                return false;
            } else if (!f.delete()) {
                if (fatal) {
                    Logger.logWarning("Failed to delete " + f.getPath() + ".");
                }
                return false;
            }
        }
        return true;
    }
    
    /**
     * The return value of delete is ignored. Success is judged by whether the file still exists
     * afterwards.
     */
    public static boolean tryDelete(File file) {
        if (!file.exists()) {
            return true;
        }
        
        try {
            file.delete();
        } catch (Throwable t) {
            Logger.log("Failed to delete " + file.getAbsolutePath() + " " + t);
            return false;
        }
        
        return !file.exists();
    }
    
    /**
     * A missing path or a non-directory counts as already empty, while an unlistable directory
     * gives false. Children are removed depth-first, and the method stops at the first failure,
     * leaving later children in place.
     */
    public static boolean emptyDirectory(File f) {
        if (!f.exists() || !f.isDirectory()) {
            return true;
        }
        
        File[] children = f.listFiles();
        if (children == null) {
            return false;
        }
        
        for (int i = 0, size = children.length; i < size; i++) {
            File current = children[i];
            
            if (current.isDirectory() && !emptyDirectory(current)) {
                return false;
            }

            if (!current.delete()) {
                return false;
            }
        }
        
        return true;
    }
 
    
    public static boolean isPreviewable(String fileName) {
        String lower = fileName.toLowerCase();
        return PREVIEWABLE_EXTENSIONS.contains(lower);
    }
    
    /**
     * Each uppercase letter becomes an underscore followed by its lowercase form, and each dot
     * becomes two underscores. For example, "MyFile.Txt" becomes "_my_file___txt".
     */
    public static String toUnderscoredName(String fileName) {
        StringBuilder sb = StringBuilders.newBuilder();
        
        for (int i =0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            
            if (Character.isUpperCase(c)) {
                sb.append("_");
                sb.append(Character.toLowerCase(c));
            } else if (c == '.') {
                sb.append("__");
            } else {
                sb.append(c);
            }
        }
        
        return StringBuilders.toStringAndWipe(sb);
    }

    /**
     * Falls back to the current time when the file is null or missing.
     */
    public static DateTime getLastModified(File f) {
        DateTime date = DateTime.now();
        
        if (f != null && f.exists()) {
            long lastModified = f.lastModified();
            return DateTime.fromMillis(lastModified);
        }
        
        return date;
    }
    
    /**
     * Returns the last piece after splitting on "." when there are at least two pieces, and ""
     * otherwise.
     */
    public static String getExtension(String filename) {
        SmartList<String> split = StringUtils.split(filename, ".");
        
        if (split.size() < 2) {
            return "";
        }
        
        return split.peekLast();
    }
    
    public static String getExtensionLower(String filename) {
        String extension = getExtension(filename);
        return extension.toLowerCase();
    }
    
    /**
     * Cuts at the last dot only, so "archive.tar.gz" gives "archive.tar". A name without a dot is
     * returned unchanged.
     */
    public static String removeExtension(String filename) {
        int idx = filename.lastIndexOf('.');
        if (idx == -1) {
            return filename;
        }
        return filename.substring(0, idx);
    }
    
    public static void logFileInfo(File f) {
        logFileDetails(f, false);
    }

    /**
     * Writes one log line with size, modification time and read and write access. Passing showCRC
     * also reads the whole file to add its checksum. A null file logs nothing, and a missing file
     * logs a separate message.
     */
    public static void logFileDetails(File f, boolean showCRC) {
        if (f == null) {
            return;
        }
        
        String path = f.getAbsolutePath();
        
        if (f.exists()) {
            StringBuilder sb = StringBuilders.newBuilder();
            sb.append("File info for [");
            sb.append(path);
            sb.append("]: exists");
            
            String humanReadableSize = StringUtils.formatBytes(f.length());
            sb.append(", size ");
            sb.append(humanReadableSize);
            sb.append(", last modified ");
            sb.append(getLastModified(f));
            boolean readable = f.canRead();
            sb.append(", readable ");
            sb.append(readable);
            boolean writable = f.canWrite();
            sb.append(", writeable ");
            sb.append(writable);
            
            if (showCRC) {
                sb.append(", crc ");
                sb.append(crc32OfFileSafe(f));
            }
            
            Logger.log(StringBuilders.toStringAndWipe(sb));
            
        } else {
            Logger.logAll("File info for [", path, "]: file does not exist");
        }
    }
}
