package app.clinical;

import com.google.j2objc.annotations.AutoreleasePool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility functions to copy streams.
 */
public final class StreamUtils extends IoUtils {
    /**
     * Copies data from an InputStream to an OutputStream.
     * @param source the source stream
     * @param destination the destination stream
     * @throws IOException if either the source or destination streams do so
     */
    public static void copyStream(InputStream source, OutputStream destination)
            throws IOException {
        // Uses a 16 KB buffer. A read of 0 bytes writes nothing and loops again.
        byte[] buffer = new byte[16384];
        int nBytesRead = source.read(buffer);

        // Stops only when read returns -1. Each chunk writes the previous read's bytes, then reads
        // again.
        while (nBytesRead > -1) {
            nBytesRead = copyChunk(source, destination, buffer, nBytesRead);
        }
    }

    //Objective C optimization. Avoids copyStream from being autoreleased over and over again. This is ignored on other platforms.
    @AutoreleasePool
    private static int copyChunk(InputStream source, OutputStream destination,
                                 byte[] buffer, int nBytesRead) throws IOException {
        destination.write(buffer, 0, nBytesRead); // loop assured data has
        // been read
        nBytesRead = source.read(buffer);
        return nBytesRead;
    }
}
