/*
 * Base class for entries in a navigation list: bindView fills a row view with the item's name, an
 * optional icon, the selection colours and an optional count badge, and registers the item as the
 * row's click listener. A click is ignored when the view is disabled; otherwise it is logged, the
 * enclosing drawer is closed, and the subclass handles it in onItemClick. The value -1 marks icon,
 * indent, badge and sort order as unset.
 */
package app.clinical;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.drawerlayout.widget.DrawerLayout;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxButton;
import px.mw.android.screen.widget.PxImageView;
import px.mw.android.util.AppContextHelper;

public abstract class ListItem extends KeyedItem implements View.OnClickListener
    {
    /**
     * -1 means no icon; bindView hides the icon view for any negative value.
     */
    private int iconRes = -1;
    private int indentLevel = -1;
    private int badgeValue = -1;
    private int sortOrder = -1;

    protected ListItem(@StringRes int nameRes, @DrawableRes int iconRes)
        {
        // The short constructors pass -1 for the id, indent, badge and sort order.
        this(nameRes, -1, iconRes, -1, -1, -1);
        }

    protected ListItem(@StringRes int nameRes, int id, int iconRes, int indentLevel, int badgeValue, int sortOrder)
        {
        this(AppContextHelper.getStringById(nameRes), id, iconRes, indentLevel, badgeValue, sortOrder);
        }

    protected ListItem(String name, @DrawableRes int iconRes)
        {
        this(name, -1, iconRes, -1, -1, -1);
        }

    protected ListItem(String name, int id, int iconRes, int indentLevel, int badgeValue, int sortOrder)
        {
        super(name, id);
        this.iconRes = iconRes;
        this.indentLevel = indentLevel;
        this.badgeValue = badgeValue;
        this.sortOrder = sortOrder;
        }

    private void closeParentDrawer(View view)
        {
        // Walk up the view hierarchy and close the first enclosing drawer
        ViewParent parent = view.getParent();
        // Stops at the first DrawerLayout, or at a parent that is not a View, in which case no
        // drawer is closed.
        while (parent != null)
            {
            if (parent instanceof DrawerLayout)
                {
                DrawerLayout layout = (DrawerLayout) parent;
                layout.closeDrawers();
                return;
                }
            else
                {
                if (parent instanceof View)
                    {
                    View parentView = (View) parent;
                    parent = parentView.getParent();
                    }
                else
                    break;
                }
            }
        }

    public void bind(View view)
        {
        this.bindView(view, false);
        }

    public void bindView(View view, boolean selected)
        {
        // Items that return false from isClickable get no listener from here.
        if (isClickable())
            view.setOnClickListener(this);

        PxTextView listItemText = view.findViewById(R.id.px_list_item_text);
        listItemText.setText(getName());

        PxImageView listItemIcon = view.findViewById(R.id.px_list_item_icon);
        if (iconRes > -1)
            {
            listItemIcon.setVisibility(View.VISIBLE);
            listItemIcon.setImageResource(iconRes);
            }
        else
            listItemIcon.setVisibility(View.GONE);

        // Selected state
        if (selected)
            {
            // Only the selected state is styled; nothing here resets the colours for unselected
            // rows.
            Resources res = AppContextHelper.getResources();

            ColorStateList textAndIconColor = ColorStateList.valueOf(res.getColor(R.color.app_accent));
            listItemText.setTextColor(res.getColor(R.color.app_tertiary));
            listItemIcon.setImageTintList(textAndIconColor);

            RelativeLayout listItemLayout = view.findViewById(R.id.px_list_item_layout);
            listItemLayout.setBackgroundColor(res.getColor(R.color.material_drawer_selected));
            }

        PxTextView listItemCount = view.findViewById(R.id.px_list_item_count);
        // The count view is optional in the layout; when it is present it stays hidden unless
        // getBadgeCount returns 0 or more.
        if (listItemCount != null)
            {
            listItemCount.setVisibility(View.GONE);
            // This reads getBadgeCount, not the stored badgeValue field, so the base class never
            // shows a badge; a subclass that returns 3 would show "3".
            int badgeValue = getBadgeCount();
            if (badgeValue > -1)
                {
                listItemCount.setText(badgeValue + "");
                listItemCount.setVisibility(View.VISIBLE);
                }
            }
        }

    public int getSortOrder()
        {
        return sortOrder;
        }

    public int getIndentLevel()
        {
        return indentLevel;
        }

    public int getIconRes()
        {
        return iconRes;
        }

    /**
     * The default of -1 keeps the badge hidden in bindView.
     */
    public int getBadgeCount()
        {
        return -1;
        }

    public int getBadgeValue()
        {
        return badgeValue;
        }

    public void setSortOrder(int sortOrder)
        {
        this.sortOrder = sortOrder;
        }

    public void setIndentLevel(int indentLevel)
        {
        this.indentLevel = indentLevel;
        }

    @Override
    public final void onClick(View v)
        {
        // A click on a disabled view is dropped before any logging or drawer closing happens.
        if (PxButton.isViewDisabled(v))
            return;

        InteractionLogger.logMessage(this.getName());

        if (v != null)
            closeParentDrawer(v);

        onItemClick(v);
        }

    /**
     * Runs last, after the click is logged and the drawer is closed.
     */
    protected abstract void onItemClick(View view);

    protected boolean isClickable()
        {
        return true;
        }

    public void setBadgeValue(int badgeValue)
        {
        this.badgeValue = badgeValue;
        }
    }
