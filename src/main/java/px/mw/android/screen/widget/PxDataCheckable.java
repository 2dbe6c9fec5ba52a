package px.mw.android.screen.widget;

/**
 * Un widget che ha incluso un "object" associato al widget stesso che rappresenta la variabile interna.
 */
public interface PxDataCheckable {

	Object getData();


	/**
	 * getId, performClick and setChecked are met by inherited Android button methods.
	 */
	int getId();


	String getText();


	boolean performClick();


	void setChecked(boolean checked);


	void setData(Object data);


	void setIconReference(int iconId);


	void setText(String text);

}
