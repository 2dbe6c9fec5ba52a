/*
 * A non-focusable text field that shows the label of a selected value and opens a list-choice
 * dialog of PxSpinnerItem entries when tapped. Picking an entry calls selectValue, which saves the
 * value to the bound source and then reloads it, so the stored selection and the shown text both
 * follow the source. The item list, the selection and the allowBlank flag are kept across view
 * state save and restore in a Bundle.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.ListChoiceDialogFragment;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.util.AppContextHelper;

import app.clinical.KeyValueItem;
import app.clinical.LabelledCode;
import app.clinical.Pair;
import app.clinical.PairList;
import app.clinical.SmartList;
import app.clinical.StringUtils;

public class PxSpinner<K> extends BindableEditText<K> implements View.OnClickListener, FragmentHost {

	/**
	 * Returned by getTextAsData; replaced by selectValue, setSelected, setSelectedIndex and each
	 * load from the source.
	 */
	private K selectedValue = null;
	private SmartList<PxSpinnerItem<K>> items = null;
	/**
	 * When false, setListData preselects the first entry instead of leaving the selection empty.
	 */
	private boolean allowBlank = true;


	public PxSpinner(Context context) {
		this(context, null);
	}


	@SuppressWarnings("unchecked")
	private PxSpinnerItem<K> createItem(KeyValueItem<K, String> kvItem) {
		return new PxSpinnerItem<>(this, kvItem.getKey(), kvItem.getValue());
	}


	private SmartList<PxSpinnerItem<K>> createItems(SmartList<KeyValueItem<K, String>> listData) {
		SmartList<PxSpinnerItem<K>> items = new SmartList<>();
		for (int i = 0; i < listData.size(); i++) {
			KeyValueItem<K, String> kvItem = listData.get(i);
			items.add(createItem(kvItem));
		}
		return items;
	}

	/**
	 * Only acts when findPair gives null for the spinner's current source data. In that case it
	 * selects the key of the first pair, and an empty list leaves the selection alone.
	 */
	protected static <T> void selectFirstIfMissing(PxSpinner pxSpinner, PairList<T> dataList) {
		if (dataList.findPair((T) pxSpinner.getSourceData()) == null) {
			// select the first if exists
			if (dataList.isEmpty()) {
				return;
			}
			pxSpinner.selectValue(dataList.first().getKey());
		}
	}

	/**
	 * Copies the source value into selectedValue before the superclass load runs.
	 */
	@Override
	public void loadChoiceFromSource() {
		selectedValue = (K) getSourceData();
		super.loadChoiceFromSource();
	}

	/**
	 * Linear scan that returns the name of the first item whose value equals the argument under
	 * StringUtils.areEqual. For example, items (1,"One") and (2,"Two") give "Two" for 2 and "" for
	 * 3.
	 */
	@Override
	public String formatText(K selectedData) {
		for (int i = 0; i < items.size(); i++) {
			PxSpinnerItem<K> item = items.get(i);
			if (StringUtils.areEqual(selectedData, item.getValue())) {
				return item.getName();
			}
		}
		return "";
	}


	public boolean getAllowBlank() {
		return allowBlank;
	}


	@Override
	public K getTextAsData() {
		return selectedValue;
	}


	/**
	 * Order matters: the value is saved first and then read back, so selectedValue ends up holding
	 * whatever the source actually stored.
	 */
	public void selectValue(K tagValue) {
		selectedValue = tagValue;
		pushChoiceToSource();
		loadChoiceFromSource();

	}


	/**
	 * The dialog opens only when there is at least one item; otherwise the field shows the
	 * spinner_no_items error text.
	 */
	@Override
	public void onClick(View v) {
		if (items != null && items.size() > 0) {
			ListChoiceDialogFragment.showListDialog(items, true);
		} else {
			setErrorText(getResources().getString(R.string.spinner_no_items));
		}
	}


	/**
	 * Expects the Bundle built by onSaveInstanceState, and any other state goes straight to the
	 * superclass. The restored items are pointed back at this spinner because their click handler
	 * calls spinner.selectValue. The nested superclass state is restored last.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof Bundle)) {
			super.onRestoreInstanceState(state);
		} else {
			Bundle bundle = (Bundle) state;
			selectedValue = (K) AppContextHelper.getBundleValue("SelectedItem", bundle);
			items = (SmartList<PxSpinnerItem<K>>) AppContextHelper.getBundleValue("ListData", bundle);
			allowBlank = bundle.getBoolean("AllowBlank");
			// sizeOrZero keeps the loop safe when no item list was saved.
			int size = SmartList.sizeOrZero(items);
			for (int i = 0; i < size; i++) {
				// re-attach the restored items to this spinner
				items.get(i).setSpinner(this);
			}
			super.onRestoreInstanceState(bundle.getParcelable("SuperState"));
		}

	}


	/**
	 * The keys here must match those read in onRestoreInstanceState; a null selection or item list
	 * is simply not stored.
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("SuperState", super.onSaveInstanceState());
		AppContextHelper.putObjectInBundleIfNotNull("SelectedItem", selectedValue, bundle);
		AppContextHelper.putObjectInBundleIfNotNull("ListData", items, bundle);
		bundle.putBoolean("AllowBlank", allowBlank);
		return bundle;
	}


	protected void setActionsFromListData(SmartList<KeyValueItem<K, String>> listData) {
		this.items = createItems(listData);
	}

	public void setAllowBlank(boolean allowBlank) {
		this.allowBlank = allowBlank;
	}


	/**
	 * Rebuilds the items, then picks an initial key. With allowBlank false, or with exactly one
	 * entry, it takes the first entry's first component; otherwise it uses null. For example,
	 * three entries with allowBlank true clear the selection, while a single entry selects its
	 * key. Either way the choice goes through selectValue, so it is saved to the source.
	 */
	@SuppressWarnings("unchecked")
	public void setListData(SmartList<KeyValueItem<K, String>> listData) {
		setActionsFromListData(listData);
		K item = null;
		if (!allowBlank || listData.size() == 1) {
			Pair entry = listData.first();
			if (entry != null) {
				item = (K) entry.getFirst();
			}
		}
		selectValue(item);
	}


	/**
	 * Each element must be a LabelledCode. The element itself becomes the key and its alternate
	 * code becomes the shown label.
	 */
	@SuppressWarnings("unchecked")
	public void setListDataPickable(SmartList<K> data) {
		SmartList<KeyValueItem<K, String>> hashMap = new SmartList<>();
		for (int i = 0; i < data.size(); i++) {
			LabelledCode actualItem = (LabelledCode) data.get(i);
			String description = actualItem.getAlternateCode();
			hashMap.add(new KeyValueItem<K, String>((K) actualItem, description));
		}
		setListData(hashMap);
	}


	/**
	 * Unlike selectValue, this neither saves to the source nor reloads the shown text.
	 */
	public void setSelected(K selected) {
		this.selectedValue = selected;
	}


	/**
	 * A null or empty item list makes this a no-op. Like setSelected, it does not save to the
	 * source.
	 */
	public void setSelectedIndex(int index){
		if(SmartList.isNullOrEmpty(items)){
			return;
		}
		this.selectedValue = items.get(index).getValue();
	}


	public PxSpinner(Context context, AttributeSet attrs) {
		this(context, attrs, androidx.preference.R.attr.editTextStyle);
	}


	/**
	 * The allowBlank XML attribute defaults to true. Making the view non-focusable means a tap
	 * reaches onClick and opens the dialog rather than starting text entry.
	 */
	public PxSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		allowBlank = ViewUtils.getBooleanAttribute(context, attrs, R.attr.allowBlank, true);
		setFocusable(false);
		setOnClickListener(this);
	}

}
