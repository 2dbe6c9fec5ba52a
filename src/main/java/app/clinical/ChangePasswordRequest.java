package app.clinical;

/**
 * Changes the user's password on the server. Like AuthenticateUser, each password goes both as a
 * hash and in plain text.
 */
public final class ChangePasswordRequest extends XmlMessage
{
	private String newPasswordHash = null;
	private String oldPasswordHash = null;
	private String newPasswordPlain = null;
	private String oldPasswordPlain = null;

	public ChangePasswordRequest(String newPasswordHash, String oldPasswordHash, String newPasswordPlain, String oldPasswordPlain)
	{
		this.newPasswordHash = newPasswordHash;
		this.oldPasswordHash = oldPasswordHash;
		this.newPasswordPlain = newPasswordPlain;
		this.oldPasswordPlain = oldPasswordPlain;
	}

	@Override
	public ReplyMessage getViewModel()
	{
		return new ChangePasswordReply();
	}

	@Override
	public XmlTag buildXml()
	{
		XmlTag tag = new XmlTag("ChangePassword");
		tag.setAttribute("NewPassword", newPasswordHash);
		tag.setAttribute("OldPassword", oldPasswordHash);
		tag.setAttribute("NewPasswordPlain", newPasswordPlain);
		tag.setAttribute("OldPasswordPlain", oldPasswordPlain);
		return tag;
	}
}
