/*
 * Models a version-check message. Its record is an empty CheckVersion tag and its reply goes to
 * VersionCheckedReply. Every state flag returns false except isDirty, which follows whether
 * MobileTimedCache is enabled.
 */
package app.clinical;

public class CheckVersionMessage implements PatientRecordModel
{
	private boolean checkEnabled = true;

	public ReplyMessage getViewModel()
	{
		return new VersionCheckedReply();
	}

	/**
	 * Logs a message and returns -1, because this message carries no ID.
	 */
	public long getTimestamp()
	{
		AppLogger.reportMessage("Shouldn't be calling getOrAssignApiMessageId() for this message, it does not need an ID.");
		return -1;
	}

	public boolean isCheckEnabled()
	{
		return checkEnabled;
	}

	public void setCheckEnabled(boolean checkEnabled)
	{
		this.checkEnabled = checkEnabled;
	}

	public XmlTag getRecord()
	{
		return new XmlTag("CheckVersion");
	}

	public boolean isDirty()
	{
		return MobileTimedCache.isEnabled();
	}

	public boolean isActive()
	{
		return false;
	}

	public boolean isLocked()
	{
		return false;
	}

	public boolean isChanged()
	{
		return false;
	}

	public boolean isSaved()
	{
		return false;
	}

	public boolean isNew()
	{
		return false;
	}
}
