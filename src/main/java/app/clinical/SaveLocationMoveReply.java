/*
 * Handles a save location move reply. When the reply carries an error element, it builds a
 * LocationMove from that element's child whose name the LocationMove's own tag name supplies.
 */
package app.clinical;

public final class SaveLocationMoveReply extends ValidationResponseHandler
{
  private LocationMove locationMove = null;

  // ValidationResponseHandler

  protected void processErrorElement(XmlTag tag)
  {
    locationMove = new LocationMove();

    XmlTag locationMoveTag = tag.getSingleChildNamed(locationMove.getTagName());
    locationMove.processXml(locationMoveTag);
  }

  // ReplyMessage

  public String getTagName()
  {
    return "SaveLocationMoveReply";
  }
}
