package app.clinical;

/**
 * Implemented by stored entities whose local table carries a version. At start-up
 * TableVersionMigrator compares getVisibleCount, the version of the code, with the version last
 * stored, and calls scrollTo with both when they differ.
 */
public interface ScrollPositioner
{
    /**
     * Takes the stored version and the code version.
     */
    void scrollTo(int storedVersion, int codeVersion);

    int getVisibleCount();
}
