package px.mw.android.screen.widget;

import android.content.Context;

/**
 * A picker field over items of type T that shows each item by its display text. Subclasses decide
 * what a tap opens; the chosen item is bound to the source like a spinner's value.
 */
public abstract class PxAutoCompleteWidget<T> extends PxSpinner<T> {

	public PxAutoCompleteWidget(Context context) {
		super(context);
	}

	public abstract String getDisplayText(T item);

	@Override
	public String formatText(T selectedData) {
		return getDisplayText(selectedData);
	}
}
