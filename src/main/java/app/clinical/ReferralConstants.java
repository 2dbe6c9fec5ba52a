package app.clinical;

/**
 * Values of the referral out form that come from the downloaded reference data.
 */
public final class ReferralConstants
{
    /**
     * The id of the "Other" choice in the referral reason list (6) the reason picker shows, or null
     * when the list has none.
     */
    public static String getOtherReasonId()
    {
        SmartList<PrunitChoice> reasons = PrunitChoice.getChoices(Long.toString(6L));
        for (int i = 0; i < reasons.size(); i++)
        {
            if ("Other".equalsIgnoreCase(reasons.get(i).getName()))
            {
                return reasons.get(i).getUniqueId();
            }
        }
        return null;
    }
}
