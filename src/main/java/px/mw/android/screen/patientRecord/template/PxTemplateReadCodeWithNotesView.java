/*
 * Records a read code whose only input is free-text notes in an edit text. hasData is true once
 * the notes are non-blank, and save passes those notes with the task type and event date to the
 * entity. There is no loaded or saved state of its own, no validation errors, and the field is
 * never mandatory.
 */
package px.mw.android.screen.patientRecord.template;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import java.util.HashMap;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxEditText;

import tpp.DataSource;
import tpp.ItemList;
import tpp.ObjectUtils;
import tpp.TaskType;
import tpp.EnteredValue;
import tpp.TemplateReadCodeWithNotes;
import tpp.ClearableComponent;

public final class PxTemplateReadCodeWithNotesView extends PxTemplateComponentView implements DataSource, ClearableComponent
{
	public PxTemplateReadCodeWithNotesView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void refreshView()
	{
		// nothing to do here
	}

	@Override
	protected void loadValues(TaskType tt, HashMap<String, EnteredValue> ueds)
	{
	}

	@Override
	public boolean hasData()
	{
		// Notes of only whitespace count as no data.
		return !ObjectUtils.isBlank(getNotes());
	}

	@Override
	public ItemList<String> getValidationErrors()
	{
		// A null list means there are no errors to report.
		return null;
	}

	@Override
	public boolean isMandatory()
	{
		// Never mandatory, so leaving the notes empty is accepted.
		return false;
	}

	@Override
	public void save(TaskType tt)
	{
		getEntityReadCodeWithNotes().save(getNotes(), tt, getDEvent());
	}

	@Override
	protected void saveState(Bundle savedInstanceState)
	{
	}

	@Override
	protected void restoreState(Bundle savedInstanceState)
	{
	}

	private TemplateReadCodeWithNotes getEntityReadCodeWithNotes()
	{
		return (TemplateReadCodeWithNotes) this.getEntity();
	}

	@Override
	public void clearValues()
	{
		PxEditText pxEditText = (PxEditText)findViewById(R.id.pxtemplatereadcodewithnotesview_edittext);
		// The notes are set to an empty string, not null, before the edit text is reset.
		setNotes("");
		pxEditText.reset();
	}

	@Override
	public void setDisabled(boolean disabled)
	{
		PxEditText pxEditText = (PxEditText)findViewById(R.id.pxtemplatereadcodewithnotesview_edittext);
		pxEditText.setEnabled(!disabled);
		setEnabled(!disabled);
	}
}
