/*
 * Narrows VaccinationConsent events by an optional filter type read from and written to
 * VaccConsentFilterType: null or 0 keeps all, 1 keeps only consents, 2 keeps only non-consents.
 * Other values are reported and keep every record.
 */
package app.clinical;

public final class VaccinationConsentFilter extends EventFilter<VaccinationConsent>
{
    private Long filterType = null;

    public VaccinationConsentFilter()
    {
    }

    private boolean matchesFilter(VaccinationConsent vaccinationConsent)
    {
        if (filterType == null)
        {
            return true;
        }
        // Comparing with a long literal unboxes filterType, so the check is on its numeric value.
        if (filterType == 0L)
        {
            return true;
        }
        else if (filterType == 1L)
        {
            return vaccinationConsent.isConsent();
        }
        else if (filterType == 2L)
        {
            return !vaccinationConsent.isConsent();
        }
        
        AppLogger.reportMessage("Unexpected filterType " + filterType);
        return true;
    }

    @Override
    public void loadFields(XmlTag source)
    {
        super.loadFields(source);
        
        filterType = source.getLongObject("VaccConsentFilterType");
    }

    @Override
    public void saveFields(XmlTag target)
    {
        super.saveFields(target);
        
        target.setLongIfPresent("VaccConsentFilterType", filterType);
    }

    @Override
    public boolean hasCustomFilter()
    {
        // 0 counts as a custom filter although it keeps every record.
        return filterType != null 
            && (filterType == 0L || filterType == 1L || filterType == 2L);
    }

    @Override
    protected boolean matchesRecord(VaccinationConsent vaccinationConsent, Patient patient)
    {
        // The base filter runs first; a record it rejects never reaches the type check.
        if(!super.matchesRecord(vaccinationConsent, patient))
        {
            return false;
        }
        
        if(!matchesFilter(vaccinationConsent))
        {
            return false;
        }
        
        return true;
    }

    @Override
    public String getTagName()
    {
        return "VaccinationConsents";
    }
}
