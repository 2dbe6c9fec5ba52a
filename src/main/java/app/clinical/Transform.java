/*
 * Declares one operation that maps a TreeNode to another TreeNode.
 */
package app.clinical;

public interface Transform {
    TreeNode transform(TreeNode in);
}
