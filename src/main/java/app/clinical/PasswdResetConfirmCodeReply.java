/*
 * Reads the error code from a password reset confirmation reply; getPasswdResetError returns -1
 * until the reply is read, or when the attribute is missing.
 */
package app.clinical;

public class PasswdResetConfirmCodeReply implements ReplyMessage, LookupConstants {

    private int passwdResetError = -1;

    public int getPasswdResetError() {
        return passwdResetError;
    }

    @Override
    public void readXml(XmlTag ctx) throws BookingException {
        passwdResetError = ctx.getIntOr("PasswdResetError", -1);
    }

    @Override
    public String getTagName() {
        return "PasswdResetConfirmCodeReply";
    }

    @Override
    public boolean isValid(XmlTag tag) {
        return true;
    }
}
