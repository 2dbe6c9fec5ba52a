/*
 * Processes a downloaded list reply by loading its ids in batches of getBatchSize() and submitting
 * each batch synchronously on the main thread. Once every batch succeeds, the reply's refresh time
 * is registered for its list, and the PrunitChoice cache and reference scan are checked when new
 * caching is enabled.
 */
package app.clinical;

import java.util.ArrayList;

public final class ListDownloadTask extends BatchProcessor<PrunitChoice>
{
    @Override
    protected int refreshFromQuery(ProcessedListReply input)
    {
        int batchSize = getBatchSize();
        final ListReply reply = (ListReply) input;
        final int listId = reply.getKindId();
        final DateTime replyTime = getRefreshFilter(reply);
        ArrayList<SmartList<String>> itemsChunk = SmartList.batches(reply.getUniqueIds(), batchSize);
        int size = itemsChunk.size();
        int highWaterMark = 0;
        for (int i = 0; i < size; i++)
        {
            final SmartList<String> chunk = itemsChunk.get(i);
            int retryResult = MainThreadRunner.callSync(new ThrowingSupplier<Integer, RuntimeException>()
            {
                @Override
                public Integer compute() throws RuntimeException
                {
                    int listId = reply.getKindId();
                    SmartList<PrunitChoice> choices = (SmartList<PrunitChoice>) reply.loadItems(listId, chunk);
                    return submitWithRetry(choices);
                }
            });
            // A -1 from submitWithRetry stops processing and reports 0; any other non-zero result
            // stops and is returned as is. In both cases RefreshableRecord.register is skipped.
            if (retryResult == -1)
                return 0;
            else if (retryResult != 0)
                return retryResult;
            highWaterMark = retryResult;
        }

        RefreshableRecord.register(listId, replyTime);

        // Either check failing makes the result 1 even though all batches were stored.
        if (PrunitChoice.isNewCachingEnabled())
        {
            if (!PrunitChoice.ensureAllCached())
                highWaterMark = 1;

            if (!EntityReferenceScanner.ensureReferenceDataScanned())
                highWaterMark = 1;
        }
        else
            AppState.removeItemByType(47L);

        return highWaterMark;
    }

    @Override
    public boolean shouldRebuildIndexes(ProcessedListReply input)
    {
        // 2001 ids give true and 2000 give false, matching one batch of getBatchSize().
        return ((ListReply) input).getUniqueIds().size() > 2000;
    }

    @Override
    public EntityRequest createRequest()
    {
        return new SubscriptionQuery();
    }

    @Override
    public boolean isEnabled()
    {
        return AppState.isOnlineOrBrigid();
    }

    @Override
    public int getBatchSize()
    {
        return 2000;
    }

    @Override
    public int getJobType()
    {
        return 228;
    }

    @Override
    public String getStatusMessage()
    {
        return "Downloading lists";
    }

    @Override
    public int getPriority()
    {
        return 6;
    }
}
