/*
 * Constraint layout helper that, after the superclass step in a(layout), sets each view whose id
 * is in visibilityById to its stored visibility. Setting the helper's own visibility discards the
 * stored map.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import tpp.ItemList;
import tpp.ValueMap;

/**
 * Constraint layout helper that re-applies stored visibilities to views by id after layout.
 */
public class PxGroup extends androidx.constraintlayout.widget.d {

    /**
     * Keyed by view id, holding View visibility values.
     */
    private ValueMap<Integer, Integer> visibilityById = new ValueMap<Integer, Integer>();

    public PxGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Replacing the map drops every stored visibility, so later calls to a(layout) only run
        // the superclass step.
        visibilityById = new ValueMap<Integer, Integer>();
    }

    @Override
    public void a(ConstraintLayout layout) {
        super.a(layout);

        ItemList<Integer> ids = visibilityById.keys();
        for (int i = 0, size = ids.size(); i < size; i++) {
            int id = ids.getInt(i);
            View view = layout.a(id);
            // Ids that have no matching view in the layout are skipped.
            if (view != null) {
                view.setVisibility(visibilityById.get(id).intValue());
            }
        }
    }

}
