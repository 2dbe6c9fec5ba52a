/*
 * Filters drug templates: a template matches only if it passes the inherited check and then the
 * medication filter. The filter's type and an action group id are loaded from and saved to XML
 * alongside the inherited fields.
 */
package app.clinical;

/**
 * Medication template protocol module.
 */
public class MedicationTemplate extends EventFilter<DrugTemplate> {

	/*
	 * Filter control
	 */
	private Long medFilterType = null;
	private Long actionGroupId = null;
	
	private boolean passesMedicationFilter(DrugTemplate drugTemplate){
		
		// Null lets every template through, 0 keeps only locked templates, and any other value is
		// reported but still passes.
		if(medFilterType == null){
			return true;
		}
		
		if(medFilterType == 0){
			return drugTemplate.isLocked();
		}
		Diagnostics.reportMessage("Unexpected medicationFilterType " + medFilterType);
		return true;
	}
	
	/*
	 * Overrides
	 */
	
	@Override
	public void loadFields(XmlTag xmlTag) {
		super.loadFields(xmlTag);
		medFilterType = xmlTag.getLongObject("MedFilterType");
		actionGroupId = xmlTag.getLongObject("ActionGroupId");
	}

	@Override
	public void saveFields(XmlTag xmlTag) {
		super.saveFields(xmlTag);
		xmlTag.setLongIfPresent("MedFilterType", medFilterType);
		xmlTag.setLongIfPresent("ActionGroupId", actionGroupId);
	}
	
	@Override
	public boolean hasCustomFilter() {
		// True only for the one filter type that passesMedicationFilter acts on, so null and
		// unexpected values count as no custom filter.
		return medFilterType != null && medFilterType == 0;
	}

	@Override
	protected boolean matchesRecord(DrugTemplate drugTemplate, Patient clinicalNode) {
		
		if(!super.matchesRecord(drugTemplate, clinicalNode)){
			return false;
		}
		
		if(!passesMedicationFilter(drugTemplate)){
			return false;
		}
		
		return true;
	}
	
	@Override
	public String getTagName() {
		return "MedicationTemplate";
	}
}
