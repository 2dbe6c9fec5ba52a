package app.clinical;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;

/**
 * A menu row that starts something when clicked. It carries the extras, request code and row
 * layouts for subclasses to read; a click is handed to handleClick.
 */
public abstract class MenuItemBase extends ListItem
{
    private Bundle extras = null;
    private int baseRequestCode = -1;
    private boolean clearTop = false;
    private int layoutRes = -1;
    private int childLayoutRes = -1;

    protected MenuItemBase(String name, @DrawableRes int iconRes)
    {
        super(name, iconRes);
    }

    @Override
    protected void onItemClick(View view)
    {
        handleClick(view);
    }

    protected abstract void handleClick(View v);

    public Bundle getExtras()
    {
        return extras;
    }

    public void setExtras(Bundle extras)
    {
        this.extras = extras;
    }

    public boolean isClearTop()
    {
        return clearTop;
    }

    public void setBaseRequestCode(int requestCode)
    {
        this.baseRequestCode = requestCode;
    }

    public void setLayoutRes(@LayoutRes int layoutRes)
    {
        this.layoutRes = layoutRes;
    }

    public void setChildLayoutRes(@LayoutRes int childLayoutRes)
    {
        this.childLayoutRes = childLayoutRes;
    }
}
