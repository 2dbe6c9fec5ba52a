package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;

import tpp.ChoiceItem;
import tpp.CodeTerm;
import tpp.ItemList;
import tpp.Pickable;

/**
 * A spinner filled with the code terms of a prunit type.
 */
public final class PxPrunitChoiceSpinner extends PxSpinner {

	public PxPrunitChoiceSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param type the prunit name
	 */
	public void setType(String type) {
		// Each choice has the CodeTerm as its key and the term text as its label. No blank entry
		// is added here.
		ItemList<CodeTerm> codeTerms = CodeTerm.forType(type);
		// Sort them according to their display text
		codeTerms.sortBy(Pickable.DISPLAY_ORDER);
		ItemList<ChoiceItem<CodeTerm, String>> choiceItems = new ItemList<>();
		for (int i = 0; i < codeTerms.size(); i++) {
			CodeTerm ct = codeTerms.get(i);
			String it = ct.getTermText();
			choiceItems.add(new ChoiceItem<>(ct, it));
		}
		// Pass the ChoiceItems on up, to configure the spinner
		setListData(choiceItems);
	}

}
