/*
 * A download task that, when MobileTimedCache reports a refresh is needed, sends a
 * RequestMissingRefreshesMessage and returns 2 if isDoneStatus accepts the response; in every
 * other case it returns 0. shouldRun always returns true, and the priority is 284.
 */
package app.clinical;

public final class FitnessCheckJob extends DownloadTask
{
    @Override
    public String getUniqueId()
    {
       return "";
    }

    @Override
    public int execute()
    {
        if(MobileTimedCache.needsRefresh())
        {
            RequestMissingRefreshesMessage message = new RequestMissingRefreshesMessage();
            ServerResponse response = ApiClient.send(message);
            if(isDoneStatus(response))
                return 2;
        }

        return 0;
    }

    @Override
    public boolean shouldRun()
    {
        return true;
    }

    @Override
    public int getPriority()
    {
        return 284;
    }
}
