/*
 * Collects sign-up fields through setters and turns them into a SignupDetails XML request. pwdHash
 * has no setter and starts empty, so within this class it is only ever sent as an empty string.
 */
package app.clinical;

public final class SignupDetails implements RequestBuilder {
    private String userName = "";
    private String pwdHash = "";
    private String providerId = "";
    private String deviceType = "";
    private String emailVerificationCode = "";
    private String pwdPlain = "";
    private String signupCode = "";

    public String getEmailVerificationCode() {
        return emailVerificationCode;
    }

    public String getUserName() {
        return userName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setEmailVerificationCode(String emailVerificationCode) {
        this.emailVerificationCode = emailVerificationCode;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setPwdPlain(String pwdPlain) {
        this.pwdPlain = pwdPlain;
    }

    public void setSignupCode(String signupCode) {
        this.signupCode = signupCode;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Every field is written as it stands, empty strings included. The attribute names must match
     * exactly: ProviderID ends in upper-case ID, and pwdHash and pwdPlain begin with a lower-case
     * p.
     */
    public XmlTag buildRequest() {
        XmlTag xmlTag = new XmlTag("SignupDetails");
        xmlTag.setAttribute("UserName", this.userName);
        xmlTag.setAttribute("ProviderID", this.providerId);
        xmlTag.setAttribute("pwdHash", this.pwdHash);
        xmlTag.setAttribute("DeviceType", this.deviceType);
        xmlTag.setAttribute("EmailVerificationCode", this.emailVerificationCode);
        xmlTag.setAttribute("pwdPlain", this.pwdPlain);
        xmlTag.setAttribute("SignupCode", this.signupCode);
        return xmlTag;
    }
}
