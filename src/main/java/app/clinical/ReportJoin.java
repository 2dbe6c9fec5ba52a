/*
 * Holds one report join as ten fields that readFields loads from XML tag attributes and
 * writeFields stores under the same names, so a written tag reads back to the same values. getData
 * and applyData route through toRecord(false) and processXml, and most interface getters return
 * one of these fields directly. The two linked reports, keyed by uidReport and uidJoinedReport,
 * are looked up on each call rather than held.
 */
package app.clinical;

/**
 * Class that joins two reports together.
 */
public class ReportJoin extends RefreshableScreen implements UniqueEntity, ScrollPositioner {
	/**
	 * Defaults stand only until readFields runs, which overwrites all ten fields.
	 */
	private String uidReport = "";
	private String uidReportVersion = "";
	private String uidJoinedReport = "";
	private long joinType = -1;
	private long eventDateComparison   = -1;
	private long eventDateAdjustmentMin = -1;
	private long eventDateAdjustmentMax = -1;
	private long paramType    = -1;
	private int  eventDateAdjustmentMinUnit = 0;
	private int  eventDateAdjustmentMaxUnit = 0;

	/**
	 * Strings come from getAttributeValue while numbers use getLong and getInt, matching the
	 * setters used in writeFields.
	 */
	@Override
	public void readFields(XmlTag tag) {
		uidReport                 = tag.getAttributeValue("UidReport");
		uidReportVersion          = tag.getAttributeValue("UidReportVersion");
		uidJoinedReport           = tag.getAttributeValue("UidJoinedReport");
		joinType                  = tag.getLong("JoinType");
		eventDateComparison       = tag.getLong("EventDateComparison");
		eventDateAdjustmentMin = tag.getLong("EventDateAdjustmentMin");
		eventDateAdjustmentMax = tag.getLong("EventDateAdjustmentMax");
		paramType                 = tag.getLong("ParamType");
		eventDateAdjustmentMinUnit = tag.getInt("EventDateAdjustmentMinUnit");
		eventDateAdjustmentMaxUnit = tag.getInt("EventDateAdjustmentMaxUnit");
	}

	@Override
	public void writeFields(XmlTag tag, boolean id) {
		// The id flag is not read, so both kinds of call write the same attributes.
		tag.setAttribute("UidReport",                 uidReport);
		tag.setAttribute("UidReportVersion",          uidReportVersion);
		tag.setAttribute("UidJoinedReport",           uidJoinedReport);
		tag.setLong("JoinType",                  joinType);
		tag.setLong("EventDateComparison",       eventDateComparison);
		tag.setLong("EventDateAdjustmentMin", eventDateAdjustmentMin);
		tag.setLong("EventDateAdjustmentMax", eventDateAdjustmentMax);
		tag.setLong("ParamType",                 paramType);
		tag.setInt("EventDateAdjustmentMinUnit",       eventDateAdjustmentMinUnit );
		tag.setInt("EventDateAdjustmentMaxUnit", eventDateAdjustmentMaxUnit);
	}

	/**
	 * Get search fields.
	 *
	 * @return Search fields.
	 */
	public SmartList<String> getSearchFields() {
		return(SmartList.singleton(uidReportVersion));
	}

	/**
	 * These getters each return a stored field: getCount the max adjustment unit, getKind the min
	 * unit, getStartTime and getUpdatedAt the min and max adjustments, getEndTime the join type,
	 * getCreatedAt the date comparison and getVersion the param type.
	 */
	@Override
	public int getCount() {
		return(eventDateAdjustmentMaxUnit);
	}

	@Override
	public void applyData(XmlTag data) {
		this.processXml(data);
	}

	@Override
	public long getStartTime() {
		return(eventDateAdjustmentMin);
	}

	@Override
	public XmlTag getData() {
		return(this.toRecord(false));
	}

	@Override
	public int getKind() {
		return(eventDateAdjustmentMinUnit);
	}

	@Override
	public boolean hasPendingChanges() {
		// Pending changes come from the owning report; the result is false when no report has this
		// uidReport.
		Report report = Report.findByUniqueId(uidReport);
		return(report != null && report.hasPendingChanges());
	}

	@Override
	public boolean isOnline() {
		return(false);
	}

	@Override
	public boolean isSynchronised() {
		return(true);
	}

	@Override
	public UniqueIdentified getOwner() {
		// Same record-kind 89 lookup as getPlace, keyed by uidReport here and by uidJoinedReport
		// there.
		return((UniqueIdentified) DatabaseService.getInstance().findRecord(89, uidReport));
	}

	@Override
	public long getEndTime() {
		return(joinType);
	}

	@Override
	public String getStatusText() {
		return("ReportJoin");
	}

	@Override
	public int getVisibleCount() {
		return(3);
	}

	@Override
	public long getCreatedAt() {
		return(eventDateComparison);
	}

	@Override
	public long getVersion() {
		return(paramType);
	}

	@Override
	public CachedDataSummary getQuery() {
		return(null);
	}

	@Override
	public long getUpdatedAt() {
		return(eventDateAdjustmentMax);
	}

	@Override
	public UniqueIdentified getPlace() {
		return((UniqueIdentified) DatabaseService.getInstance().findRecord(89, uidJoinedReport));
	}

	@Override
	public String getTagName() {
		return("ReportJoin");
	}

	@Override
	public int getRevision() {
		// A fixed value, like the 3 from getVisibleCount and the "ReportJoin" tag and status text.
		return(92);
	}
}
