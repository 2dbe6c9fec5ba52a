/*
 * RecyclerView holder that caches findViewById results per view id, so repeated lookups on a
 * recycled row skip the view-tree search.
 */
package px.mw.android.screen.widget;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.recyclerview.widget.RecyclerView;

import app.clinical.MultiValueMap;

public class ViewCacheHolder extends RecyclerView.ViewHolder
{
    private MultiValueMap<Integer, View> viewCache = new MultiValueMap<> ();

    public ViewCacheHolder (View itemView)
    {
        super (itemView);
    }

    public View getItemView ()
    {
        return itemView;
    }

    public <T extends View> T findViewById (@IdRes int viewId)
    {
        View result = viewCache.getValueOfInt (viewId);
        // A missing id stores null, so that id is searched again on each call; the cast is
        // unchecked, so a wrong type fails at the caller.
        if (result == null)
        {
            result = getItemView ().findViewById (viewId);
            viewCache.putWithIntKey (viewId, result);
        }

        return (T) result;
    }
}
