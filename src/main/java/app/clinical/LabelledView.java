/*
 * A data-connected view whose label text can be set.
 */
package app.clinical;

public interface LabelledView extends ViewItem, DataConnectComponent {
	
	void setLabelText(CharSequence label);

}
