/*
 * Holds a recall note linked to an event: its type id, status, dates, owning unit and
 * contact-status details. It reads and writes these as attributes of an XML tag, using the same
 * attribute names in both directions. createRecall builds a new instance marked new, stamping the
 * current organisation and the current time. getItems and getNestedItems turn the recall into
 * display lines for a note. The note is hidden in the patient app.
 */
package app.clinical;

public class CallRecall extends AbstractEventLink implements NoteContent
{
	private String recallType = "";
	/**
	 * A fresh recall starts at 0 here and in type and severity, while readFields uses -1 when the
	 * attribute is missing.
	 */
	private long recallStatus = 0L;
	private DateTime recallDate = DateTime.empty();
	private String auditTrail = "";
	private long type = 0L;
	private long severity;
	private String cancellationReason = "";
	private String unitOwnerUid = "";
	private ContextValue contactStatus = ContextValue.ofNow();
	private String contactStatusNotes = "";
	private String pcContactStatusUid = "";
	private DateTime recallStatusUpdated = DateTime.empty();
	private String pcRecallStatusReasonUid = "";
	private DateTime deadlineDate = DateTime.empty();

	/**
	 * Instances built here are marked new, unlike those from newEmptyInstance.
	 */
	private static CallRecall create()
	{
		    CallRecall callRecall = new CallRecall();
		    callRecall.markNew();
		    return callRecall;
	}

	/**
	 * Sets only the event, type id, date, owner and status-update time; every other field keeps
	 * its default, so status, type and severity stay 0.
	 */
	public static CallRecall createRecall(Event event, String type, DateTime date)
	{
		CallRecall result = create();
		
		result.setEvent(event);
		result.recallType = type;
		result.recallDate = date;
		result.unitOwnerUid = AppState.getOrganisationUniqueId();
		result.recallStatusUpdated = DateTime.now();
		
		return result;
	}

	@Override
	public void readFields(XmlTag obj)
	{
		recallType = obj.getAttribute("RecallType", "");
		// Missing numeric attributes read as -1, unlike the 0 defaults of a freshly created
		// recall.
		recallStatus = obj.getLongOr("RecallStatus", -1);
		recallDate = obj.getDateTimeOrDefault("RecallDate", null);
		auditTrail = obj.getAttribute("AuditTrail", "");
		type = obj.getLongOr("Type", -1);
		severity = obj.getLongOr("Severity", -1);
		cancellationReason = obj.getAttribute("CancellationReason", "");
		unitOwnerUid = obj.getAttribute("UnitOwnerUid", "");
		// Contact status is read from attributes under the ContactStatus prefix, the same prefix
		// writeFields saves with.
		contactStatus.loadDefault(obj, "ContactStatus");
		contactStatusNotes = obj.getAttribute("ContactStatusNotes", "");
		pcContactStatusUid = obj.getAttribute("PcContactStatusUid", "");
		recallStatusUpdated = obj.getDateTimeOrAttr("DtRecallStatusUpdated", null);
		pcRecallStatusReasonUid = obj.getAttribute("PcRecallStatusReasonUid", "");
		deadlineDate = obj.getDateTimeOrDefault("DeadlineDate", null);
	}

	@Override
	public SmartList<String> getItems(Patient ev)
	{
		// recallType holds a unique id; when no type matches it, the localised text "Unknown type"
		// is shown instead.
		CallRecallType type = CallRecallType.findByUniqueId(recallType);
		String typeName = Localizer.translateSimple("Unknown type");
		if (type != null)
		{
			typeName = type.getTypeName();
		}
		//NOTE: FIRST PARAMETER IS TYPE OF RECALL, SECOND IS DATE OF RECALL
		String str = Localizer.formatTwoObjectsInContext("Recall: {0} ({1})", "First parameter is type of recall, second is date of recall", typeName, recallDate);
		return SmartList.singleton(str);
	}
	
	@Override
	public void writeFields(XmlTag tag, boolean forEmbedding)
	{
		tag.setAttribute("RecallType", recallType);

		tag.setLong("RecallStatus", recallStatus);
		tag.setDateTimeAttr("RecallDate", recallDate);
		tag.setAttribute("AuditTrail", auditTrail);
		tag.setLong("Type", type);
		tag.setLong("Severity", severity);
		tag.setAttribute("CancellationReason", cancellationReason);
		tag.setAttribute("UnitOwnerUid", unitOwnerUid);
		contactStatus.saveWithPrefix(tag, "ContactStatus");
		tag.setAttribute("ContactStatusNotes", contactStatusNotes);
		tag.setAttribute("PcContactStatusUid", pcContactStatusUid);
		tag.setDateTimeAttr("DtRecallStatusUpdated", recallStatusUpdated);
		tag.setAttribute("PcRecallStatusReasonUid", pcRecallStatusReasonUid);
		tag.setDateTimeAttr("DeadlineDate", deadlineDate);
	}

	@Override
	public SmartList<SmartList<String>> getNestedItems(Patient ev)
	{
		String note = this.getNoteText();
		// Blank or missing note text gives null, meaning no nested items; otherwise the result is
		// one group holding the note as its single line.
		if (StringUtils.isBlank(note))
		{
			return null;
		}
		return SmartList.singleton(SmartList.singleton(note));
	}

	@Override
	public boolean getShouldBeDisplayed()
	{
		return !AppState.isPatientApp();
	}

	@Override
	public CallRecall newEmptyInstance()
	{
		// Returns an instance that is not marked new, unlike create.
		return new CallRecall();
	}

	@Override
	public short getIcon()
	{
		return 47;
	}

	@Override
	public String getTagName()
	{
		return "CallRecall";
	}
}
