/*
 * A grid page fragment whose column count, cell adapter and click listener come from its
 * constructor and are applied to the inflated GridView once the view exists. Made with the
 * no-argument constructor, it keeps numColumns at -1 and has no adapter or listener.
 */
package px.mw.android.screen.widget;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.PxBaseFragment;

public class GridPageFragment extends PxBaseFragment {
    private int numColumns = -1;
    private LayoutArrayAdapter pageAdapter = null;
    private AdapterView.OnItemClickListener itemClickListener = null;

    public GridPageFragment() {
    }

    public LayoutArrayAdapter getPageAdapter() {
        return this.pageAdapter;
    }

    /**
     * The settings are applied here, not when the fragment is constructed, because the GridView
     * exists only after the layout has been inflated.
     */
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GridView gridView = (GridView)view.findViewById(R.id.pxgridview);
        gridView.setNumColumns(this.numColumns);
        gridView.setAdapter(this.pageAdapter);
        gridView.setOnItemClickListener(this.itemClickListener);
    }

    public int getLayoutResourceId() {
        return R.layout.pxgridview;
    }

    public int getTitleId() {
        return R.string.grid_widget;
    }

    public GridPageFragment(int numColumns, LayoutArrayAdapter pageAdapter, AdapterView.OnItemClickListener itemClickListener) {
        this.numColumns = numColumns;
        this.pageAdapter = pageAdapter;
        this.itemClickListener = itemClickListener;
    }
}
