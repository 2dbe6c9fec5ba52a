/*
 * Contract for items that expose a description text and the tree node section they belong to.
 */
package app.clinical;

public interface DisplayableWithStyle {
	public String getDescription();
	public TreeNode getSection();
}
