/*
 * Shows a template field for one number, with optional lower and upper bounds, each tied to a
 * PxEditDouble and labelled with the entity's units. The three values live in nullable Double
 * fields, which are filled from stored entries by loadValues, kept across recreation by saveState
 * and restoreState, checked by getValidationErrors, and written by save. refreshView sets decimal
 * places, shows or hides the bounds group, and registers this view on the value editor. Listeners
 * added to this view are told of changes when the value editor is registered with it, through
 * onValueListenerAdded and notifyChanged.
 */
package px.mw.android.screen.patientRecord.template;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxEditDouble;
import px.mw.android.screen.widget.PxGroup;
import px.mw.android.util.BundleStore;

import tpp.ObjectUtils;
import tpp.Log;
import tpp.ItemList;
import tpp.ReadCode;
import tpp.DataChangeListener;
import tpp.DataSource;
import tpp.TaskType;
import tpp.UiComponent;
import tpp.EnteredValue;
import tpp.Yardstick;
import tpp.TemplateNumeric;
import tpp.ListenerList;
import tpp.ClearableComponent;
import tpp.ComparableComponent;
import tpp.AppSettings;
import tpp.NumberValidator;
import tpp.MathUtils;

public class PxTemplateNumericView extends PxTemplateComponentView implements UiComponent, DataSource, ClearableComponent, ComparableComponent
{
	/**
	 * Null means no value; hasData, validation and clearValues all treat null as not entered.
	 */
	private Double numericValue = null;
	private Double lowerBound = null;
	private Double upperBound = null;
	
	/**
	 * Holds the DataChangeListeners added through addListener; notifyChanged fires them all.
	 */
	ListenerList listeners = new ListenerList(this);

	public PxTemplateNumericView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void refreshView()
	{
		TemplateNumeric entity = getEntityNumeric();

		setUnitsText(entity.getUnits());

		PxEditDouble pxEditLowerBound = (PxEditDouble) findViewById(R.id.pxtemplatenumeticview_lowerbound);
		PxEditDouble pxEditUpperBound = (PxEditDouble) findViewById(R.id.pxtemplatenumeticview_upperbound);
		PxEditDouble pxEditNumericValue = (PxEditDouble) findViewById(R.id.pxtemplatenumeticview_numericvalue);

		// Decimal places for the editors come from the yardstick, not from the entity; if no
		// yardstick matches, the editors keep their own setting.
		Yardstick yardstick = Yardstick.forId(entity.getYardstickId());
		
		if (yardstick != null)
		{
			short ds = yardstick.getDecimalPlaces();
			pxEditLowerBound.setDecimalPlaces(ds);
			pxEditUpperBound.setDecimalPlaces(ds);
			pxEditNumericValue.setDecimalPlaces(ds);
		}

		// The bounds group shows only when bounds entry is on in the app settings and this entity
		// allows bounds; otherwise it is GONE and takes no space.
		int visibility = View.GONE;
		
		if (AppSettings.isBoundsEntryEnabled() && entity.isBoundsAllowed())
		{
			visibility = View.VISIBLE;
		}
		
		((PxGroup) findViewById(R.id.pxtemplatenumericview_group_bounds)).setVisibility(visibility);

		// Each refresh adds this view as a listener on the value editor, which leads to
		// onValueListenerAdded and so to notifyChanged.
		pxEditNumericValue.addListener(this);
	}

	private void setUnitsText(String units)
	{
		((PxTextView) findViewById(R.id.pxtemplatenumeticview_units_value)).setText(units);
		((PxTextView) findViewById(R.id.pxtemplatenumeticview_units_upper)).setText(units);
		((PxTextView) findViewById(R.id.pxtemplatenumeticview_units_lower)).setText(units);
	}

	@Override
	protected void loadValues(TaskType tt, HashMap<String, EnteredValue> ueds)
	{
		TemplateNumeric entity = getEntityNumeric();
		// Only one stored entry is read: the first that the ItemList yields from the map's values.
		// If none is returned, all three fields keep their current values.
		EnteredValue ued = new ItemList<EnteredValue>(ueds.values()).getFirst();
		int decimalPlaces = (int) entity.getDecimalPlaces();
		
		if (ued != null)
		{
			float numericValueFloat = ued.getNumericValue();
			
			// A stored numeric value equal to Float.MIN_VALUE is treated as absent and leaves
			// numericValue unchanged; the bounds use null for absent instead.
			if (numericValueFloat != Float.MIN_VALUE)
			{
				// Values are rounded to the entity's decimal places, so with 1 place a stored
				// 37.46 becomes 37.5.
				numericValue = MathUtils.round(numericValueFloat, decimalPlaces);
			}

			Float lowerBoundFloat = ued.getLowerBound();
			
			if (lowerBoundFloat != null)
			{
				lowerBound = MathUtils.round(lowerBoundFloat, decimalPlaces);
			}

			Float upperBoundFloat = ued.getUpperBound();
			
			if (upperBoundFloat != null)
			{
				upperBound = MathUtils.round(upperBoundFloat, decimalPlaces);
			}
		}
	}

	@Override
	public ItemList<String> getValidationErrors()
	{
		ItemList<String> errors = new ItemList<String>();

		// check numbers makes sense
		if (lowerBound != null && upperBound != null && lowerBound > upperBound)
		{
			errors.add(getContext().getString(R.string.pxtemplatenumericview_lowerboundlargerthanupper));
		}

		// Bounds cannot be saved without a value: a lower bound of 2 with no number adds an error.
		if (numericValue == null && (lowerBound != null || upperBound != null))
		{
			errors.add(getContext().getString(R.string.pxtemplatenumericview_nonumericwithbounds));
		}

		PxEditDouble pxEditNumericValue = (PxEditDouble) findViewById(R.id.pxtemplatenumeticview_numericvalue);

		// ensure it's a valid number
		checkRange(errors, pxEditNumericValue.getTextAsString());

		// ensure upper and lower bounds are valid numbers if specified
		if (getEntityNumeric().isBoundsAllowed())
		{
			checkRange(errors, ObjectUtils.asString(lowerBound));
			checkRange(errors, ObjectUtils.asString(upperBound));
		}

		return errors;
	}

	/**
	 * Appends at most one error for the given text, using the entity's minimum and maximum, its
	 * decimal places and a number type taken from the units string.
	 */
	private void checkRange(ItemList<String> errors, String string)
	{
		TemplateNumeric entity = getEntityNumeric();
		
		double upperLimit = entity.getMaximum();
		double lowerLimit = entity.getMinimum();
		
		double bottom;
		double top;
		
		// -1 means no limit
		if (lowerLimit == -1.0)
		{
			bottom = -Double.MAX_VALUE;
		}
		else
		{
			bottom = lowerLimit;
		}
		
		// Likewise, a maximum of -1 lifts the upper limit to Double.MAX_VALUE.
		if (upperLimit == -1)
		{
			top = Double.MAX_VALUE;
		}
		else
		{
			top = upperLimit;
		}
		
		int decimalPlaces = (int) entity.getDecimalPlaces();
		
		String error = NumberValidator.validate(string, bottom, top, getTypeFromUnits(), decimalPlaces);
		
		if (error != null)
		{
			errors.add(error);
		}
	}

	private int getTypeFromUnits()
	{
		TemplateNumeric ryc = getEntityNumeric();
		String units = ryc.getUnits();
		
		return NumberValidator.getTypeFromUnits(units);
	}

	@Override
	public void save(TaskType tt)
	{
		// Values are narrowed from double to float for storage; a missing bound is passed on as
		// null.
		float num = numericValue.floatValue();
		Float lower = (lowerBound != null ? lowerBound.floatValue() : null);
		Float upper = (upperBound != null ? upperBound.floatValue() : null);

		// save the result
		getEntityNumeric().save(getNotes(), tt, getDEvent(), num, -1L, lower, upper);
	}

	@Override
	protected void saveState(Bundle savedInstanceState)
	{
		// Each field uses its own key; restoreState must read the same three keys.
		BundleStore.putDouble(numericValue, "px.mw.android.template_numeric.bundle_template_numeric_numeric_value", savedInstanceState);
		BundleStore.putDouble(lowerBound, "px.mw.android.template_numeric.bundle_template_numeric_lower_bound", savedInstanceState);
		BundleStore.putDouble(upperBound, "px.mw.android.template_numeric.bundle_template_numeric_upper_bound", savedInstanceState);
	}

	@Override
	protected void restoreState(Bundle savedInstanceState)
	{
		numericValue = BundleStore.getDouble("px.mw.android.template_numeric.bundle_template_numeric_numeric_value", savedInstanceState);
		lowerBound = BundleStore.getDouble("px.mw.android.template_numeric.bundle_template_numeric_lower_bound", savedInstanceState);
		upperBound = BundleStore.getDouble("px.mw.android.template_numeric.bundle_template_numeric_upper_bound", savedInstanceState);
	}

	public TemplateNumeric getEntityNumeric()
	{
		return (TemplateNumeric) getEntity();
	}

	public Double getNumericValue()
	{
		return numericValue;
	}

	public void setNumericValue(Double numericValue)
	{
		this.numericValue = numericValue;
	}

	public Double getLowerBound()
	{
		return lowerBound;
	}

	public void setLowerBound(Double lowerBound)
	{
		this.lowerBound = lowerBound;
	}

	public Double getUpperBound()
	{
		return upperBound;
	}

	public void setUpperBound(Double upperBound)
	{
		this.upperBound = upperBound;
	}

	@Override
	public String getComponentDescription()
	{
		String description = getEntityReadCode().getTerm();
		
		if (ObjectUtils.isEmpty(description))
		{
			description = getEntityNumeric().getName();
		}

		return description;
	}

	@Override
	public boolean hasData()
	{
		// Any one of the three values counts as data, so a bound on its own makes hasData true.
		return (numericValue != null || lowerBound != null || upperBound != null);
	}

	@Override
	public void clearValues()
	{
		numericValue = null;
		lowerBound = null;
		upperBound = null;

		PxEditDouble lower = (PxEditDouble) findViewById(R.id.pxtemplatenumeticview_lowerbound);
		PxEditDouble upper = (PxEditDouble) findViewById(R.id.pxtemplatenumeticview_upperbound);
		PxEditDouble value = (PxEditDouble) findViewById(R.id.pxtemplatenumeticview_numericvalue);
		
		// Fields and editors are both cleared, so the model and the screen agree afterwards.
		lower.reset();
		upper.reset();
		value.reset();
	}

	@Override
	public void setDisabled(boolean disabled)
	{
		PxEditDouble pxedLowerBound = (PxEditDouble) findViewById(R.id.pxtemplatenumeticview_lowerbound);
		PxEditDouble pxedUpperBound = (PxEditDouble) findViewById(R.id.pxtemplatenumeticview_upperbound);
		PxEditDouble pxedNumericValue = (PxEditDouble) findViewById(R.id.pxtemplatenumeticview_numericvalue);

		pxedLowerBound.setEnabled(!disabled);
		pxedUpperBound.setEnabled(!disabled);
		pxedNumericValue.setEnabled(!disabled);

		PxTextView unitsValue = (PxTextView) findViewById(R.id.pxtemplatenumeticview_units_value);
		PxTextView unitsLower = (PxTextView) findViewById(R.id.pxtemplatenumeticview_units_lower);
		PxTextView unitsUpper = (PxTextView) findViewById(R.id.pxtemplatenumeticview_units_upper);

		unitsValue.setEnabled(!disabled);
		unitsLower.setEnabled(!disabled);
		unitsUpper.setEnabled(!disabled);

		// Disables the view itself and the editors and unit labels, then drops focus so no
		// disabled editor keeps input.
		setEnabled(!disabled);

		clearFocus();
	}

	@Override
	public float getComponentValue()
	{
		return new Float(getNumericValue().doubleValue());
	}

	@Override
	public boolean isValid()
	{
		// Valid requires data as well as no errors, so an empty component is never valid.
		ItemList<String> errors = getValidationErrors();

		if (hasData() && ItemList.isNullOrEmpty(errors))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void onValueListenerAdded(UiComponent component)
	{
		PxEditDouble pxedNumericValue = (PxEditDouble) findViewById(R.id.pxtemplatenumeticview_numericvalue);
		
		// Only registration from the value editor fires this view's listeners; other components
		// pass straight to the base handler.
		if (component == pxedNumericValue)
		{
			notifyChanged();
		}

		super.onValueListenerAdded(component);
	}

	@Override
	public void notifyChanged()
	{
		listeners.fireChanged();
	}

	@Override
	public void reset()
	{
		Log.notImplemented();
	}

	@Override
	public void setSourceProperty(String p)
	{
		Log.notImplemented();
	}

	@Override
	public String getSourceProperty()
	{
		Log.notImplemented();
		return null;
	}

	@Override
	public void setSourceObject(DataSource s)
	{
		Log.notImplemented();
	}

	@Override
	public DataSource getSourceObject()
	{
		Log.notImplemented();
		return null;
	}

	@Override
	public void addListener(DataChangeListener l)
	{
		listeners.add(l);
	}

	@Override
	public void removeListener(DataChangeListener l)
	{
		listeners.remove(l);
	}

	@Override
	public boolean getDataSaved()
	{
		Log.notImplemented();
		return false;
	}

	@Override
	public short getComponentType()
	{
		Log.notImplemented();
		return 0;
	}

	@Override
	public long getComparator()
	{
		return 4L;
	}

	@Override
	public ItemList<ReadCode> getComponentReadCodes()
	{
		return null;
	}
}
