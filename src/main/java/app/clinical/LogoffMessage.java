/*
 * XML message whose body is an empty Logoff tag; it reports itself as changed but neither new nor
 * saved.
 */
package app.clinical;

public class LogoffMessage extends XmlMessage {

  @Override
  public ReplyMessage getViewModel() {
    return new LogoffReplyMessage();
  }
  

  @Override
  public XmlTag buildXml() {
    return new XmlTag("Logoff");
  }
  

  @Override
  public boolean isNew() {
    return false;
  }


  @Override
  public boolean isChanged() {
    return true;
  }

  @Override
  public boolean isSaved() {
    return false;
  }

}
