/*
 * Base adapter for an ExpandableListView over a list of ExpandableGroup items. Each group row is a
 * shared frame holding an expand indicator, with the subclass's group layout inflated inside it;
 * child rows use the subclass's child layout directly. Subclasses supply the layout ids and the
 * bindGroup and bindChild steps. Group and child ids are just their positions, and stable ids are
 * reported.
 */
package px.mw.android.screen.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.util.ViewUtils;

import app.clinical.SmartList;

public abstract class GroupedExpandableAdapter<T> extends BaseExpandableListAdapter {
    private SmartList<ExpandableGroup<T>> groups = null;

    public GroupedExpandableAdapter(SmartList<ExpandableGroup<T>> groups) {
        this.groups = groups;
    }

    public ExpandableGroup<T> getGroup(int groupPosition) {
        return (ExpandableGroup)this.groups.get(groupPosition);
    }

    public int getGroupCount() {
        return this.groups.size();
    }

    public long getGroupId(int groupPosition) {
        return (long)groupPosition;
    }

    public abstract int getGroupLayoutId(int groupPosition);

    /**
     * A recycled row is reused as it is, so it keeps the inner layout it was first inflated with;
     * a new row inflates the frame and then places the group layout inside it.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            ViewGroup groupView = (ViewGroup)ViewUtils.inflateView(R.layout.pxexpandablelistadapter_group, parent);
            view = groupView;
            ViewGroup content = (ViewGroup)groupView.findViewById(R.id.pxexpandablelistadapter_item_frame);
            ViewUtils.inflateViewWithAttach(this.getGroupLayoutId(groupPosition), content, true);
        }

        // The parent must be an ExpandableListView, because the indicator expands and collapses
        // groups through it.
        this.bindIndicator(view, groupPosition, isExpanded, (ExpandableListView)parent);
        ExpandableGroup<T> group = this.getGroup(groupPosition);
        T key = group.getKey();
        this.bindGroup(view, key, groupPosition);
        return view;
    }

    protected abstract void bindGroup(View view, T key, int groupPosition);

    /**
     * A group with no children hides its indicator and its row does not respond to clicks.
     * Otherwise the icon shows the expanded or collapsed state, and both the button and the whole
     * row toggle the group.
     */
    private void bindIndicator(View view, final int groupPosition, final boolean isExpanded, final ExpandableListView listView) {
        PxButton button = (PxButton)view.findViewById(R.id.pxexpandablelistadapter_item_indicator);
        if (this.getChildrenCount(groupPosition) == 0) {
            button.setVisibility(View.GONE);
            view.setOnClickListener(null);
            view.setClickable(false);
        } else {
            button.setVisibility(View.VISIBLE);
            if (isExpanded) {
                button.setBackgroundResource(R.drawable.phoenix_contract);
            } else {
                button.setBackgroundResource(R.drawable.phoenix_expand);
            }

            // The listener uses the isExpanded value from this bind to decide whether to collapse
            // or expand.
            View.OnClickListener onClick = new View.OnClickListener() {
                public void onClick(View view) {
                    if (isExpanded) {
                        listView.collapseGroup(groupPosition);
                    } else {
                        listView.expandGroup(groupPosition);
                    }

                }
            };
            button.setOnClickListener(onClick);
            view.setOnClickListener(onClick);
        }
    }

    public T getChild(int groupPosition, int childPosition) {
        return this.getGroup(groupPosition).getChild(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return (long)childPosition;
    }

    public abstract int getChildLayoutId(int groupPosition, int childPosition);

    /**
     * Reuses the recycled view when there is one, else inflates the child layout for this
     * position, then binds the child item.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : ViewUtils.inflateView(this.getChildLayoutId(groupPosition, childPosition), parent);
        T childData = this.getChild(groupPosition, childPosition);
        this.bindChild(view, childData);
        return view;
    }

    protected abstract void bindChild(View view, T child);

    public int getChildrenCount(int groupPosition) {
        return this.getGroup(groupPosition).childCount();
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
