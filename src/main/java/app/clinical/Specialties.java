/*
 * Holds Specialty entries read from and written back as child tags of a "Specialties" tag, and
 * exposes the first one.
 */
package app.clinical;

public final class Specialties extends ClinicalEntity {
	private SmartList<Specialty> specialties = new SmartList<Specialty>();

	public Specialties() {}

	@Override
	public void readFields(XmlTag source) {
		// Entries are appended, so reading into an instance that already has entries adds to them
		// instead of replacing them.
		for(XmlTag tag : source.getChildrenNamed("Specialty")) {
			Specialty specialty = new Specialty();
			specialty.readFields(tag);
			specialties.add(specialty);
		}
	}

	@Override
	public void writeFields(XmlTag target, boolean writeAll) {
		for(int i = 0; i < specialties.size(); i++)
			target.addChildTag(specialties.get(i).toSendRecord());
	}

	public Specialty getFirstSpecialty() {
		// Returns null when no specialty was read.
		if(specialties.size() > 0)
			return(specialties.get(0));
		else return(null);
	}

	@Override
	public ClinicalEntity newEmptyInstance() {
		return new Specialties();
	}

	@Override
	public String getTagName() {
		return("Specialties");
	}
}
