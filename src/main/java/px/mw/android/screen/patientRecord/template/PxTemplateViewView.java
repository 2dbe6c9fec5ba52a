/*
 * Shows a named patient record view inside a template. refreshView adds a PatientRecordWidget as a
 * child, and loadEntity builds a DisplayModel from the entity's view name and passes it with the
 * task type to that widget. The template holds no fields of its own.
 */
package px.mw.android.screen.patientRecord.template;

import android.content.Context;
import android.util.AttributeSet;

import px.mw.android.screen.patientRecord.PatientRecordWidget;

import tpp.TaskType;
import tpp.Log;
import tpp.DisplayModel;
import tpp.TemplateEntity;
import tpp.TemplateView;

public class PxTemplateViewView extends PxTemplateDisplayView
{
	private PatientRecordWidget patientRecordWidget = null;

	public PxTemplateViewView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void refreshView()
	{
		// Each refresh creates a new widget and adds it as another child; loadEntity displays into
		// the latest one.
		patientRecordWidget = new PatientRecordWidget(getContext());
		addView(patientRecordWidget);
	}

	@Override
	public void loadEntity(TemplateEntity ryc, TaskType tt)
	{
		// The base load comes first, and display then needs patientRecordWidget to have been
		// created by refreshView, or the call below fails.
		super.loadEntity(ryc, tt);
		
		TemplateView view = (TemplateView) ryc;
		DisplayModel displayModel = DisplayModel.create(view.getViewName(), 2);
		patientRecordWidget.display(displayModel, tt);
	}

	@Override
	public int getFieldCount()
	{
		// The embedded view holds no template fields, so the count is zero.
		return 0;
	}

	@Override
	public String getComponentDescription()
	{
		Log.notImplemented();
		return null;
	}
}
