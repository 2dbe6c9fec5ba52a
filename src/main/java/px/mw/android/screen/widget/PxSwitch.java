/*
 * A Material switch bound to a boolean source property through a ViewDataConnectAdapter. Every
 * change to the checked state is saved through the binding, and loading sets the checked state
 * from the binding's value. Listener, source object and source property calls go to the binding;
 * visibility and enabled state go through the arch ViewUtils helpers.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.preference.R;

import com.google.android.material.switchmaterial.SwitchMaterial;

import px.mw.android.screen.PxBaseFragment;
import px.mw.android.screen.util.ViewUtils;

import app.clinical.FilterChangeListener;
import app.clinical.LabelledView;
import app.clinical.Marker;
import app.clinical.SourcePropertyBinder;

public final class PxSwitch extends SwitchMaterial
implements	FragmentHost, 
			LabelledView, 
			CompoundButton.OnCheckedChangeListener {

	/**
	 * Owns the source object, source property, page factory and data listeners for this switch.
	 */
	private ViewDataConnectAdapter binding = new ViewDataConnectAdapter(this);

	public PxSwitch(Context context) {
		this(context, null);
	}

	
	@Override
	public void addDataListener(FilterChangeListener listener) {
		binding.addListener(listener);
	}


	@Override
	public void setPageFactory(PxBaseFragment fragment) {
		binding.setPageFactory(fragment);
	}


	/**
	 * Unboxing requires loadData to return a non-null Boolean. When setChecked changes the state,
	 * onCheckedChanged fires and saves the loaded value straight back.
	 */
	@Override
	public void loadChoiceFromSource() {
		setChecked((boolean) binding.loadData());
	}


	@Override
	public SourcePropertyBinder getDataConnectAdapter() {
		return binding;
	}


	@Override
	public short getComponentType() {
		return 1;
	}


	public CharSequence getLabelText() {
		return getText();
	}


	@Override
	public boolean getPxEnabled() {
		return android.screen.arch.ViewUtils.isViewEnabled(this);
	}


	@Override
	public boolean getDataSaved() {
		return true;
	}


	@Override
	public Marker getSourceObject() {
		return binding.getSourceObject();
	}


	@Override
	public String getSourceProperty() {
		return binding.getSourceProperty();
	}


	@Override
	public boolean getVisible() {
		return android.screen.arch.ViewUtils.isVisible(this);
	}


	/**
	 * Fires for user taps and for programmatic setChecked alike, so every state change reaches the
	 * source.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		pushChoiceToSource();
	}


	@Override
	public void removeDataListener(FilterChangeListener listener) {
		binding.removeListener(listener);
	}


	@Override
	public void setLabelText(CharSequence label) {
		setText(label);
	}
	
	
	@Override
	public void setPxEnabled(boolean enabled) {
		android.screen.arch.ViewUtils.setEnabledRecursive(this, enabled);
	}


	@Override
	public void setSourceObject(Marker model) {
		binding.setSourceObject(model);
	}


	@Override
	public void setSourceProperty(String sourceProperty) {
		binding.setSourceProperty(sourceProperty);
	}


	@Override
	public void setVisible(boolean visibility) {
		android.screen.arch.ViewUtils.applyVisibility(this, visibility);
	}


	@Override
	public void pushChoiceToSource() {
		boolean checked = isChecked();
		binding.save(checked);
	}


	public PxSwitch(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.switchStyle);
	}

	/**
	 * In layout-editor edit mode neither the listener nor the XML source-property binding is set
	 * up. Outside it, the source property is read from the attributes only when attributes are
	 * given.
	 */
	public PxSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			setOnCheckedChangeListener(this);
			if (attrs != null) {
				ViewUtils.applySourceProperty(context, attrs, this);
			}
		}
	}



}
