/*
 * Form field for choosing read codes from a limited CTV3 selection. buildWidget creates a text
 * field, seeds its search with the entity's current selection and binds it to this object's
 * SelectedReadCode property; reset later clears that field's selection.
 */
package app.clinical;

public class ReadCodeSelector extends MultiCodeField<CTV3LimitedSelection> {

	private ReadCodeFieldControl searchControl = null;

	public ReadCodeSelector(CTV3LimitedSelection entity) {
		super(entity);
	}
	
	/**
	 * Requires buildWidget to have run first, because searchControl is only assigned there.
	 */
	public void reset()
	{
	    super.reset();
	    searchControl.clearSelection();
	}
	
	protected ViewItem buildWidget(Screen container) {
		SmartList<ReadCode> recs = getEntity().getSelection();
		this.searchControl = container.createTextField();
		searchControl.getReadCodeSearch().setCodes(recs);
		searchControl.setSourceObject(this);
		searchControl.setSourceProperty("SelectedReadCode");
		searchControl.setMandatory(isMandatory());
		return buildLayout(container, searchControl);
	}
	
}
