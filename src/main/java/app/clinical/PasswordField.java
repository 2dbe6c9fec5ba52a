package app.clinical;

/**
 * A field for entering a password.
 */
public interface PasswordField extends ViewItem, ErrorField {

  void setShowPasswordToggle(boolean showPasswordToggle);

  void setHint(String hint);

  /**
   * Returned as a char array rather than a String.
   */
  char[] getPassword();

}
