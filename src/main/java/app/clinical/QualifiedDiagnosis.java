/*
 * Links a code and section qualifier to a parent diagnosis event. create copies the parent's event
 * and unique id into a new instance, marks it new and adds it to the patient's allergy-code list,
 * the same list getSiblingItems returns. The three strings are stored as the Code, Sect and DiagId
 * attributes. The section and code are turned into text through ReadCode lookups.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public class QualifiedDiagnosis extends AbstractEventLink {
	private static final String ATTR_SHORT_CODE = "Code";
	private static final String ATTR_SHORT_SECTION = "Sect";
	private static final String ATTR_DIAG_ID = "DiagId";

	public static QualifiedDiagnosis create(Patient patient, Diagnosis parent,
			String code, String section) {

		Event parentEvent = parent.getEvent();
		String newGuid = parent.getUniqueId();
		QualifiedDiagnosis qualifiedDiagnosis = new QualifiedDiagnosis();
		qualifiedDiagnosis.markNew();
		qualifiedDiagnosis.setEvent(parentEvent);
		qualifiedDiagnosis.setCode(code);
		qualifiedDiagnosis.setSection(section);
		qualifiedDiagnosis.setDiagId(newGuid);
		patient.getAllergyCodes().add(qualifiedDiagnosis);
		return qualifiedDiagnosis;
	}

	private String code = "";
	private String section = "";
	private String diagId = "";

	@Override
	public void readFields(XmlTag record) {
		code = record.getAttributeValue(ATTR_SHORT_CODE);
		section = record.getAttributeValue(ATTR_SHORT_SECTION);
		diagId = record.getAttributeValue(ATTR_DIAG_ID);
	}

	@Override
	public void substituteIds(HashMap<String, String> remapRules) {
		super.substituteIds(remapRules);
		// diagId holds the parent diagnosis's unique id, so it is remapped through
		// substituteUniqueId with "CTV3" after the superclass has remapped its own ids.
		diagId = ClinicalEntity.substituteUniqueId(
				"CTV3", diagId, remapRules);
	}

	@Override
	public void writeFields(final XmlTag record, final boolean attachment) {
		record.setAttribute(ATTR_SHORT_SECTION, section);
		record.setAttribute(ATTR_SHORT_CODE, code);
		record.setAttribute(ATTR_DIAG_ID, diagId);
	}

	@Override
	protected SmartList<? extends AbstractEventLink> getSiblingItems() {
		return getPatient().getAllergyCodes();
	}

	@Override
	public QualifiedDiagnosis newEmptyInstance() {
		return new QualifiedDiagnosis();
	}

	public void addCodesToReport(Patient patient,
			SmartList<SmartList<String>> queryResult,
			SmartList<String> descriptionParts) {
		String myCode = getCodeText();
		String myDescription = getSectionText();
		// Appends a row of [section text, code text] to the report, section first, along with the
		// matching "%1;%3" description pattern.
		ArrayList<String> row = new SmartList<String>();

		row.add(myDescription);
		row.add(myCode);

		((ArrayList) queryResult).add(row);

		descriptionParts.add("%1;%3");
	}

	@Override
	public boolean isNoteOnly() {
		return true;
	}

	public String getDiagId() {
		return diagId;
	}

	public String getCodeText() {
		return ReadCode.getDescription(code);
	}

	public String getSectionText() {
		return ReadCode.getDescription(section);
	}

	public boolean matchesSection(String mappedSection) {
		// Returns true when CodeMapping maps this section to the given one.
		return CodeMapping.hasCodeMapping(section, mappedSection);
	}

	public void setDiagId(String diagId) {
		this.diagId = diagId;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setSection(String section) {
		this.section = section;
	}

	@Override
	public String getTagName() {
		return "Qualified";
	}
}
