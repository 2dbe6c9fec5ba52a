/*
 * Records a read code with an event date, picked in a date selector whose past, future and clear
 * options come from the entity. The date itself is the event date held by the base view, reached
 * through getDEvent and setDEvent. Validation refuses future dates when the entity forbids them,
 * hasData checks that the date is set, and save sends notes, task type and date to the entity.
 */
package px.mw.android.screen.patientRecord.template;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import java.util.HashMap;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.PxActivity;
import px.mw.android.screen.widget.PxDateSelector;
import px.mw.android.screen.widget.PxDateTimeSelector;

import tpp.DataSource;
import tpp.EventDateTime;
import tpp.ItemList;
import tpp.TaskType;
import tpp.EnteredValue;
import tpp.TemplateReadCodeWithDate;
import tpp.ClearableComponent;

public final class PxTemplateReadCodeWithDateView extends PxTemplateComponentView implements DataSource, ClearableComponent
{
	public PxTemplateReadCodeWithDateView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void refreshView()
	{
		// get entity
		TemplateReadCodeWithDate entity = getEntityReadCodeWithDate();
		
		// The selector is limited to what the entity permits, and the date may always be cleared.
		boolean allowPastDate = entity.isPastAllowed();
		boolean allowFutureDate = entity.isFutureAllowed();

		// get date selector
		PxDateSelector pxDateSelector = (PxDateSelector) findViewById(R.id.pxtemplatereadcodewithdateview_dateselector);
		
		pxDateSelector.setAllowPast(allowPastDate);
		pxDateSelector.setAllowFuture(allowFutureDate);
		pxDateSelector.setAllowClearDate(true);
	}

	@Override
	public ItemList<String> getValidationErrors()
	{
		ItemList<String> errors = new ItemList<String>();

		// check we can have a future date if we have one
		EventDateTime theDate = getDEvent();
		
		// Only a future date with futures disallowed is an error; past dates are not checked here.
		if (!getEntityReadCodeWithDate().isFutureAllowed() && theDate.isInFuture())
		{
			errors.add(getContext().getString(R.string.pxtemplatereadcodewithdateview_futuredatesnotallowed));
		}

		return errors;
	}

	@Override
	public void save(TaskType tt)
	{
		PxDateTimeSelector pxDateSelector = (PxDateTimeSelector) PxActivity.findView(this, R.id.pxtemplatereadcodewithdateview_dateselector);
		// The entity is saved with the notes, task type and the event date from the base view.
		getEntityReadCodeWithDate().save(getNotes(), tt, getDEvent());
	}

	@Override
	public boolean hasData()
	{
		PxDateSelector pxDateSelector = (PxDateSelector) findViewById(R.id.pxtemplatereadcodewithdateview_dateselector);
		
		// Data means the event date is set; the selector's own state is not consulted.
		return EventDateTime.isSet(getDEvent());
	}

	private TemplateReadCodeWithDate getEntityReadCodeWithDate()
	{
		return (TemplateReadCodeWithDate) getEntity();
	}

	@Override
	public void clearValues()
	{
		// The event date is cleared before the selector is reset, so hasData turns false.
		setDEvent(null);
		PxDateSelector pxedds = (PxDateSelector) findViewById(R.id.pxtemplatereadcodewithdateview_dateselector);
		pxedds.reset();
	}

	@Override
	public void setDisabled(boolean disabled)
	{
		PxDateSelector pxedds = (PxDateSelector) findViewById(R.id.pxtemplatereadcodewithdateview_dateselector);
		pxedds.setEnabled(!disabled);
		setEnabled(!disabled);
	}

	@Override
	protected boolean getForceDate()
	{
		// Tells the base view that this component always needs a date.
		return true;
	}

	// unused implemented abstract methods
	@Override
	protected void saveState(Bundle savedInstanceState) {}
	@Override
	protected void restoreState(Bundle savedInstanceState) {}
	@Override
	protected void loadValues(TaskType tt, HashMap<String, EnteredValue> ueds) {}
}
