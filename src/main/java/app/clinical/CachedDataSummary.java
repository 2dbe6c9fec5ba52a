/*
 * Abstract message base that is always online. It builds debug text from the cached and
 * last-activity times of the entity that subclasses return from getCachedItem.
 */
package app.clinical;

public abstract class CachedDataSummary extends XmlMessage implements RecordSource {

    @Override
    public String getDebugInfo() {
        // Returns null when there is no cached item.
        BaseEntity q = getCachedItem();
        String debugText = null;
        if (q != null) {
            DateTime cached = q.getDtCached();
            DateTime lastContact = q.getDtLastActivity();
            debugText = "Cached at " + cached.format() + ", last activity " + lastContact.format();
        }
        return debugText;
    }

    public abstract <E extends BaseEntity> E getCachedItem();

    @Override
    public boolean isOnline() {
        return true;
    }

}
