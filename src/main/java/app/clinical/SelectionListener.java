package app.clinical;

/**
 * A protocol widget whose visibility depends on the answers in other widgets. DependencyEvaluator
 * resets and hides it while its dependencies are not met, and shows it again once they are.
 */
public interface SelectionListener extends HasEntity
{
    void setHidden(boolean hidden);

    /**
     * Clears the answer the widget holds.
     */
    void reset();
}
