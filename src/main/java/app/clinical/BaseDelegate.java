/*
 * Gives ContentSource implementations a default readChunk that passes every argument unchanged to
 * ReferenceDbUpdater.readImportStatus and returns its result.
 */
package app.clinical;

public abstract class BaseDelegate implements ContentSource
{
   @Override public int readChunk(PlaceholderJob placeholderJob, int chunk, boolean async, ChunkedDownloader downloader)
   {
      return ReferenceDbUpdater.readImportStatus(placeholderJob, chunk, async, downloader);
   }
}
