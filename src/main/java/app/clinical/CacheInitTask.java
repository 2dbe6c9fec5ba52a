package app.clinical;

/**
 * Fills the timed cache: asks the server for every selectable item's entities changed since it was
 * last retrieved, then applies the reply. Runs once the staff database is open.
 */
public final class CacheInitTask extends BaseJob
{
    @Override
    public int runTask()
    {
        if (DatabaseService.getInstance().hasDatabaseId(2) == false)
        {
            return 0;
        }

        SmartList<Integer> items = SelectableItem.getSelectableItemIds();
        MultiValueMap<Integer, DateTime> touchTimes = new MultiValueMap<Integer, DateTime>();
        for (int i = 0; i < items.size(); i++)
        {
            int itemId = items.intAt(i);
            DateTime lastRetrieved = RefreshableRecord.getLastRetrieved(itemId);
            touchTimes.put(SelectableItem.getValueOf(itemId), lastRetrieved == null ? DateTime.minValue() : lastRetrieved);
        }

        ServerResponse response = ApiClient.send(new InitCachesRequest(touchTimes));
        // A failed request is tried again later.
        if (ServerResponse.isSuccessful(response) == false)
        {
            return 1;
        }

        MobileTimedCache.initCache(items, (InitCachesRequest) response.getPayload());
        return 0;
    }

    @Override
    public String getTitle()
    {
        return "Initialise caches";
    }

    @Override
    public int getTaskId()
    {
        return 283;
    }
}
