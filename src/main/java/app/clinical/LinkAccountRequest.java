/*
 * Sends a LinkAccount tag carrying an account id, linkage key and ODS code as attributes, and
 * keeps the error message from the reply.
 */
package app.clinical;

public class LinkAccountRequest extends MessageRequestBase
{
  private String accountId = "";
  private String linkageKey = "";
  private String odsCode = "";
  private String errorMessage = "";

  public LinkAccountRequest(String accountId, String linkageKey, String odsCode)
  {
    super();
    this.accountId = accountId;
    this.linkageKey = linkageKey;
    this.odsCode = odsCode;
  }

  // MessageRequestBase

  public String getTagName()
  {
    return "LinkAccount";
  }

  protected void writeFields(XmlTag tag)
  {
    tag.setAttribute("AccountId", accountId);
    tag.setAttribute("LinkageKey", linkageKey);
    tag.setAttribute("ODSCode", odsCode);
  }

  public String getErrorMessage()
  {
    return errorMessage;
  }

  public void readXml(XmlTag tag)
  {
    tag.getBooleanOr("Success", false);
    // From the reply only ErrorMessage is stored, and it becomes an empty string when the
    // attribute is absent.
    errorMessage = tag.getAttribute("ErrorMessage", "");
  }

  public boolean isNew()
  {
    return false;
  }

  public boolean isValid(XmlTag tag)
  {
    return true;
  }
}
