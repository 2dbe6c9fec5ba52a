/*
 * Asks the server whether a username is free. writeFields sends the name as the Username
 * attribute, and readXml stores the UsernameAvailable reply in the flag that isAvailable returns.
 */
package app.clinical;

/**
 * Request checking whether the given username is available.
 */
public final class CheckUsernameRequest extends MessageRequestBase
{

	private String username = "";
	private boolean available = false;

	public CheckUsernameRequest(String userName)
	{
		username = userName;
	}

	@Override
	protected void writeFields(final XmlTag message)
	{
		message.setAttribute("Username", username);
	}

	public boolean isAvailable()
	{
		return available;
	}

	@Override
	public void readXml(final XmlTag message)
	{
		// A reply without the attribute reads as not available, so the name is then treated as
		// taken.
		available = message.getBooleanOr("UsernameAvailable", false);
	}

	@Override
	public boolean isLocked()
	{
		return false;
	}

	@Override
	public String getTagName()
	{
		return "CheckUsername";
	}

	@Override
	public boolean isSaved()
	{
		return false;
	}

	@Override
	public boolean isValid(final XmlTag message)
	{
		return true;
	}

	@Override
	public boolean isNew()
	{
		return false;
	}

}
