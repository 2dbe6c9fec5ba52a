/*
 * Lets the user pick one choice from a template read-code list through a radio button group,
 * keeping the chosen code string in one field. loadValues takes the selection from the keys of
 * stored entries, save passes it to the entity with the event date and notes, and saveState and
 * restoreState carry it in a Bundle. getComponentReadCodes turns the selection into a ReadCode for
 * comparison.
 */
package px.mw.android.screen.patientRecord.template;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import java.util.HashMap;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxRadioButtonGroup;

import tpp.ChoiceItem;
import tpp.DataSource;
import tpp.ItemList;
import tpp.ReadCode;
import tpp.TaskType;
import tpp.EnteredValue;
import tpp.TemplateReadCodeList;
import tpp.ClearableComponent;
import tpp.ComparableComponent;

public final class PxTemplateRadioButtonView extends PxTemplateComponentView implements DataSource, ClearableComponent, ComparableComponent
{
	/**
	 * The code string of the selected choice; null means nothing is selected, and then hasData is
	 * false.
	 */
	private String readCodeSelection = null;

	public PxTemplateRadioButtonView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void refreshView()
	{
		ItemList<ChoiceItem<String, String>> choices = getEntityReadCodeList().getChoices(false);
		PxRadioButtonGroup pxRadioButtonGroup = (PxRadioButtonGroup) findViewById(R.id.pxtemplatecomponent_radio_button);
		// Choices come from the entity, with false passed to both getChoices and setItems; this
		// view then listens to the group.
		pxRadioButtonGroup.setItems(choices, false);
		pxRadioButtonGroup.addListener(this);
	}

	@Override
	protected void loadValues(TaskType tt, HashMap<String, EnteredValue> ueds)
	{
		ItemList<String> ids = new ItemList<String>(ueds.keySet());
		// Selection comes from the map's keys, not its values: the first key the ItemList yields,
		// or whatever getFirst returns when the map is empty.
		String readCodeSelection = ids.getFirst();
		this.readCodeSelection = readCodeSelection;
	}

	@Override
	public boolean hasData()
	{
		return (readCodeSelection != null);
	}

	@Override
	public ItemList<String> getValidationErrors()
	{
		// A null list means no errors here, and isValid likewise always returns true.
		return null;
	}

	@Override
	public void save(TaskType tt)
	{
		TemplateReadCodeList entity = getEntityReadCodeList();
		entity.save(getDEvent(), tt, readCodeSelection, getNotes());
	}

	@Override
	protected void saveState(Bundle savedInstanceState)
	{
		// The same key is read back in restoreState; a missing entry there gives a null selection.
		savedInstanceState.putString("px.mw.android.template_radio_buttons.bundle_read_code_selection", readCodeSelection);
	}

	@Override
	protected void restoreState(Bundle savedInstanceState)
	{
		readCodeSelection = savedInstanceState.getString("px.mw.android.template_radio_buttons.bundle_read_code_selection");
	}

	private TemplateReadCodeList getEntityReadCodeList()
	{
		return (TemplateReadCodeList) this.getEntity();
	}

	public String getReadCodeSelection()
	{
		return readCodeSelection;
	}

	public void setReadCodeSelection(String readCodeSelection)
	{
		this.readCodeSelection = readCodeSelection;
	}

	@Override
	public void clearValues()
	{
		readCodeSelection = null;
		PxRadioButtonGroup pxRadioButtonGroup = (PxRadioButtonGroup) findViewById(R.id.pxtemplatecomponent_radio_button);
		// The field and the radio group are both cleared so the screen and the model agree.
		pxRadioButtonGroup.reset();
	}

	@Override
	public void setDisabled(boolean disabled)
	{
		PxRadioButtonGroup pxRadioButtonGroup = (PxRadioButtonGroup) findViewById(R.id.pxtemplatecomponent_radio_button);
		pxRadioButtonGroup.setEnabledOrDisabled(!disabled);
		setEnabled(!disabled);
	}

	@Override
	public float getComponentValue()
	{
		// This component has no numeric value; a fixed -1 is returned.
		return -1;
	}

	@Override
	public boolean isValid()
	{
		return true;
	}

	@Override
	public long getComparator()
	{
		return 4L;
	}
	
	@Override
	public ItemList<ReadCode> getComponentReadCodes()
	{
		// With no selection, null is passed to ItemList.of rather than looking up a code.
		String readCodeCode = getReadCodeSelection();
		ReadCode readCode = null;
		
		if (readCodeCode != null)
		{
			readCode = ReadCode.forCode(readCodeCode);
		}
		
		return ItemList.of(readCode);
	}
}
