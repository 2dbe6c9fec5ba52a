/*
 * A list item with a title and an icon that holds a nested list of items, and shows them in a list
 * choice dialog when clicked instead of acting itself.
 */
package app.clinical;

import android.view.View;

import px.mw.android.screen.ListChoiceDialogFragment;

public class ActionMenuItem extends ListItem
{
  private SmartList<ListItem> actions;
  public ActionMenuItem(String title, int icon, SmartList<ListItem> actions)
  {
    super(title,icon);
    this.actions = actions;
  }

  @Override
  protected void onItemClick(View view)
  {
    ListChoiceDialogFragment.showList(actions);
  }
}
