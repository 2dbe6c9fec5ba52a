/*
 * Event filter that narrows diagnoses to those matching a stored CTV3 code, on top of the base
 * filter's rules. It persists that code and an optional last-X count as XML attributes.
 */
package app.clinical;

public class Numerics extends EventFilter<Diagnosis>
{
  private Long lastXNumerics = null;
  private String ctv3Code = null;

  /**
   * The code is looked up on each call and passed to matchesCode as found, which may be null.
   */
  private boolean matchesCtv3(final Diagnosis obs)
  {
    ReadCode code = ReadCode.findByCode(ctv3Code);
    return Ctv3ItemFilter.matchesCode(false, code, obs);
  }

  @Override
  public void loadFields(XmlTag xml)
  {
    super.loadFields(xml);
    this.ctv3Code = xml.getAttributeValue("CTV3");
    this.lastXNumerics = xml.getLongObject("LastXNumerics");
  }

  @Override
  public void saveFields(XmlTag xml)
  {
    super.saveFields(xml);
    xml.setAttribute("CTV3", this.ctv3Code);
    xml.setLongIfPresent("LastXNumerics", this.lastXNumerics);
  }

  @Override
  public boolean isValid()
  {
    if (!StringUtils.isBlank(ctv3Code))
    {
      final ReadCode code = ReadCode.findByCode(ctv3Code);
      return code != null;
    }
    return false;
  }

  @Override
  protected boolean matchesRecord(Diagnosis obs, Patient patient)
  {
    // Base rules run first, so the code lookup happens only for records that pass them.
    if (!super.matchesRecord(obs, patient))
    {
      return false;
    }

    if (!matchesCtv3(obs))
    {
      return false;
    }

    return true;
  }

  @Override
  public String getTagName()
  {
    return "Numerics";
  }

  /** The CTV3 code is this filter's own criterion. */
  @Override
  public boolean hasCustomFilter()
  {
    return isValid();
  }
}
