/*
 * Supplies an event cast to a caller-chosen TreeNode subtype, selected by one boolean.
 */
package app.clinical;

public interface EventView
	extends EntityNameProvider
{
	public <EventClass extends TreeNode> EventClass getEventAs(boolean useCurrentEvent);
}
