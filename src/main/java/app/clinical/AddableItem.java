/*
 * Wraps a read code and a weight so the pair can be recorded on a patient as a numeric diagnosis,
 * and sorted by the code's description text.
 */
package app.clinical;

public class AddableItem
implements Comparable {

	public AddableItem() {
	}

	/**
	 * Adds a numeric diagnosis labelled with the code's description and valued by weight. The tag
	 * is empty in the patient app.
	 */
	public void addToRecord( final Patient record, final Template contextTemplate ) {
		
		final String label = getName();
		final float nval = getWeight();		
		final String tag =
			AppState.isPatientApp() ?
			"" : Localizer.translateSimple("(Added from Questionnaire)");
		Diagnosis.createNumeric( label, tag, record, nval );
	}

	public float getWeight() {
		return weight;
	}

	public String getName() {
		return item.getDescriptionText();
	}

	@Override
	public int compareTo( final Object obj ) {
		// Casts without checking, so a non-AddableItem argument throws ClassCastException; the
		// ignore-case comparison makes "asthma" and "Asthma" equal.
		final AddableItem another = (AddableItem)obj;
		final String name = another.getName();
		return getName().compareToIgnoreCase(name);
	}
	
	private ReadCode item = null;
	private float weight = Float.MIN_VALUE;

	public AddableItem( final ReadCode item, final float weight ) {
		this.item = item;
		this.weight = weight;
	}

	public AddableItem( final String name, final float weight ) {
		// The code is looked up from the given string, while the weight is stored as passed.
		this.item = ReadCode.findByCode(name);
		this.weight = weight;
	}

}
