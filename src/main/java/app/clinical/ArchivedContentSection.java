package app.clinical;

/**
 * The drawer section that keeps the old record pages, one item per page, now that they are tabs
 * of the medical record. The section has no screen of its own; its items open the pages.
 */
public class ArchivedContentSection extends RecordAction
{
	public ArchivedContentSection()
	{
		setName("Archived Content");
	}

	@Override
	public boolean isGroupHeader()
	{
		return true;
	}

	@Override
	protected SmartList<RecordAction> getSubActionList()
	{
		return SmartList.of(ActionRegistry.FIRST_MEDICAL_RECORD_ACTION, ActionRegistry.SECOND_MEDICAL_RECORD_ACTION,
			ActionRegistry.THIRD_MEDICAL_RECORD_ACTION, ActionRegistry.FOURTH_MEDICAL_RECORD_ACTION,
			ActionRegistry.FIFTH_MEDICAL_RECORD_ACTION, ActionRegistry.SIXTH_MEDICAL_RECORD_ACTION,
			ActionRegistry.SEVENTH_MEDICAL_RECORD_ACTION);
	}

	/**
	 * A header only: pressing it does nothing.
	 */
	@Override
	protected void performActionImpl()
	{
	}

	@Override
	public int getActionType()
	{
		return 33;
	}
}
