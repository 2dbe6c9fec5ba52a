/*
 * Pairs a medication with free-text notes for a prescription request and turns each pair into an
 * XML tag. wrapAll wraps a collection one element at a time, in iteration order. IS_TEMPLATE and
 * toRequest both branch on the medication's isTemporary flag.
 */
package app.clinical;

import java.util.Collection;
import java.util.Iterator;

public class PrescriptionRequestWrapper implements LookupConstants,
	Marker {
	private MedicationBase abstractMedication = null;
	private String notes = "";

	public static final Mapper<Boolean, PrescriptionRequestWrapper> IS_TEMPLATE = new Mapper<Boolean, PrescriptionRequestWrapper>() {
		@Override
		public Boolean keyOf(PrescriptionRequestWrapper input) {
			return(input.getAbstractMedication().isTemporary());
		}
	};

	public PrescriptionRequestWrapper(MedicationBase source) {
		abstractMedication = source;
	}

	public static SmartList<PrescriptionRequestWrapper> wrapAll(
			Collection<MedicationBase> source) {
		SmartList<PrescriptionRequestWrapper> target;
		target = new SmartList<PrescriptionRequestWrapper>();

	    Iterator<MedicationBase> iterator= source.iterator();
	    while(iterator.hasNext()) {
	        target.add(new PrescriptionRequestWrapper(iterator.next()));
	    }
		return(target);
	}

	public XmlTag toRequest() {
		XmlTag result = new XmlTag("PrescriptionRequestWrapper");
		result.setStringIfNotEmpty("notes", notes);
		// A temporary medication sends its id as MedicationTemplateId and any other sends it as
		// MedicationId, so the tag carries exactly one of the two; notes are left out while empty.
		if(abstractMedication.isTemporary()) {
			result.setStringIfNotEmpty("MedicationTemplateId",
				abstractMedication.getUniqueId());
		} else {
			result.setStringIfNotEmpty("MedicationId",
				abstractMedication.getUniqueId());
		}
		return(result);
	}

	public MedicationBase getAbstractMedication() { return(abstractMedication); }

	public String getNotes() { return(notes); }

	public void setNotes(String value) { notes = value; }
}
