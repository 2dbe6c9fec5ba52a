/*
 * Declares a tree node with a label, leaf and child counts, size, depth and range setters, flags,
 * an id, copying, comparison, child-of checks and a DateTime-typed parent reference.
 */
package app.clinical;

public interface TreeNode {
    public String getLabel();

    public boolean isLeaf();

    public int getChildCount();

    public int getSize();

    public TreeNode copy();

    public boolean isSameAs(TreeNode other);


    public void setDepth(int depth);


    public int getDepth();

    public void setRange(int start, int end);

    public DateTime getParentRef();

    public void clear();

    public byte getFlags();


    public boolean isChildOf(TreeNode node);

    public long getId();
}
