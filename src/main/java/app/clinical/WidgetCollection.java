/*
 * Declares indexed widget access, a widget count and a membership check.
 */
package app.clinical;

public interface WidgetCollection
{
   public RootNodeSource getWidget(int index);

   public <T extends RootNodeSource> boolean containsWidget(T comp);

   public int count();
}
