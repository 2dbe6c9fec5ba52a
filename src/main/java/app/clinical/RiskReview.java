/*
 * Stores a risk review as five XML attributes. When scanned for entity references, it marks its
 * category and subcategory keys as ones to ignore.
 */
package app.clinical;

public class RiskReview extends AbstractEventLink implements ResultHandler
{
  private String riskCategory = "";
  private long riskRating = -1;
  private DateTime nextReviewDate = DateTime.blank();
  private String riskSubcategory = "";
  private boolean reviewHistorical = false;


  @Override
  public void readFields(XmlTag aXmlTag)
  {
    // Missing attributes fall back to an empty string, a -1 rating or a blank date, matching the
    // field defaults.
    riskCategory = aXmlTag.getAttribute("RiskCategory", "");
    riskRating = aXmlTag.getLongOr("RiskRating", -1);
    nextReviewDate = aXmlTag.getDateTimeOrAttr("NextRiskReviewDate", DateTime.blank());
    riskSubcategory = aXmlTag.getAttribute("RiskSubcategory", "");
    reviewHistorical = aXmlTag.getBooleanAttr("RiskReviewHistorical");
  }

  @Override
  public void writeFields(XmlTag aXmlTag, boolean aPersisting)
  {
    aXmlTag.setAttribute("RiskCategory", riskCategory);
    aXmlTag.setLong("RiskRating", riskRating);
    aXmlTag.setDateTimeAttr("NextRiskReviewDate", nextReviewDate);
    aXmlTag.setAttribute("RiskSubcategory", riskSubcategory);
    // The historical flag is written with setYesFlag and read back with getBooleanAttr.
    aXmlTag.setYesFlag("RiskReviewHistorical", reviewHistorical);
  }

  @Override
  public <T extends ClinicalEntity> T newEmptyInstance()
  {
    // Returns a review with all field defaults. The unchecked cast lets the caller's expected type
    // decide T.
    return (T) new RiskReview();
  }

  @Override
  public void handleResult(EntityReferenceScanner aScanner)
  {
    aScanner.addIgnoredKey(riskCategory);
    aScanner.addIgnoredKey(riskSubcategory);
  }

  @Override
  public String getTagName()
  {
    return "RiskReview";
  }
}
