/*
 * Matches a patient who has any drug whose px key appears in a pipe-separated code list.
 * loadFields splits that list from one attribute and saveFields joins it back.
 */
package app.clinical;

import java.util.ArrayList;

public class SpecificDrugTrigger extends PatientFilter
{
	private SmartList<String> readCodes = null;

	@Override
	public void loadFields(XmlTag xmlTag)
	{
		this.readCodes = StringUtils.splitToList(xmlTag.getAttributeValue("TriggerReadCodeIncludeChildren"), "|");
	}

	@Override
	public void saveFields(XmlTag xmlTag)
	{
		xmlTag.setAttribute("TriggerReadCodeIncludeChildren", SmartList.join(this.readCodes, "|"));
	}

	@Override
	public boolean matches(Patient pat)
	{
		ArrayList entities = pat.getEntitiesOfType(Drug.class);
		// readCodes is null until loadFields runs; the loop stops at the first matching drug.
		for (int i = 0; i < entities.size(); i++)
		{
			Drug drug = (Drug) entities.get(i);
			String pxkey = drug.buildPxKey();
			if (this.readCodes.contains(pxkey))
				return true;
		}
		return false;
	}

	@Override
	public String getTagName()
	{
		return "TriggerMedicationPrescribedSpecificDrugs";
	}
}
