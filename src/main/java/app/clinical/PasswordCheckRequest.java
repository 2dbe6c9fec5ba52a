/*
 * Sends a user id and password as attributes of a CheckPassword tag and reads back any
 * ErrorMessage attribute. Every reply is accepted as valid.
 */
package app.clinical;

public final class PasswordCheckRequest extends MessageRequestBase {

  private String userUniqueId = null;
  private String password = null;
  private String errorMessage = "";

  public PasswordCheckRequest(String uniqueId, char[] password) {
    this.userUniqueId = uniqueId;
    // The characters are copied into a String here, and writeFields sends that String as the pw
    // attribute.
    this.password = new String(password);
  }

  @Override
  protected void writeFields(XmlTag rootTag) {
    rootTag.setAttribute("UserUniqueId", this.userUniqueId);
    rootTag.setAttribute("pw", this.password);
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }

  @Override
  public void readXml(XmlTag rootTag) {
    // A missing attribute yields an empty string, the same as the starting value.
    this.errorMessage = rootTag.getAttribute("ErrorMessage", "");
  }

  @Override
  public String getTagName() {
    return "CheckPassword";
  }

  @Override
  public boolean isValid(XmlTag rootTag) {
    return true;
  }

  @Override
  public boolean isNew() {
    return false;
  }
}
