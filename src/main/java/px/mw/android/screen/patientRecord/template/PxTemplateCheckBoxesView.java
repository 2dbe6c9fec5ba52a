/*
 * Shows a variable list of Read code check boxes built from the entity's choices, and treats the
 * ticked codes as its value. The child check boxes are the only store of the selection.
 * getSelectedReadCodes walks them to collect ticked codes for save, hasData, state saving and
 * getComponentReadCodes. setSelectedReadCodes ticks each child whose code is in a given list.
 * Saving writes one entry per ticked code with the shared event and notes.
 */
package px.mw.android.screen.patientRecord.template;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.HashMap;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxCheckBox;

import tpp.ChoiceItem;
import tpp.ComponentData;
import tpp.ComponentValidation;
import tpp.DataSource;
import tpp.ItemList;
import tpp.ReadCode;
import tpp.ReadCodeListEntity;
import tpp.TaskType;
import tpp.TemplateValue;

public final class PxTemplateCheckBoxesView extends PxTemplateComponentView implements DataSource, ComponentData, ComponentValidation {

	public PxTemplateCheckBoxesView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	protected void refreshView() {
		// Manually set up the items as the item count is variable
		ViewGroup checkBoxesView = this.getViewCheckBoxes();

		// One check box is created per choice from getChoices(false), and this view listens on
		// each one's inner input.
		ItemList<ChoiceItem<String, String>> readCodeItems = this.getEntityReadCodeList().getChoices(false);
		for (int i = 0; i < readCodeItems.size(); i++) {
			PxReadCodeCheckBox checkBox = this.createCheckBox(readCodeItems.get(i));
			checkBoxesView.addView(checkBox);
			PxCheckBox input = (PxCheckBox)checkBox.findViewById(R.id.pxtemplatecheckboxescheckboxview_check_box);
			input.addDataListener(this);
		}
	}

	@Override
	protected void loadValues(TaskType task, HashMap<String, TemplateValue> values) {
		// Every key in the consultation values is offered. Keys with no matching check box simply
		// tick nothing.
		ItemList<String> readCodes = new ItemList<String>(values.keySet());
		this.setSelectedReadCodes(readCodes);
	}

	// ///////////////////////////////////////////////////////////
	/// 
	///   Saving
	/// 
	// ///////////////////////////////////////////////////////////
	@Override
	public void save(TaskType task) {
		// For example, ticked codes A and C give two save calls in child order, both with the same
		// event and notes.
		ItemList<String> selectedReadCodes = this.getSelectedReadCodes();
		for (int i = 0; i < selectedReadCodes.size(); i++) {
			String selectedReadCode = selectedReadCodes.get(i);
			this.getEntityReadCodeList().save(super.getDEvent(), task, selectedReadCode, super.getNotes());
		}
	}

	@Override
	public boolean hasData() {
		ItemList<String> selectedReadCodes = this.getSelectedReadCodes();
		return !selectedReadCodes.isEmpty();
	}

	// ///////////////////////////////////////////////////////////
	/// 
	///   State
	/// 
	// ///////////////////////////////////////////////////////////
	@Override
	protected void saveState(Bundle outState) {
		// putStringArrayList accepts the ItemList directly, so the codes are stored as a string
		// array list under this key.
		outState.putStringArrayList("px.mw.android.template_check_boxes.bundle_selected_read_codes", this.getSelectedReadCodes());
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		// Restoring works by ticking children, so the check boxes must already exist from
		// refreshView when this runs.
		ItemList<String> selectedReadCodes = new ItemList<String>(savedInstanceState.getStringArrayList("px.mw.android.template_check_boxes.bundle_selected_read_codes"));
		this.setSelectedReadCodes(selectedReadCodes);
	}

	// ///////////////////////////////////////////////////////////
	/// 
	///   UI creation
	/// 
	// ///////////////////////////////////////////////////////////
	private PxReadCodeCheckBox createCheckBox(ChoiceItem<String, String> readCodeItem) {
		PxReadCodeCheckBox checkBox = new PxReadCodeCheckBox(this.getContext());
		checkBox.setChoiceItem(readCodeItem);
		return checkBox;
	}

	private ItemList<String> getSelectedReadCodes() {
		ItemList<String> selectedReadCodes = new ItemList<String>();

		ViewGroup checkBoxesView = this.getViewCheckBoxes();
		for (int i = 0; i < checkBoxesView.getChildCount(); i++) {
			// The cast requires the container to hold only PxReadCodeCheckBox views.
			PxReadCodeCheckBox child = (PxReadCodeCheckBox)checkBoxesView.getChildAt(i);
			if (child.getReadCodeSelected()) {
				selectedReadCodes.add(child.getReadCode());
			}
		}

		return selectedReadCodes;
	}

	private void setSelectedReadCodes(ItemList<String> selectedReadCodes) {
		ViewGroup checkBoxesView = this.getViewCheckBoxes();
		for (int i = 0; i < checkBoxesView.getChildCount(); i++) {
			PxReadCodeCheckBox child = (PxReadCodeCheckBox)checkBoxesView.getChildAt(i);
			// Every child is set, so codes missing from the list are unticked, and an empty list
			// clears them all.
			child.setReadCodeSelected(selectedReadCodes.contains(child.getReadCode()));
		}
	}

	// ///////////////////////////////////////////////////////////
	/// 
	///   Data accessors
	/// 
	// ///////////////////////////////////////////////////////////

	@Override
	public float getComponentValue() {
		// -1.0 is returned whatever the selection, unlike the single check box, which reports 1.0
		// or 0.0.
		return -1.0F;
	}

	@Override
	public ItemList<ReadCode> getComponentReadCodes() {
		// Built from the ticked codes on each call, so the result follows the current ticks.
		return ReadCode.ofAll((Collection<String>) this.getSelectedReadCodes());
	}

	@Override
	public ItemList<String> getValidationErrors() {
		return null;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	protected boolean getAllowMultipleDiagnosis() {
		return true;
	}

	@Override
	public long getComparator() {
		return 4L;
	}

	private ReadCodeListEntity getEntityReadCodeList() {
		return (ReadCodeListEntity)this.getEntity();
	}

	private ViewGroup getViewCheckBoxes() {
		return (ViewGroup)this.findViewById(R.id.pxtemplatecheckboxesview_view_readcodes);
	}

	@Override
	public void clearValues() {
		// Every child is unticked first, then pullValue is called on each inner input.
		this.setSelectedReadCodes(new ItemList<String>());

		ViewGroup checkBoxesView = this.getViewCheckBoxes();
		for (int i = 0; i < checkBoxesView.getChildCount(); i++) {
			PxReadCodeCheckBox child = (PxReadCodeCheckBox)checkBoxesView.getChildAt(i);
			PxCheckBox input = (PxCheckBox)child.findViewById(R.id.pxtemplatecheckboxescheckboxview_check_box);
			input.pullValue();
		}
	}

	@Override
	public void setDisabled(boolean isDisabled) {
		ViewGroup checkBoxesView = this.getViewCheckBoxes();
		for (int i = 0; i < checkBoxesView.getChildCount(); i++) {
			PxReadCodeCheckBox child = (PxReadCodeCheckBox)checkBoxesView.getChildAt(i);
			PxCheckBox input = (PxCheckBox)child.findViewById(R.id.pxtemplatecheckboxescheckboxview_check_box);
			// Only the inner inputs and this view change state; the row views that hold the inputs
			// are left as they are.
			input.setEnabled(!isDisabled);
		}
		this.setEnabled(!isDisabled);
	}

}
