/*
 * Form input view combining error and helper text, hint, list data and a mandatory flag.
 */
package app.clinical;

public interface FormField extends ViewItem, HelperTextView, ErrorField {
	void setHintText(String hintText);

	<T> void setListData(PairList<T> list);

	void setMandatory(boolean mandatory);
}
