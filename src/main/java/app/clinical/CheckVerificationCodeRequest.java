package app.clinical;

/**
 * Checks the verification code sent to a new user's email address during sign-up. The reply's
 * ErrorCode is -1 when the code is right, or an ErrorMessages code; without one (Integer.MIN_VALUE,
 * as getInt reads a missing attribute) the code is not verified.
 */
public final class CheckVerificationCodeRequest extends MessageRequestBase
{
    private String email = "";
    private String mobileNumber = "";
    private String verificationCode = "";
    private int errorCode = Integer.MIN_VALUE;

    public CheckVerificationCodeRequest(String email, String mobileNumber, String verificationCode)
    {
        this.email = email;
        this.mobileNumber = mobileNumber;
        this.verificationCode = verificationCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    @Override
    protected void writeFields(final XmlTag xml)
    {
        xml.setAttribute("Email", email);
        xml.setAttribute("MobileTelephone", mobileNumber);
        xml.setAttribute("VerificationCode", verificationCode);
    }

    @Override
    public void readXml(final XmlTag xml)
    {
        errorCode = xml.getInt("ErrorCode");
    }

    @Override
    public String getTagName()
    {
        return "CheckVerificationCode";
    }

    @Override
    public boolean isValid(final XmlTag xml)
    {
        return true;
    }

    @Override
    public boolean isLocked()
    {
        return false;
    }

    @Override
    public boolean isSaved()
    {
        return false;
    }
}
