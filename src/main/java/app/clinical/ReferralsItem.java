package app.clinical;

/**
 * Event filter for referrals that adds an optional ReferralFilterType, read from and written to
 * the XML tag. A record matches when the base filter accepts it and the referral filter also does.
 */
public class ReferralsItem extends EventFilter<Referral>
{
  private Long referralFilterType = null;

  private boolean matchesReferralFilter(Referral sp1)
  {
    // A null type or a type of 0 accepts every referral; any other value is reported, and the
    // referral is still accepted.
    if (referralFilterType == null)
    {
      return true;
    }
    if (referralFilterType == 0)
    {
      return true;
    }
    AppLogger.reportMessage("Unexpected referralFilterType " + referralFilterType);
    return true;
  }

  
  @Override
  public void loadFields(XmlTag kl)
  {
    super.loadFields(kl);
    referralFilterType = kl.getLongObject("ReferralFilterType");
  }
  @Override
  public void saveFields(XmlTag kl)
  {
    super.saveFields(kl);
    // The type is written only when present, so a null type is still null after a save and reload.
    kl.setLongIfPresent("ReferralFilterType",referralFilterType);
  }

  @Override
  protected boolean matchesRecord(Referral sp1,Patient yn1)
  {
    if (!super.matchesRecord(sp1,yn1))
    {
      return false;
    }
    if (!matchesReferralFilter(sp1))
    {
      return false;
    }
    return true;
  }
  
  @Override
  public String getTagName()
  {
    return "Referrals";
  }

  @Override
  public boolean hasCustomFilter()
  {
    // Only a stored type of 0 counts as a custom filter.
    if (referralFilterType == null)
    {
      return false;
    }
    return referralFilterType == 0;
  }
}
