package px.mw.android.screen.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.PickerDialog;
import px.mw.android.util.BundleStore;

import tpp.AttrReader;
import tpp.ChoiceItem;
import tpp.ItemList;
import tpp.Lookup;
import tpp.ObjectUtils;
import tpp.Pickable;

/**
 * A selector that lets the user pick a value of type K from a list, shown in a picker dialog.
 * The list can be loaded from choice items or from a list of Pickables.
 */
public class PxSpinnerMk2<K>
		extends PickerBase<K>
		implements
			View.OnClickListener,
			SourceComponent {

	/**
	 * The selected item must be of type K
	 */
	private K selectedItem = null;

	/**
	 * The items to pick from.
	 */
	private ItemList<SpinnerItem> items = null;

	/**
	 * Whether the spinner may be left blank
	 */
	private boolean allowBlank = true;

	// --------------------------------------------------------------------------------------
	// Constructors
	// --------------------------------------------------------------------------------------

	public PxSpinnerMk2(Context context) {
		this(context, null);
	}

	public PxSpinnerMk2(Context context, AttributeSet attr) {
		this(context, attr, R.attr.editTextStyle);
	}

	public PxSpinnerMk2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The field's initial value of true is passed as the fallback when the attribute is
		// absent.
		allowBlank = AttrReader
				.getBoolean(context, attrs, R.attr.allowBlank, allowBlank);
		// Not focusable, so the value changes only through the click listener and the picker.
		setFocusable(false);
		setOnClickListener(this);
	}
	
	// --------------------------------------------------------------------------------------
	// Picker base methods
	// --------------------------------------------------------------------------------------

	@Override
	public K getTextAsData() {
		return selectedItem;
	}

	/**
	 * items must be set first. Returns "" when no item's value equals the object, including null
	 * when there is no blank item.
	 */
	@Override
	public String displayTextFor(K object) {
		// TODO this is a linear search; if this picker is ever used with a long list of entries a
		// 		speed-up will be needed
		for (int i = 0; i < items.size(); i++) {
			// Get this action
			SpinnerItem action = items.get(i);
			// If it's object is the one we're looking for
			if (ObjectUtils.areEqual(object, action.getValue())) {
				// Pick out its text
				return action.getText();
			}
		}
		// If we couldn't find it, return nothing
		return "";
	}

	// --------------------------------------------------------------------------------------
	// Methods to allow the text field to load a value
	// --------------------------------------------------------------------------------------

	@Override
	public void onClick(View view) {

		// items must be set first. An empty list shows an error instead of an empty dialog.
		if (items.size() > 0) {
			// Show the picker menu
			PickerDialog.show(items, true);
		}

		else {
			// Explain that this list cannot be picked from!
			setErrorText(getResources().getString(R.string.spinner_no_items));
		}

	}

	private ItemList<SpinnerItem> toActions(ItemList<ChoiceItem<K, String>> choices) {
		ItemList<SpinnerItem> rv = new ItemList<>();
		for (int i = 0; i < choices.size(); i++) {
			rv.add(toAction(choices.get(i)));
		}
		return rv;
	}

	private SpinnerItem toAction(ChoiceItem<K, String> choice) {
		K k = choice.getKey();
		String t = choice.getValue();
		// The choice key becomes the item's value and the choice text becomes its label.
		return new SpinnerItem<>(this, k, t);
	}

	/**
	 * Set the choices for the user to choose the value from, pulled from a prepared list.
	 *
	 * @param choices An list of choices
	 */
	public void setListData(ItemList<ChoiceItem<K, String>> choices) {
		setActionsFromListData(choices);
		// Initialize when the menu is first created, as long as we
		// don't allow a blank, OR there is only one item to pick
		K firstK = null;
		// With allowBlank true and 3 choices, the value is reset to null. With allowBlank false,
		// or exactly one choice, the first choice becomes the value. An empty list gives null.
		if (!allowBlank || choices.size() == 1) {
			ChoiceItem<K, String> firstChoice = choices.first();
			if (firstChoice != null) {
				firstK = (K) firstChoice.getObject();
			}
		}
		// Runs even when firstK is null, so loading a list always resets the previous value.
		setValue(firstK);
	}

	// --------------------------------------------------------------------------------------
	// Pickable list
	// --------------------------------------------------------------------------------------

	public void setListDataPickable(ItemList<K> choices) {
		ItemList<ChoiceItem<K, String>> ciList = new ItemList<>();
		for (int i=0; i<choices.size(); i++) {
			K ct = choices.get(i);
			// Every element must implement Pickable, or this cast throws.
			Pickable pickable = (Pickable) ct;
			String it = pickable.getDisplayText();
			ciList.add(new ChoiceItem<>(ct, it));
		}
		setListData(ciList);
	}

	// --------------------------------------------------------------------------------------
	// Methods to allow a text field to load a value
	// --------------------------------------------------------------------------------------

	/** Sets the value of this field directly */
	public void setValue(K selection) {
		// OK to pass null in here
		selectedItem = selection;
		// Push it out
		pushValue();
		// Pull the value in, so everything's updated
		pullValue();
	}

	// --------------------------------------------------------------------------------------
	// Basic value methods
	// --------------------------------------------------------------------------------------

	@Override
	public void pullValue() {
		// The value shown is always what the source holds, not what was last set locally.
		selectedItem = (K) getSourceData();
		super.pullValue();
	}

	// --------------------------------------------------------------------------------------
	// Link/Rotation methods
	// --------------------------------------------------------------------------------------

	private static final String SUPER_STATE_KEY = "SuperState";
	private static final String SELECTED_ITEM_KEY = "SelectedItem";
	private static final String LIST_DATA_KEY = "ListData";
	private static final String ALLOW_BLANK_KEY = "AllowBlank";

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(SUPER_STATE_KEY, super.onSaveInstanceState());
		// Store the selected item
		BundleStore.put(SELECTED_ITEM_KEY, selectedItem, bundle);
		// Store the list data, so any changes are retained
		BundleStore.put(LIST_DATA_KEY, items, bundle);
		// OK to use a regular bundle putter for boolean
		bundle.putBoolean(ALLOW_BLANK_KEY, allowBlank);
		return bundle;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onRestoreInstanceState(Parcelable parcelable) {
		// Non-Bundle state did not come from onSaveInstanceState and goes straight to super.
		if (!(parcelable instanceof Bundle)) {
			super.onRestoreInstanceState(parcelable);
			return;
		}
		Bundle bundle = (Bundle) parcelable;
		// Re-load the selected item, so we don't use the old selected item
		selectedItem = (K) BundleStore.get(SELECTED_ITEM_KEY, bundle);
		// Make sure we've retained the list data as well!
		items = (ItemList<SpinnerItem>)
				BundleStore.get(LIST_DATA_KEY, bundle);
		// Make sure we've got the new allow blank setting!
		allowBlank = bundle.getBoolean(ALLOW_BLANK_KEY);
		// Re-link all the items, pointing them back at us
		int count = ItemList.sizeOf(items);
		// Restored items are new objects and do not point at this view, so each gets its owner set
		// again.
		for (int i = 0; i < count; i++) {
			SpinnerItem item = items.get(i);
			item.setOwner(this);
		}
		// Re-load the super data
		Parcelable superData = bundle.getParcelable(SUPER_STATE_KEY);
		super.onRestoreInstanceState(superData);
	}

	// --------------------------------------------------------------------------------------
	// Config methods
	// --------------------------------------------------------------------------------------

	/**
	 * Set the list data from a list a choice items
	 *
	 * @param choices the choices
	 */
	protected void setActionsFromListData(ItemList<ChoiceItem<K, String>> choices) {
		items = toActions(choices);
	}

	/** Set the selected item directly. Note this is not live, use {@link #setValue} for that */
	public void setSelected(K selected) {
		selectedItem = selected;
	}

	/** @return the allow blank setting */
	public boolean getAllowBlank() {
		return allowBlank;
	}

	public void setAllowBlank(boolean allowBlank) {
		this.allowBlank = allowBlank;
	}

	// --------------------------------------------------------------------
	// Protected, but not really part of the class
	// --------------------------------------------------------------------

	/** Make sure the latest value is a valid one, if not reset it to the default */
	protected static <T> void ensureValidSelection(
			PxSpinnerMk2 spinner, Lookup<T> lookup){
		// lookup.getDefault() must not be null when the current value is not found.
		if(lookup.find((T) spinner.getSourceData()) == null){
			// if the lookup has nothing for the current value: set it to default
			spinner.setValue(lookup.getDefault().getValue());
		}
	}

}
