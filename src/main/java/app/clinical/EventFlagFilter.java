/*
 * Accepts an event exactly when it reports itself visible; the tree node plays no part.
 */
package app.clinical;

public final class EventFlagFilter extends MessageFactory
{

	@Override
	public boolean matches(Timestamped event, TreeNode tn) throws ServiceException
	{
		return event.isVisible();
	}


}
