/*
 * Hosts a form for recording a vaccination. The user picks a vaccine, then one of its parts and a
 * reason, and for one reason value an area as well. Widget listeners call back into this activity,
 * which keeps the chosen values in plain fields exposed through getters and setters. Picking a
 * vaccine reloads the part list, and toggling either switch resends both flags to the vaccine
 * search view. validate reports a missing vaccine or part, and submit hands the event time, part,
 * reason, area and notes to VaccEntrySaver.
 */
package px.mw.android.pat.screen.record;

import android.os.Bundle;
import android.view.View;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxSpinnerMk2;
import px.mw.android.screen.widget.PxSwitch;
import px.mw.android.screen.widget.PxTextInputLayout;
import px.mw.android.screen.widget.PxVaccAutoCompleteView;

import tpp.ChoiceItem;
import tpp.DataChangeListener;
import tpp.DataSource;
import tpp.EventDateTime;
import tpp.ItemList;
import tpp.Log;
import tpp.UiComponent;
import tpp.VaccEntrySaver;
import tpp.VaccPart;
import tpp.VaccSelectionListener;
import tpp.VaccineReference;

public final class PxSPatVaccEntryActivity extends 
		BaseFormActivity implements DataChangeListener, DataSource, 
		VaccSelectionListener {

	private boolean includeBranded = false;
	private boolean includeObsolete = false;
	private EventDateTime eventDateTime = null;
	private ChoiceItem<String, String> vacc = null;
	private VaccPart part = null;
	/**
	 * reason and area hold list keys, and 0 means none is chosen; area is forced back to 0
	 * whenever reason is anything other than 1.
	 */
	private long reason = 0L;
	private long area = 0L;
	private String notes = "";

	private PxVaccAutoCompleteView vaccView = null;
	private PxSpinnerMk2 partSpinner = null;
	private PxSwitch includeBrandedSwitch = null;
	private PxSwitch includeObsoleteSwitch = null;
	private PxSpinnerMk2 reasonSpinner = null;
	private PxTextInputLayout areaTextInputLayout = null;

	@Override
	public void onVaccSelected(Object vacc) {
		// Throws ClassCastException if the view passes anything other than a ChoiceItem; the
		// unchecked cast on the next line assumes String type parameters.
		ChoiceItem<?, ?> ci = (ChoiceItem<?, ?>)vacc;
		updatePartList((ChoiceItem<String, String>) ci);
	}

	@Override
	public void initViews(Bundle savedInstanceState) {
		vaccView = (PxVaccAutoCompleteView) 
				findView(R.id.pxspatvaccentryactivity_vacc);
		vaccView.setItemSelectedListener(this);
		partSpinner = (PxSpinnerMk2) 
				findView(R.id.pxspatvaccentryactivity_part);
		// The part list starts empty and stays empty until a vaccine is selected and
		// updatePartList fills it.
		partSpinner.setListData(new ItemList<>());
		ItemList<ChoiceItem<Long, String>> reasonsList = VaccineReference.getReasons();
		reasonSpinner = (PxSpinnerMk2)
				findView(R.id.pxspatvaccentryactivity_reason);
		reasonSpinner.setListData(reasonsList);
		// Only the reason spinner and the two switches report changes to this activity; the area
		// spinner gets no listener because nothing here reacts to it.
		reasonSpinner.addDataListener(this);
		ItemList<ChoiceItem<Long, String>> areaList = VaccineReference.getAreas();
		PxSpinnerMk2 areaSpinner = (PxSpinnerMk2)
				findView(R.id.pxspatvaccentryactivity_area);
		areaSpinner.setListData(areaList);
		includeBrandedSwitch = (PxSwitch) 
				findView(R.id.pxspatvaccentryactivity_includebranded);
		includeBrandedSwitch.addDataListener(this);
		includeObsoleteSwitch = (PxSwitch) 
				findView(R.id.pxspatvaccentryactivity_includeobsolete);
		includeObsoleteSwitch.addDataListener(this);
		areaTextInputLayout = (PxTextInputLayout)
				findView(R.id.pxspatvaccentryactivity_area_textinputlayout);
		// Runs the reason branch once at startup so the area field matches the initial reason:
		// with reason 0 the field is hidden and area is reset to 0. areaTextInputLayout must be
		// looked up before this call, or the branch would read a null field.
		onComponentChanged(reasonSpinner);
	}

	@Override
	public boolean validate() {
		// Both checks always run, so the missing-vaccine and missing-part errors can show together
		// rather than one at a time.
		boolean isValid = true;
		if (vacc == null) {
			isValid = false;
			PxTextInputLayout vaccilc = (PxTextInputLayout)
					findView(R.id.pxspatvaccentryactivity_vacc_textinputlayout);
			vaccilc.setErrorText(getString(R.string.missing_vacc));
		}
		if (part == null) {
			isValid = false;
			PxTextInputLayout partilc = (PxTextInputLayout)
					findView(R.id.pxspatvaccentryactivity_parts_textinputlayout);
			partilc.setErrorText(getString(R.string.missing_vacc_part));
		}
		return isValid;
	}

	@Override
	public boolean submit() {
		VaccEntrySaver.save(eventDateTime, part, reason, area, notes);
		return true;
	}

	/**
	 * A null choice yields an empty pickable list, which clears the parts of a previous vaccine;
	 * otherwise the parts are looked up by the choice's key.
	 */
	public void updatePartList(ChoiceItem<String, String> ci) {
		ItemList partItems = new ItemList<>();
		if (ci != null) {
			String biIdentifier = ci.getKey();
			partItems = VaccPart.getPartsForVacc(biIdentifier);
		}
		partSpinner.setListDataPickable(partItems);
	}

	@Override
	public void onComponentChanged(UiComponent dci) {
		// Compares by identity against the stored widgets. The flags and reason are read from
		// fields, so they must already hold the new widget state when this fires.
		if ((dci == includeBrandedSwitch) || (dci == includeObsoleteSwitch)) {
			vaccView.setOptions(includeBranded, includeObsolete);
		} else if (dci == reasonSpinner) {
			// The area can only be entered for reason 1
			if (reason == 1L) {
				areaTextInputLayout.setVisibility(View.VISIBLE);
			} else {
				areaTextInputLayout.setVisibility(View.GONE);
				area = 0L;
			}
		} else {
			Log.error("Unexpected dci: " + dci);
		}
	}

	public EventDateTime getEventDateTime() {
		return eventDateTime;
	}

	public void setEventDateTime(EventDateTime eventDateTime) {
		this.eventDateTime = eventDateTime;
	}

	public ChoiceItem<String, String> getVacc() {
		return vacc;
	}

	public void setVacc(ChoiceItem<String, String> vacc) {
		this.vacc = vacc;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public VaccPart getPart() {
		return part;
	}

	public void setPart(VaccPart part) {
		this.part = part;
	}

	public long getReason() {
		return reason;
	}

	public void setReason(long reason) {
		this.reason = reason;
	}

	public long getArea() {
		return area;
	}

	public void setArea(long area) {
		this.area = area;
	}

	public boolean getIncludeBranded() {
		return includeBranded;
	}

	public void setIncludeBranded(boolean includeBranded) {
		this.includeBranded = includeBranded;
	}

	public boolean getIncludeObsolete() {
		return includeObsolete;
	}

	public void setIncludeObsolete(boolean includeObsolete) {
		this.includeObsolete = includeObsolete;
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.pxspatvaccentryactivity;
	}

	@Override
	public int getMyHistoryPageToShow() {
		return 20;
	}

}
