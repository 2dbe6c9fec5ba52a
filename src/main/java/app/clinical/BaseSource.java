/*
 * Contract for a source of tree nodes with current, next and previous items, plus visibility and
 * user-interaction flags.
 */
package app.clinical;

public interface BaseSource {
    public TreeNode getCurrentItem();

    public boolean hasUserInteraction();

    public TreeNode getNextItem();

    public boolean isVisible();

    public TreeNode getPreviousItem();
}
