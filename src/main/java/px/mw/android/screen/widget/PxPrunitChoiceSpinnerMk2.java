package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;

import tpp.ChoiceItem;
import tpp.CodeFilter;
import tpp.CodeTerm;
import tpp.ItemList;
import tpp.Pickable;

/**
 * A choice spinner filled with the code terms of a prunit type, optionally filtered.
 */
public class PxPrunitChoiceSpinnerMk2
		extends PxSpinnerMk2 {

	public PxPrunitChoiceSpinnerMk2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Set the type of the spinner and fill it with all of its code terms
	 *
	 * @param type the prunit name
	 */
	public void setType(String type) {
		// A null key list is passed, which the doc comment above gives as meaning all code terms.
		loadChoices(type, null);
	}

	/**
	 * Loads the choices into the spinner from the code terms of the type, filtered by the keys
	 *
	 * @param type    the prunit name
	 * @param keyList the keys to filter the code terms by
	 */
	public void loadChoices(String type, String keyList) {
		ItemList<CodeTerm> codeTerms = CodeFilter.filter(
				CodeTerm.forType(type),
				keyList);
		// Sort them according to their display text
		codeTerms.sortBy(Pickable.DISPLAY_ORDER);
		ItemList<ChoiceItem<CodeTerm, String>>
				choiceItems = new ItemList<>();
		// Only add a blank if we are to allow the value to be unset.
		if (super.getAllowBlank()) {
			// The blank has a null key and empty text and always comes first. Picking it unsets
			// the value.
			choiceItems.add(new ChoiceItem<CodeTerm, String>(null, ""));
		}
		for (int i = 0; i < codeTerms.size(); i++) {
			CodeTerm ct = codeTerms.get(i);
			String it = ct.getTermText();
			ChoiceItem<CodeTerm, String> ci = new ChoiceItem<>(ct, it);
			choiceItems.add(ci);
		}
		// Pass the ChoiceItems on up, to configure the spinner
		setListData(choiceItems);
	}

}
