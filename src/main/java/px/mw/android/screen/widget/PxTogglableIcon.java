package px.mw.android.screen.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.PxEntryFragment;

import tpp.AttrReader;
import tpp.DataChangeListener;
import tpp.DataSource;
import tpp.DrawableResolver;

/**
 * A toggle icon whose state is bound to a source property
 */
public class PxTogglableIcon
		extends ToggleButton
		implements View.OnClickListener, SourceComponent {

	private SourceBinding binding = new SourceBinding(this);
	/**
	 * Kept apart from isChecked; only this field is pushed, pulled and used to pick the icon.
	 */
	private boolean state = false;

	/** The reference to the resource to be used for the toggle icon off state */
	private int offIconRes = -1;
	/** The reference to the resource to be used for the toggle icon on state */
	private int onIconRes = -1;

	public PxTogglableIcon(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.PxToggleButtonStyle);
	}

	public PxTogglableIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			boolean enableListener = AttrReader.getBoolean(
					context,
					attrs,
					R.attr.enableListener,
					true);
			// When enableListener is false, clicks do not flip the state or write to the source.
			if(enableListener){
				this.setOnClickListener(this);
			}
			AttrReader.applyAttributes(context, attrs, this);

			// ---- On/Off icons ----
			offIconRes = AttrReader.getReference(
					context,
					attrs,
					R.attr.setOffIcon);
			onIconRes = AttrReader.getReference(
					context,
					attrs,
					R.attr.setOnIcon);
		}
		updateBackground();
		// Clear content to make it just be an icon
		setTextOn("");
		setTextOff("");
	}

	// ----------------------------------------------------------------------------------
	// onClick
	// ----------------------------------------------------------------------------------

	@Override
	public void onClick(View view) {
		// Flips first, so the source gets the new state; pushValue also redraws the icon.
		state = !state;
		pushValue();
	}

	private void updateBackground(){
		if(state){
			setBackgroundDrawable(DrawableResolver.getDrawable(onIconRes));
		}
		else{
			setBackgroundDrawable(DrawableResolver.getDrawable(offIconRes));
		}
	}

	// ----------------------------------------------------------------------------------
	// Data binding and other operations
	// ----------------------------------------------------------------------------------

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		// Pull runs before push, so the view takes the source's state (its own is not saved) and
		// the icon is redrawn from it.
		pullValue();
		pushValue();
	}

	@Override
	public void setValidator(PxEntryFragment validator) {
        binding.setValidator(validator);
	}

    @Override
    public void setSourceObject(DataSource dataSource) {
        binding.setSourceObject(dataSource);
    }

	@Override
	public DataSource getSourceObject() {
        return binding.getSourceObject();
	}

	@Override
	public void addDataListener(DataChangeListener dataChangeListener) {
        binding.addListener(dataChangeListener);
	}

	@Override
	public void removeDataListener(DataChangeListener dataChangeListener) {
        binding.removeListener(dataChangeListener);
	}

	@Override
	public void pushValue() {
        binding.setValue(state);
        updateBackground();
	}

	@Override
	public void pullValue() {
        // The source must hold a non-null Boolean, or unboxing throws.
        this.state = (Boolean) binding.getValue();
        updateBackground();
	}


	@Override
	public String getSourceProperty() {
		return binding.getPropertyName();
	}

	@Override
	public void setSourceProperty(String propertyName) {
		binding.setPropertyName(propertyName);
	}

	public boolean getState() {
		return state;
	}

	/**
	 * Does not push to the source or redraw the icon; call pushValue for that.
	 */
	public void setState(boolean state) {
		this.state = state;
	}

	@Override
    public short getComponentType() {
        return 1;
    }

	@Override
	public boolean getDataSaved() {
		return true;
	}
}
