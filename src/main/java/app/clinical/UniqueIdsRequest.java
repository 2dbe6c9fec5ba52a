/*
 * Message that asks for records of one type by their unique ids. getRecord turns the numeric type
 * into a tag name, stores it in messageName, and sends the ids as one comma-separated list; for
 * example, ids a and b become "a,b". isLocked, isSaved and getViewModel read messageName, so they
 * reflect the message type only after getRecord has run.
 */
package app.clinical;

/**
 * Requests the records of the given type that match the given unique ids.
 */
public final class UniqueIdsRequest implements PatientRecordModel
{

	private SmartList<String> ids = null;
	private int messageType = -1;
	private String messageName = null;

	public UniqueIdsRequest(SmartList<String> ids, int type)
	{
		this.ids = ids;
		this.messageType = type;
	}

	@Override
	public boolean isLocked()
	{
		return ApiRouteCodec.toTypeId(messageName) != 64;	
	}

	@Override
	public ReplyMessage getViewModel()
	{
		return new PatientRefreshReply(messageName, new SmartList<String>(ids));
	}

	@Override
	public final long getTimestamp()
	{
		AppLogger.reportMessage("Shouldn't be calling getOrAssignApiMessageId() for this message, it does not need an ID.");
		return -1;
	}

	@Override
	public boolean isChanged()
	{
		return false;
	}

	@Override
	public boolean isSaved()
	{
		return ApiRouteCodec.toTypeId(messageName) != 64;
	}

	@Override
	public boolean isActive()
	{
		return true;
	}

	@Override
	public XmlTag getRecord()
	{
		messageName = ApiRouteCodec.toTag(messageType);
		XmlTag message = new XmlTag(messageName);
		XmlTag uniqueIdsList = new XmlTag("UniqueIdsList");
		uniqueIdsList.setValueUnflagged(SmartList.join(ids, ","));
		message.addChildTag(uniqueIdsList);
		// Type 64 also sends the device's default coding system, and type 6 asks for subscriptions
		// only when new caching is enabled.
		if(messageType == 64)
			message.setAttribute("AppDefaultCodingSystem", AppState.getDeviceSettings().getDefaultCodingSystem());

		if(messageType == 6 && PrunitChoice.isNewCachingEnabled())
		{
			message.setYesFlag("SubscriptionsOnly", true);
		}

		return message;
	}

	@Override
	public boolean isNew()
	{
		return false;
	}

	@Override
	public boolean isDirty()
	{
		return MobileTimedCache.isEnabled();
	}
}
