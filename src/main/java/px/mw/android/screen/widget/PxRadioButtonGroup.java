/*
 * A radio group whose options are built at runtime from key/value items and whose checked option
 * is kept in step with a bound source property through a ViewDataConnectAdapter.
 * loadChoiceFromSource reads the stored value and checks the child whose data equals it;
 * pushChoiceToSource writes the checked child's data back. Options are either radio buttons or
 * toggle switches. The choice survives a save and restore of state because the bound value is
 * stored in a bundle next to the parent's state.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import px.mw.android.screen.PxBaseFragment;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.util.AppContextHelper;

import app.clinical.AppLogger;
import app.clinical.FilterChangeListener;
import app.clinical.KeyValueItem;
import app.clinical.Marker;
import app.clinical.SmartList;
import app.clinical.SourcePropertyBinder;

public final class PxRadioButtonGroup extends RadioGroup implements FragmentHost {

    /**
     * Binding between this view and its source object and property. The data, listener and
     * page-factory methods below all delegate to it.
     */
    private ViewDataConnectAdapter dataAdapter = new ViewDataConnectAdapter(this);

    /**
     * Set by setOptions. When true, the children are PxToggleButton, and loadChoiceFromSource also
     * sets their checked state directly.
     */
    private boolean useSwitchStyle = false;
    
    public PxRadioButtonGroup(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor two sample options are shown. Outside it, applySourceProperty reads
        // the binding from the XML attributes.
        addPreviewItems();
        if (!this.isInEditMode()) {
            ViewUtils.applySourceProperty(context, attrs, this);
        }
    }

    private void addPreviewItems() {
        if(this.isInEditMode()) {
            final SmartList<KeyValueItem<String, String>> options = new SmartList<>();
            options.add(new KeyValueItem<>("Test1", "test1"));
            options.add(new KeyValueItem<>("Test2", "test2"));
            this.setOptions(options, false);
        }
    }

    /**
     * Returns the view id of the child whose data equals the loaded value, or -1 when none match,
     * which makes check() clear the selection. If several match, the last one wins and the
     * duplicate is logged; for example, data "test2" with children test1 and test2 returns the id
     * of the second child. Every child must be a PxDataCheckable, as setOptions creates them.
     */
    private int getIdToCheck() {
        final Object data = dataAdapter.loadData();
        int check = -1;
        for(int id = 0; id < getChildCount(); id++) {
            final PxDataCheckable child = (PxDataCheckable) getChildAt(id);
            final Object child_data = child.getData();
            if(child_data.equals(data)) {
                if (check != -1) {
                    AppLogger.logInfo("Multiple checked for " + this.getSourceProperty() + ": " +  check + ", " + child.getId());
                }
                check = child.getId();
            }
        }
        return check;
    }

    /**
     * In a horizontal group each option gets zero width and weight 1, so the options share the row
     * equally; a vertical group shares the height the same way.
     */
    private RadioGroup.LayoutParams getLayoutParamsForOrientation() {
        if (this.getOrientation() == HORIZONTAL) {
            return new RadioGroup.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        }
        return new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
    }

    @Override
    public final void loadChoiceFromSource() {
        if (dataAdapter == null) {
          return;
        }
        final int idToCheck = getIdToCheck();
        this.check(idToCheck);
        // In switch style each toggle is also set directly: it is checked only when its id is the
        // one found, so at most one stays on.
        if (useSwitchStyle) {
          for (int i = 0; i < getChildCount(); ++i) {
            final PxDataCheckable child = (PxDataCheckable) this.getChildAt(i);
            child.setChecked(child.getId() == idToCheck);
          }
        }
        // Ends the check animations so that a loaded or restored choice appears at once.
        this.jumpDrawablesToCurrentState();
    }

    /**
     * Replaces every child with one button per item, in list order. The key becomes the button's
     * data, which loadChoiceFromSource compares, and the value's string form becomes its label.
     * All buttons share the same LayoutParams instance. Nothing is checked here, so the bound
     * value only shows after loadChoiceFromSource runs.
     */
    public <K, V> void setOptions(final SmartList<KeyValueItem<K, V>> optionsx, final boolean useSwitchStyle) {
        this.useSwitchStyle = useSwitchStyle;
        this.removeAllViews();
        final RadioGroup.LayoutParams params = getLayoutParamsForOrientation();
        for(int i = 0; i < optionsx.size(); i++) {
            final KeyValueItem<K, V> curr = optionsx.get(i);
            final PxDataCheckable pb;
            final CompoundButton button;
            if (useSwitchStyle) {
                final PxToggleButton switchForView = new PxToggleButton(this.getContext());
                pb = switchForView;
                button = switchForView;
            } else {
                final PxRadioButton radioForView = new PxRadioButton(this.getContext());
                pb = radioForView;
                button = radioForView;
            }
            final K data = curr.getKey();
            final String value = curr.getValue().toString();
            pb.setText(value);
            pb.setData(data);
            // The item's sort order is used as a drawable reference for the option's icon; -1
            // means no icon.
            final int drawableReference = curr.getSortOrder();
            if (drawableReference != -1) {
                pb.setIconReference(drawableReference);
            }
            // check(), getCheckedRadioButtonId and the lookup in pushChoiceToSource all work with
            // these generated ids.
            button.setId(View.generateViewId());
            // Inserting at index i keeps the children in list order.
            this.addView(button, i, params);
        }
    }

    @Override
    public void removeDataListener(final FilterChangeListener filterView) {
        dataAdapter.removeListener(filterView);
    }
    

    @Override
    public void setPageFactory(final PxBaseFragment pf) {
        dataAdapter.setPageFactory(pf);
    }

    @Override
 	public SourcePropertyBinder getDataConnectAdapter() {
        return dataAdapter;
    }

    @Override
    public Marker getSourceObject() {
        return dataAdapter.getSourceObject();
    }

    @Override
    public String getSourceProperty() {
        return dataAdapter.getSourceProperty();
    }

    @Override
    public void addDataListener(final FilterChangeListener filterView) {
       dataAdapter.addListener(filterView);
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        Parcelable superState;
        // Only a Bundle from onSaveInstanceState carries the saved value; any other Parcelable
        // goes straight to the superclass.
        if(state instanceof Bundle) {
            final Bundle bundle = (Bundle)state;
            final Object data = AppContextHelper.getBundleValue("px.mw.android.radiobuttongroup.data", bundle);
            // The restored value is written to the source first, because loadChoiceFromSource
            // reads it from there to pick the child to check.
            dataAdapter.save(data);
            this.loadChoiceFromSource();
            // The superclass state was nested under this key when saving and has to be unwrapped
            // before it is handed to super.
            superState = bundle.getParcelable("px.mw.android.radiobuttongroup.bundle");
            
        } else {
            superState = state;
        }
        super.onRestoreInstanceState(superState);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Bundle bundle = new Bundle();
        // The bound value is stored rather than the checked view id, because View.generateViewId
        // gives new ids each time the options are built.
        AppContextHelper.putObjectInBundle("px.mw.android.radiobuttongroup.data", dataAdapter.loadData(), bundle);
        bundle.putParcelable("px.mw.android.radiobuttongroup.bundle", super.onSaveInstanceState());
        return bundle;
    }
    
    /**
     * Checks the option whose label equals the given text, but only when nothing is checked yet.
     * performClick goes through the normal click path, so listeners fire. If no option matches,
     * the group is left unchanged.
     */
    public void setDefaultIfUnset(final String option) {
        if (this.getCheckedRadioButtonId() != -1) {
            return;
        }
        final int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            final PxDataCheckable check = (PxDataCheckable) this.getChildAt(i);
            if (check.getText().equals(option)) {
                check.performClick();
                return;
            }
        }
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        // Passes the new state to the touchable descendants the framework reports, so the option
        // buttons follow the group.
        final ArrayList<View> views = this.getTouchables();
        final int size = views.size();
        for (int i = 0; i < size; i++) {
            views.get(i).setEnabled(enabled);
        }
    }

    public void setEnabledOrDisabled(final boolean enabled) {
        // Sets the enabled state of each non-null child without changing the group's own state.
        for (int i = 0; i < this.getChildCount(); i++) {
            final View v = this.getChildAt(i);
        	if (v != null)
        		((PxRadioButton)v).setEnabled(enabled);
        }
    }

    @Override
    public void setSourceObject(final Marker marker) {
        dataAdapter.setSourceObject(marker);
    }

    @Override
    public void setSourceProperty(final String propertyName) {
        dataAdapter.setSourceProperty(propertyName);
    }

    @Override
    public void pushChoiceToSource() {
        if (dataAdapter == null) {
            return;
        }
        // getCheckedRadioButtonId returns -1 when nothing is checked, and findViewById then finds
        // no view, so the source keeps its previous value.
        final PxDataCheckable rb = ((PxDataCheckable)findViewById(getCheckedRadioButtonId()));
    	if(rb != null) {
    		final Object data = rb.getData();
    		dataAdapter.save(data);
    	}
    }
    
	@Override
	public short getComponentType() {
		return 2;
	}

	@Override
	public boolean getDataSaved() {
		return true;
    }
}
