/*
 * Downloads a file one chunk at a time through ApiClient and hands each chunk to subclass hooks,
 * which write it, close the output and compute a CRC. Callers use download, which wraps
 * downloadChunk and makes finish run once whether the transfer succeeds, returns early or throws.
 * downloadChunk advances the chunk index from each reply's end index until the last chunk brings
 * the server CRC. It then compares that CRC with the CRC of the written file, and updates an
 * optional progress listener per chunk.
 */
package app.clinical;

import java.io.IOException;

public abstract class ChunkedDownloader
{
    private boolean finished = false;
    public ChunkedDownloader(ApiMessage request)
    {
        this.request = request;
    }
    /**
     * The finally block covers early returns and exceptions from downloadChunk, and the finished
     * flag stops finish from running again once downloadChunk has called it. An IOException from
     * this cleanup is only logged, so the returned status stays as it was.
     */
    public int download(int chunk,boolean allowConvert)
    {
        try
        {
          return downloadChunk(chunk,allowConvert);            
        }
        finally
        {
          try
          {
            if (!finished)
            {
              finish();            
            }
          }
          catch(IOException e)
          {
            AppLogger.logThrowable(e);
          }
        }
    }
    /**
     * Retrieves a file in chunks and calls methods instructing how to write each chunk.
     */
    public int downloadChunk(int chunk,boolean allowConvert)
    {
        // Returns 0 on success. It returns a nonzero send status or a reply status other than 101
        // unchanged, and returns 2 when writing, finishing or the CRC check fails.
        int status = -1;
        boolean isLastChunk = false;
        long crcFromServer = -1;
        // -1 means no CRC has been received yet; only the last chunk replaces it, which ends the
        // loop.
        while(crcFromServer == -1)
        {
            // The chunk number is sent as the message id, so each pass requests the chunk that
            // starts at the previous reply's end index.
            request.setApiMessageId(chunk);
            ServerResponse serverResponse = ApiClient.sendMessage(request, allowConvert);
            status = serverResponse.getStatus();
            // Each chunk gets one send plus up to maxAttempts retries, so with maxAttempts at 3
            // there are at most four sends.
            int attempt = 0;
            while(status != 0 && attempt < maxAttempts)
            {
                attempt++;
                Logger.log("Failed to download a chunk on attempt " + attempt + " out of " + maxAttempts);
                //Request to API and check status again.
                serverResponse = ApiClient.sendMessage(request, allowConvert);
                status = serverResponse.getStatus();
            }
            if(status != 0)
            {
                return status;
            }
            FileRetrieveReply frr = (FileRetrieveReply)serverResponse.getPayload();
            // Only status 101 continues, and anything else is returned to the caller.
            status = frr.getStatus();
            if(status != 101)
            {
                return status;
            }
            try
            {
                writeChunk(frr);
            }
            catch(IOException e)
            {
                AppLogger.logThrowable(e);
                return 2;
            }
            //Check if this was the last chunk
            int endIndex = frr.getEndIndex();
            // An end index of Integer.MIN_VALUE marks the final chunk; any other end index becomes
            // the next chunk to request.
            isLastChunk = (endIndex == Integer.MIN_VALUE);
            //Display some stats
            int chunksRemaining = frr.getFileSize();
            // Progress comes from the reply's file size: with a size of 1000 and an end index of
            // 400, progress becomes 1000 and max becomes 600. On the last chunk max is 0, and a
            // negative size skips the update.
            if(progressListener != null && chunksRemaining > -1)
            {
                progressListener.setProgress(chunksRemaining);
                if(!isLastChunk)
                {
                    progressListener.setMax(chunksRemaining - endIndex);
                }
                else
                {
                    progressListener.setMax(0);
                }
            }
            //Set up for next call, depending on whether finished or not
            if (isLastChunk)
            {
              crcFromServer = frr.getCrc();
            }
            else
            {
              chunk = endIndex;
            }
        }
        try
        {
          // finished is set before finish, so even if finish throws, the finally block in download
          // does not call it again.
          finished = true;
          finish();            
        }
        catch(IOException e)
        {
          AppLogger.logThrowable(e);
          return 2;
        }        
        // The CRC is checked only after finish, so the subclass has finished writing before
        // computeCrc reads the file named by the request value.
        String filename = request.getValue();
        //Check the CRCs match
        long crc = computeCrc(filename);
        if (crc != crcFromServer)
        {
            Logger.logWarning("Ignoring file: " + filename + " as CRCs don't match. CRC for file: " + crc +
                    " and CRC from server: " + crcFromServer);
            return 2;
        }
        return 0;
    }


    public void setProgressListener(ProgressCallback progressListener)
    {
        this.progressListener = progressListener;
    }

    private static int maxAttempts = 3;
    private ApiMessage request = null;
    private ProgressCallback progressListener = null;

    public abstract void writeChunk(FileRetrieveReply chunk) throws IOException;
    public abstract void finish() throws IOException;
    public abstract long computeCrc(String filename);
}
