/*
 * File-system and byte operations on string paths: copying a stream to a file, creating, renaming,
 * deleting, checking and listing entries, joining paths, hashing text with a key, decompressing,
 * and reading and writing bytes.
 */
package app.clinical;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface FileStore3 {
    boolean copyStream(InputStream inputStream, File file);

    byte[] decompress(byte[] bArr);

    void createParentDirectory(String str) throws IOException;

    void ensureDirectory(String str) throws IOException;

    boolean renameFile(String str, String str2);

    boolean delete(String str);

    boolean exists(String str);

    String joinPath(String... strArr);

    String hash(String text, String key);

    SmartList<String> listFiles(String str, String str2);

    byte[] readBytes(String str) throws IOException;

    void writeBytes(byte[] bArr, String str, boolean z) throws IOException;

    void writeFile(byte[] bArr, String str) throws IOException;
}
