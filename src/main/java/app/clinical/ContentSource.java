/*
 * Declares what a content source offers: its length, a stream, chunked reads and file lookup by
 * id.
 */
package app.clinical;

import java.io.InputStream;

public interface ContentSource 
{

	int getLength();

	InputStream openStream();
	
	int readChunk(PlaceholderJob siblingRef, int offset, boolean processStream, ChunkedDownloader downloader);
	
	ProgressCallback getFile(String id);
}
