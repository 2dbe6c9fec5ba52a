package app.clinical;

public class TaskTypesMessage extends EntityRequest
{
	private SmartList<String> taskTypes = new SmartList<String>();

	public TaskTypesMessage(SmartList<String> taskTypes)
	{
		super(5, true);
		this.taskTypes = taskTypes;
	}

	@Override
	public void addExtraFields(XmlTag message)
	{
		// A null or empty list omits TaskTypes; otherwise ["A","B"] is sent as "A,B".
		if (!SmartList.isEmpty(taskTypes))
		{
			message.setAttribute("TaskTypes", SmartList.join(taskTypes, ","));
		}
	}

	/**
	 * The list carries each task with its DtModified (not ids only), which the downloader compares
	 * with the stored copy before fetching the changed ones.
	 */
	@Override
	public ReplyMessage createReplyHandler()
	{
		return new ProcessedListReply(ApiRouteCodec.toListTag(5), 5);
	}
}
