package app.clinical;

/**
 * A reply message received from the back end system.
 */
public interface ReplyMessage extends LookupConstants, ResponsePayload {

  /**
   * Gets the name of the root XML tag expected as a reply for this message type.
   * @return The name of the root XML tag expected as a reply for this message type.
   */
  String getTagName();

  /**
   * Tests whether the given reply message is valid for this request.
   * @param replyXml The root tag of the reply message.
   * @return <code>true</code> if the given message is appropriate for this request.
   */
  boolean isValid(XmlTag replyXml);

  /**
   * Reads information from the XML message returned by an online web service.
   * @param rootTag The XML message from the web service.
   * @throws BookingException If reading the attributes fails.
   */
  void readXml(XmlTag rootTag) throws BookingException;

}
