/*
 * Holds one membership offered by an organisation, read from and written to an XML record:
 * readFields and writeFields map its attributes one to one, and its PricingScheme children become
 * the scheme list. The static lookups read type-87 entities from DatabaseService. findByUid
 * fetches one. findAvailable keeps the active templates of the organisations where the patient has
 * active care episodes. getUniqueIdSet gives the memberships the patient already holds through
 * active accounts, so a caller can compare the two. isActive checks the end date against the
 * current time on each call.
 */
package app.clinical;

import java.util.Comparator;
import java.util.HashSet;

/**
 * A membership an organisation offers its patients: its name and details, the period it covers,
 * its price and the pricing schemes (benefits) that come with it. Reference data, entity type 87.
 */
public final class MembershipTemplate extends RefreshableScreen
{
    /**
     * Used both as the database type in the lookups and as the value getRevision reports, so the
     * two always match.
     */
    private static final int TYPE_MEMBERSHIP_TEMPLATE = 87;

    private String name = "";
    private String organisationId = "";
    private String detailsText = "";
    private DateTime startDate = null;
    private DateTime endDate = null;
    private Money price = Money.zero();
    private boolean payableThroughApp = false;
    /**
     * Replaced rather than added to on each readFields, so reading the same record twice does not
     * double the schemes.
     */
    private SmartList<PricingScheme> pricingSchemes = new SmartList<PricingScheme>();

    public static MembershipTemplate findByUid(String uniqueId)
    {
        return (MembershipTemplate) DatabaseService.getInstance().findEntity(TYPE_MEMBERSHIP_TEMPLATE, uniqueId);
    }

    /** The memberships offered by the organisations the patient is registered at, by organisation. */
    public static SmartList<MembershipTemplate> findAvailable(Patient patient)
    {
        HashSet<String> organisationIds = new HashSet<String>();
        // The ids go into a set, so two episodes at one organisation count once. A patient with no
        // episodes matches no template and gets an empty list.
        SmartList<CareEpisode> episodes = patient.getActiveCareEpisodesFiltered(true);
        for (int i = 0; i < episodes.size(); i++)
        {
            organisationIds.add(episodes.get(i).getOrganisationId());
        }

        SmartList<MembershipTemplate> available = new SmartList<MembershipTemplate>();
        SmartList<MembershipTemplate> all = DatabaseService.getInstance().getEntitiesByType(TYPE_MEMBERSHIP_TEMPLATE);
        for (int i = 0; i < all.size(); i++)
        {
            MembershipTemplate template = all.get(i);
            // Both tests must pass. For example, a template at one of the patient's organisations
            // whose end date has passed is left out.
            if (organisationIds.contains(template.getOrganisationId()) && template.isActive())
            {
                available.add(template);
            }
        }
        // Sorts on organisation id alone, which groups each organisation's templates together; the
        // order within one organisation is whatever sortBy leaves.
        available.sortBy(new Comparator<MembershipTemplate>()
        {
            @Override
            public int compare(MembershipTemplate first, MembershipTemplate second)
            {
                return first.getOrganisationId().compareTo(second.getOrganisationId());
            }
        });
        return available;
    }

    /** The unique ids of the memberships the patient holds through an active account. */
    public static HashSet<String> getUniqueIdSet(Patient patient)
    {
        HashSet<String> ids = new HashSet<String>();
        SmartList<PatientAccount> accounts = patient.getAccounts();
        for (int i = 0; i < accounts.size(); i++)
        {
            // Inactive accounts are skipped, and several accounts on the same membership give a
            // single id.
            if (accounts.get(i).isActive())
            {
                ids.add(accounts.get(i).getMembershipUid());
            }
        }
        return ids;
    }

    public String getName()
    {
        return name;
    }

    public String getOrganisationId()
    {
        return organisationId;
    }

    /**
     * Returns the same value as getOrganisationId.
     */
    public String getOrgUid()
    {
        return organisationId;
    }

    public String getDetailsText()
    {
        return detailsText;
    }

    public DateTime getStartDate()
    {
        return startDate;
    }

    public DateTime getEndDate()
    {
        return endDate;
    }

    /** The period covered, in months, for example "12 months"; empty when open-ended. */
    public String getDurationText()
    {
        // Also empty when only the start date is missing, not just when there is no end date.
        if (startDate == null || endDate == null)
        {
            return "";
        }
        return DateTime.monthsBetweenText(startDate, endDate);
    }

    public Money getPrice()
    {
        return price;
    }

    /** The amount charged when the membership is bought. */
    public Money getChargeDetails()
    {
        // Returns the same Money as getPrice.
        return price;
    }

    public String getChargeDescription()
    {
        return Money.formatForDisplay(price);
    }

    /** True if the patient can pay for this membership in the app. */
    public boolean isPayableThroughApp()
    {
        return payableThroughApp;
    }

    public SmartList<PricingScheme> getPricingSchemes()
    {
        return pricingSchemes;
    }

    @Override
    public void readFields(XmlTag xml)
    {
        name = xml.getAttributeOrEmpty("Name");
        organisationId = xml.getAttributeOrEmpty("OrganisationId");
        detailsText = xml.getAttributeOrEmpty("DetailsText");
        // A missing date becomes null, which isActive treats as no end and getDurationText as no
        // duration.
        startDate = xml.getDateTimeOrDefault("StartDate", null);
        endDate = xml.getDateTimeOrDefault("EndDate", null);
        price = xml.getNumericOr("Price", Money.zero());
        payableThroughApp = xml.getBooleanAttr("PayableThroughApp");

        pricingSchemes = new SmartList<PricingScheme>();
        SmartList<XmlTag> schemes = xml.getChildrenNamed("PricingScheme");
        for (int i = 0; i < schemes.size(); i++)
        {
            PricingScheme scheme = new PricingScheme();
            scheme.processXml(schemes.get(i));
            pricingSchemes.add(scheme);
        }
    }

    @Override
    public void writeFields(XmlTag xml, boolean forSave)
    {
        xml.setAttribute("Name", name);
        xml.setAttribute("OrganisationId", organisationId);
        // An empty details text and null dates are left out, and readFields turns their absence
        // back into "" and null, so a write followed by a read keeps them.
        xml.setStringIfNotEmpty("DetailsText", detailsText);
        xml.setDateTimeIfNotNull("StartDate", startDate);
        xml.setDateTimeIfNotNull("EndDate", endDate);
        xml.setNumeric("Price", price);
        xml.setYesFlag("PayableThroughApp", payableThroughApp);
        for (int i = 0; i < pricingSchemes.size(); i++)
        {
            // Each scheme is written with the same forSave flag, as a child tag that readFields
            // reads back in the same order.
            xml.addChildTag(pricingSchemes.get(i).toRecord(forSave));
        }
    }

    @Override
    public SmartList<String> getSearchFields()
    {
        // Templates are searched on their organisation id only.
        return SmartList.singleton(organisationId);
    }

    @Override
    public XmlTag getData()
    {
        return toRecord(false);
    }

    @Override
    public int getRevision()
    {
        return TYPE_MEMBERSHIP_TEMPLATE;
    }

    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return new MembershipTemplate();
    }

    @Override
    public String getTagName()
    {
        return "MembershipTemplate";
    }

    /** A membership is on offer until its end date; one without an end date always is. */
    @Override
    public boolean isActive()
    {
        // Checked against the current time on each call, so a template drops out of findAvailable
        // once its end date passes, without a reload.
        return endDate == null || !DateTime.isPastDateTime(endDate);
    }

    @Override
    public boolean isOnline()
    {
        return false;
    }

    @Override
    public boolean isSynchronised()
    {
        return false;
    }

    @Override
    public String getStatusText()
    {
        return name;
    }

    @Override
    public String getPatientUniqueId()
    {
        // Reference data that belongs to no patient.
        return null;
    }

    @Override
    public boolean hasPendingChanges()
    {
        return true;
    }
}
