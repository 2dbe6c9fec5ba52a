/*
 * Message asking the server to reset a user's password. getRecord produces a PasswdResetRequest
 * tag carrying the username, and getViewModel supplies the PasswdResetRequestReply that handles
 * the answer.
 */
package app.clinical;

/**
 * Request to reset the password of the given username.
 */
public class PasswordResetRequest implements PatientRecordModel, LookupConstants
{
	private String username = null;

	public PasswordResetRequest(String resetUsername)
	{
		this.username = resetUsername;
	}

	@Override
	public boolean isActive()
	{
		return true;
	}

	@Override
	public boolean isChanged()
	{
		return false;
	}

	@Override
	public boolean isSaved()
	{
		return false;
	}

	@Override
	public long getTimestamp()
	{
		// This message has no timestamp, so any call is logged as invalid and returns -1.
		Logger.logInvalidMethod();
		return -1;
	}

	@Override
	public XmlTag getRecord()
	{
		XmlTag request = new XmlTag("PasswdResetRequest");
		request.setAttribute("PasswdResetUsername", username);
		return request;
	}

	@Override
	public boolean isLocked()
	{
		return false;
	}

	@Override
	public boolean isNew()
	{
		return false;
	}

	@Override
	public ReplyMessage getViewModel()
	{
		return new PasswdResetRequestReply();
	}

	@Override
	public boolean isDirty()
	{
		// Dirty only while MobileTimedCache is enabled.
		return MobileTimedCache.isEnabled();
	}
}
