/*
 * Filters a patient's Diagnosis records by CTV3 read code, summary state and referral primary
 * codes, with the settings read from and written to XML attributes. matchesRecord tests one item
 * at a time through the base filter, the referral, summary and CTV3 checks, in that order.
 * applyLimits later reduces the whole list, so CTV3 filter types 1 to 4 act on the limited list.
 * createResultList copies the patient's diagnoses and passes them to the base class's filter.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Condition for filtering the display of Diagnosis entities.
 */
public class Ctv3ItemFilter extends EventFilter<Diagnosis>
{
    private String ctv3Code = null;
    /**
     * Values 0 and 5 are tested per item. Values 1 to 4 choose a single first or last match across
     * the list.
     */
    private Long ctv3FilterType = null;
    /**
     * Values 0 to 5 are handled by matchesSummaryFilter. Null turns summary filtering off.
     */
    private Long summaryFilterType = null;
    private boolean useReferralPrimaryCodes = false;

    /**
     * Return true if the specified Diagnosis matches the CTV3 filter.
     * @param item A Diagnosis.
     * @return True if the specified Diagnosis matches the CTV3 filter.
     */
    private boolean matchesCtv3Filter(Diagnosis item)
    {
        if (ctv3FilterType == null)
        {
            // With no CTV3 filter type, every item passes.
            return true;
        }
        // These types are applied to the whole result list in applyCtv3Filter.
        if ((ctv3FilterType == 1L) || (ctv3FilterType == 2L) || (ctv3FilterType == 3L) || (ctv3FilterType == 4L))
        {
            return true;
        }
        // The filter code is looked up on every call, once per item tested.
        final ReadCode readCode = ReadCode.findByCode(ctv3Code);
        if (ctv3FilterType == 5L)
        {
            // Type 5 accepts an exact code match only. Type 0 below also accepts the hierarchy
            // case in matchesCode.
            return matchesCode(false, readCode, item);
        }
        if (ctv3FilterType == 0L)
        {
            return matchesCode(true, readCode, item);
        }
        AppLogger.reportMessage("Unexpected readCodeFilterType " + ctv3FilterType);
        return true;
    }

    /**
     * Return true if referral primary code filtering is off, or the specified Diagnosis is the primary code
     * of one of the Patient's referrals.
     * @param item Diagnosis.
     * @param m Patient.
     * @return True if the specified Diagnosis can be shown.
     */
    private boolean matchesReferralCodes(Diagnosis item, Patient m)
    {
        if (useReferralPrimaryCodes == false)
        {
            return true;
        }
        String uid = item.getUniqueId();
        ArrayList referrals = m.getReferrals();
        for (int i = 0, sz = referrals.size(); i < sz; ++i)
        {
            Referral referral = (Referral) referrals.get(i);
            // The item's unique ID, not its read code, is compared with each referral's primary
            // CTV3 unique ID. A patient with no referrals therefore hides every item while this
            // option is on.
            if (uid.equals(referral.getPrimaryCtv3UniqueId()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Return true if the specified Diagnosis matches the summary filter.
     * @param item A Diagnosis.
     * @return True if the specified Diagnosis matches the summary filter.
     */
    private boolean matchesSummaryFilter(Diagnosis item)
    {
        if (summaryFilterType == null)
        {
            return true;
        }
        // Only items with flag eight set can pass any summary filter.
        if (item.hasFlagEight() == false)
        {
            return false;
        }
        final long summaryType = item.getSummaryType();
        final boolean inPastSummary = item.isSummaryOpen();
        final DateTime summaryEnd = item.getSummaryEnd();
        final String readCode = item.getReadCode();
        final String title = item.getDisplayName();
        final String logInfo = String.format("summaryFilterType=%s: %s, %s, summaryType=%s, inPastSummary=%s, summaryEnd=%s", summaryFilterType, readCode, title, summaryType, inPastSummary, summaryEnd);
        AppLogger.logInfo(logInfo);

        if (summaryFilterType == 5L)
        {
            // Type 5 is the only type that shows items in the past summary; every other type hides
            // them.
            return inPastSummary;
        }

        // for every other filter, don't show it if in past summary.
        if (inPastSummary)
        {
            return false;
        }

        if (summaryFilterType == 0L)
        {
            return true;
        }
        if (summaryFilterType == 4L)
        {
            // Types 4, 3, 2 and 1 need summary types 1, 2, 3 and 0 respectively. For example, type
            // 3 with summaryType 2 passes, and type 3 with summaryType 1 does not.
            return (summaryType == 1L);
        }
        if (summaryFilterType == 3L)
        {
            return (summaryType == 2L);
        }
        if (summaryFilterType == 2L)
        {
            return (summaryType == 3L);
        }
        if (summaryFilterType == 1L)
        {
            return (summaryType == 0L);
        }
        AppLogger.reportMessage("Unexpected summaryFilterType " + summaryFilterType);
        return true;
    }

    private void keepMatchingItem(SmartList<Diagnosis> itemList, boolean reverse, boolean lookAtChildren)
    {
        final ReadCode readCode = ReadCode.findByCode(ctv3Code);
        int sz = itemList.size();
        Diagnosis matchingItem = null;
        // Scans forward to find the first match, or backward to find the last.
        if (reverse == false)
        {
            for (int i = 0; i < sz; ++i)
            {
                Diagnosis item = itemList.get(i);
                if (matchesCode(lookAtChildren, readCode, item))
                {
                    matchingItem = item;
                    break;
                }
            }
        }
        else
        {
            for (int i = sz - 1; i >= 0; --i)
            {
                Diagnosis item = itemList.get(i);
                if (matchesCode(lookAtChildren, readCode, item))
                {
                    matchingItem = item;
                    break;
                }
            }
        }
        // The list is always cleared, so it ends with only the matching item, or empty if nothing
        // matched.
        itemList.clear();
        if (matchingItem != null)
        {
            itemList.add(matchingItem);
        }
    }

    public static boolean matchesCode(boolean lookAtChildren, ReadCode filterReadCode, Diagnosis item)
    {
        ReadCode itemReadCode = ReadCode.findByCode(item.getReadCode());
        if (itemReadCode.equals(filterReadCode))
        {
            return true;
        }
        // With lookAtChildren set, an item also matches when the filter code is a descendant of
        // the item's code.
        if (lookAtChildren && filterReadCode.isDescendantOf(itemReadCode))
        {
            return true;
        }
        return false;
    }

    private void applyCtv3Filter(SmartList<Diagnosis> items)
    {
        if (ctv3FilterType == null)
        {
            return;
        }
        if (((ctv3FilterType == 1L) || (ctv3FilterType == 2L) || (ctv3FilterType == 3L) || (ctv3FilterType == 4L)) == false)
        {
            return;
        }
        // Type 2 keeps the first exact match and type 1 the first match including the hierarchy.
        // Type 4 keeps the last exact match and type 3 the last match including the hierarchy.
        if (ctv3FilterType == 2L)
        {
            keepMatchingItem(items, false, false);
        }
        else if (ctv3FilterType == 1L)
        {
            keepMatchingItem(items, false, true);
        }
        else if (ctv3FilterType == 4L)
        {
            keepMatchingItem(items, true, false);
        }
        else if (ctv3FilterType == 3L)
        {
            keepMatchingItem(items, true, true);
        }
        else
        {
            AppLogger.reportMessage("Unexpected readCodeFilterType " + ctv3FilterType);
        }
    }

    @Override
    public void loadFields(XmlTag tag)
    {
        super.loadFields(tag);
        ctv3Code = tag.getAttributeValue("CTV3");
        ctv3FilterType = tag.getLongObject("CTV3FilterType");
        summaryFilterType = tag.getLongObject("SummaryFilterType");
        // Attribute names here must match those written in saveFields.
        useReferralPrimaryCodes = tag.getBooleanAttr("ReferralPrimaryCodes");
    }

    @Override
    public void saveFields(XmlTag tag)
    {
        super.saveFields(tag);
        // Empty or null values are not written, so they read back as absent and turn their filter
        // off.
        tag.setStringIfNotEmpty("CTV3", ctv3Code);
        tag.setLongIfPresent("CTV3FilterType", ctv3FilterType);
        tag.setLongIfPresent("SummaryFilterType", summaryFilterType);
        tag.setYesFlag("ReferralPrimaryCodes", useReferralPrimaryCodes);
    }

    @Override
    protected void applyLimits(SmartList<Diagnosis> items)
    {
        // Base limits run first, so the CTV3 first or last choice is made from the list after
        // those limits.
        super.applyLimits(items);
        applyCtv3Filter(items);
    }

    @Override
    public boolean hasCustomFilter()
    {
        if (useReferralPrimaryCodes)
        {
            return true;
        }
        // A code that is set but not found in ReadCode returns false, even when filter types are
        // set. Only the referral option checked above takes precedence over this.
        if ((StringUtils.isEmpty(ctv3Code) == false) && (ReadCode.findByCode(ctv3Code) == null))
        {
            return false;
        }
        // Only the known values 0 to 5 make the filter count as custom. Any other stored number is
        // ignored here.
        if (ctv3FilterType != null && (ctv3FilterType == 1L || ctv3FilterType == 2L || ctv3FilterType == 3L || ctv3FilterType == 4L || ctv3FilterType == 5L || ctv3FilterType == 0L))
        {
            return true;
        }
        if (summaryFilterType != null && (summaryFilterType == 0L || summaryFilterType == 5L || summaryFilterType == 4L || summaryFilterType == 3L || summaryFilterType == 2L || summaryFilterType == 1L))
        {
            return true;
        }
        return false;
    }

    /**
     * Return true if the specified Diagnosis should be shown.
     * @param item A Diagnosis.
     * @return True if the specified Diagnosis should be shown.
     */
    @Override
    protected boolean matchesRecord(Diagnosis item, Patient p)
    {
        // The checks run in order and stop at the first failure, so the summary check, which logs,
        // runs only for items that passed the earlier checks.
        if (super.matchesRecord(item, p) == false)
        {
            return false;
        }
        if (matchesReferralCodes(item, p) == false)
        {
            return false;
        }
        if (matchesSummaryFilter(item) == false)
        {
            return false;
        }
        if (matchesCtv3Filter(item) == false)
        {
            return false;
        }
        return true;
    }

    public SmartList<Diagnosis> createResultList(Patient foregroundPatient)
    {
        // The patient's item count is used only as the list's starting capacity.
        SmartList<Diagnosis> resultList = new SmartList<Diagnosis>(foregroundPatient.getItemCount());
        resultList.addAll(foregroundPatient.getDiagnoses());
        filter(resultList, foregroundPatient);
        return resultList;
    }

    @Override
    public String getTagName()
    {
        // This name is the XML element name used for this filter type.
        return "CTV3Items";
    }
}
