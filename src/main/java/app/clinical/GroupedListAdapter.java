/*
 * Expandable list adapter over groups of ListItem. The key item of each group supplies its layout
 * ids and group type, and binding is left to the items themselves.
 */
package app.clinical;

import android.view.View;

import px.mw.android.screen.widget.ExpandableGroup;
import px.mw.android.screen.widget.GroupedExpandableAdapter;

public final class GroupedListAdapter extends GroupedExpandableAdapter<ListItem>
{
  public GroupedListAdapter(SmartList<ExpandableGroup<ListItem>> items)
  {
    super(items);
  }

  @Override
  public int getGroupTypeCount()
  {
    return 3;
  }

  @Override
  public int getChildLayoutId(final int groupPosition, final int childPosition)
  {
    return getGroup(groupPosition).getKey().getSortOrder();
  }

  @Override
  public int getGroupLayoutId(final int groupPosition)
  {
    return getGroup(groupPosition).getKey().getBadgeValue();
  }

  @Override
  protected void bindChild(View view, ListItem item)
  {
    item.bindView(view, true);
  }

  /**
   * The key's indent level serves as the group type, so it must fall between 0 and 2 to fit
   * getGroupTypeCount.
   */
  @Override
  public int getGroupType(int groupPosition)
  {
    return getGroup(groupPosition).getKey().getIndentLevel();
  }

  @Override
  protected void bindGroup(View view, ListItem item, int groupPosition)
  {
    item.bind(view);
  }
}
