package app.clinical;

/**
 * Combines Storable and ScrollPositioner with summary-row scrolling and a visible-item count.
 */
public interface Summarizable extends Storable, ScrollPositioner {
    void scrollTo(int topPosition, int summaryRows);
    int getVisibleCount();
}
