/*
 * Pager adapter that turns each item in its list into a fragment through the subclass's
 * createFragment. instantiateItem records each fragment under its position and destroyItem drops
 * it again. setItems swaps the list and notifies the pager, so the page count and content follow
 * the new list.
 */
package px.mw.android.screen.widget;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.clinical.SmartList;
import app.clinical.Logger;
import app.clinical.MultiValueMap;
import px.mw.android.screen.PxBaseFragment;

public abstract class FragmentPageAdapter<T> extends FragmentStatePagerAdapter {
    private SmartList<T> items = null;
    private MultiValueMap<Integer, PxBaseFragment> fragments = new MultiValueMap();

    public abstract PxBaseFragment createFragment(T data);

    public FragmentPageAdapter(FragmentManager fm, SmartList<T> items) {
        super(fm);
        this.items = items;
    }

    public T getItemData(int position) {
        return this.items.get(position);
    }

    public void setItems(SmartList<T> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        this.fragments.removeIntKey(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The page count is always the size of the current list.
     */
    public final int getCount() {
        return this.items.size();
    }

    /**
     * FragmentStatePagerAdapter calls this only when it needs a new fragment for a position; the
     * fragment is built from the item at that position.
     */
    public final Fragment getItem(int position) {
        T data = this.getItemData(position);
        return this.createFragment(data);
    }

    public Object instantiateItem(ViewGroup container, int position) {
        PxBaseFragment fragment = (PxBaseFragment)super.instantiateItem(container, position);
        this.fragments.put(position, fragment);
        return fragment;
    }

    /**
     * A NullPointerException raised while the parent restores its state is logged rather than
     * thrown, and the pager continues.
     */
    public void restoreState(Parcelable state, ClassLoader loader) {
        try {
            super.restoreState(state, loader);
        } catch (NullPointerException e) {
            Logger.log("Unhandled NPE, carrying on for now");
            Logger.logError(e);
        }

    }
}
