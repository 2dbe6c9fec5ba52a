package px.mw.android.screen.util;

/**
 * Provides extra detail for logging.
 */
public interface PxLogDetailProvider
{
    /**
     * @return extra detail to include when logging.
     */
    String getExtraDetailForLogging();
}
