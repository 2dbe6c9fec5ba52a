/*
 * Overrides the match test so no item or tree root is ever rejected.
 */
package app.clinical;

/**
 * Accepts every item.
 */

public final class AlwaysAcceptFilter extends ResultFactory
{
    @Override
    public boolean matches(OrgInfoProvider item, TreeNode root) throws ServiceException
    {
        return(true);
    }
}
