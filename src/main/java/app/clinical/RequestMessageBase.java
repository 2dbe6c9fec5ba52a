/*
 * Wraps a patient event in a request: buildXml nests the event's record under a tag named by the
 * subclass, and getCachedItem returns that same event.
 */
package app.clinical;

public abstract class RequestMessageBase extends SummaryBlock
{
  private PatientEvent session = null;

  public RequestMessageBase(PatientEvent sess)
  {
    session = sess;
  }

  @Override
  public XmlTag buildXml()
  {
    String tag = getTagName();
    XmlTag body = new XmlTag(tag);

    XmlTag e = session.toRecord(true);

    body.addChildTag(e);

    return body;
  }

  @Override
  public BaseEntity getCachedItem()
  {
    return session;
  }

  public abstract String getTagName();
}
