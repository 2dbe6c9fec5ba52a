package app.clinical;

public class TaskTypesMessage extends EntityRequest
{
	private ItemList<String> taskTypes = new ItemList<String>();

	public TaskTypesMessage(ItemList<String> taskTypes)
	{
		super(5, true);
		this.taskTypes = taskTypes;
	}

	@Override
	public void addExtraFields(XmlTag message)
	{
		// A null or empty list omits TaskTypes; otherwise ["A","B"] is sent as "A,B".
		if (!ItemList.isEmpty(taskTypes))
		{
			message.setAttribute("TaskTypes", ItemList.join(taskTypes, ","));
		}
	}
}
