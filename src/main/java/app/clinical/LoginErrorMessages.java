/*
 * Builds a translated login error message naming the login type.
 */
package app.clinical;

public class LoginErrorMessages {
  
  public static String loginErrorMessage(final int status, final int typeId) {
    final String message;
    // A zero status gives no message (null); any other status gives the formatted text.
    if (status != 0) {
      final String typeName = loginTypeName(typeId);
      message = Localizer.formatObject("There was a problem logging in with {0}.", typeName);
    }
    else {
      message = null;
    }
    return message;
  }
  
  public static String loginTypeName(final int typeId) {
    switch(typeId) {
      case 1:
        return Localizer.translateSimple("NHS login");
      // Only type 1 has a name; any other type logs a warning and returns null, and
      // loginErrorMessage then formats with that null.
      default:
        Logger.logWarning("Unhandled type " + typeId);
        return null;
    }    
  }

}
