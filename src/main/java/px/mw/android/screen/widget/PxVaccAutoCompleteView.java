/*
 * Vaccine autocomplete field whose adapter starts from the vaccine list fetched with flags (true,
 * true, false); setOptions later refetches that list with the caller's future and online flags and
 * hands it to setItems.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;

import tpp.ChoiceItem;
import tpp.ChoiceItemAdapter;
import tpp.ItemList;
import tpp.VaccineReference;

public final class PxVaccAutoCompleteView extends AutoCompleteBase<ChoiceItem<String, String>, ChoiceItemAdapter<ChoiceItem<String, String>>> {

  public PxVaccAutoCompleteView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected ChoiceItemAdapter createAdapter() {
    ItemList<ChoiceItem<String, String>> allVaccItems = VaccineReference.getVaccineItems(true, true, false);
    return new ChoiceItemAdapter<ChoiceItem<String, String>>(getContext(), allVaccItems);
  }

  public void setOptions(boolean allowFutureMedics, boolean allowOnlineMedics) {
    ItemList<ChoiceItem<String, String>> filteredMedics = VaccineReference.getVaccineItems(true, allowFutureMedics, allowOnlineMedics);
    setItems(filteredMedics);
  }

}
