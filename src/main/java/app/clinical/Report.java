/*
 * A stored report record whose name, category, latest version uid and deletion time are read from
 * and written to XML attributes. Static helpers search the stored reports. getAllReports loads
 * every stored entity of one type and drops those that have a deletion time. findByUniqueId and
 * getReportName search that filtered list, and getReportName gives a translated "Unknown" when
 * nothing matches.
 */
package app.clinical;

import java.util.ArrayList;

public class Report extends RefreshableScreen
implements UniqueIdentified, ScrollPositioner {

	private String name = "";
	private String category = "";
	private String latestVersionUid = "";
	private DateTime dtDeleted = DateTime.empty();

	/**
	 * Sorts reports by title, which is the report name.
	 */
	public static final SortKeyComparator<Report> SORT_KEY = new SortKeyComparator<Report>() {
        @Override
		public Comparable primaryKey(Report report) {
			return report.getTitle();
		}
	};
	
	public static SmartList<Report> getAllReports() {
		SmartList<Report> all = new SmartList<Report>();
		ArrayList filters = DatabaseService.getInstance().getEntitiesOfType(89);
		for (int i = 0; i < filters.size(); i++) {
			Report f = (Report) filters.get(i);
			// Reports with a deletion time set are skipped, so the lookups built on this list
			// never return one.
			if(DateTime.isEmpty(f.getDtDeleted())){
				all.add(f);
			}
		}
		return all;
	}

	/**
	 * A linear scan over the undeleted reports. A null uniqueId throws, because equals is called
	 * on it.
	 */
	public static Report findByUniqueId(String uniqueId) {
		ArrayList<Report> all = Report.getAllReports();
		for (int i = 0; i < all.size(); i++) {
			Report f = all.get(i);
			if(uniqueId.equals(f.getUniqueId())){
				return f;
			}
		}
		return null;
	}

	public static String getReportName(String uniqueId) {
		Report report = Report.findByUniqueId(uniqueId);
		if(report != null){
			return report.getTitle();
		} else {
			return Localizer.translateSimple("Unknown");
		}
	}

	@Override
	public int getRevision() {
		return 89;
	}
	@Override
	public String getTagName() {
		return "Report";
	}
	
	@Override
	public void readFields(XmlTag record) {
		this.name = record.getAttributeValue("ReportName");
		this.category = record.getAttributeValue("ReportCategory");
		this.latestVersionUid = record.getAttributeValue("UidLatestVersion");
		this.dtDeleted = record.getDateTimeNow("DtDeleted");
	}

	@Override
	public ReportVersionRecord getSource() {
		// Looks up the latest version by its uid among entities of another type and casts the
		// result to ReportVersionRecord.
		return (ReportVersionRecord) DatabaseService.getInstance().getEntityByUid(90, latestVersionUid);
	}

	@Override
	public void writeFields(XmlTag tag, boolean isForRequest) {
		tag.setAttribute("ReportName", this.name);
		tag.setAttribute("ReportCategory", this.category);
		tag.setAttribute("UidLatestVersion", this.latestVersionUid);
		tag.setDateTimeAttr("DtDeleted", this.dtDeleted);
	}

	@Override
	public String getTitle() {
		return name;
	}

	@Override
	public SmartList<String> getSearchFields() {
		// Only the unique id is offered to search; the name is not.
		return SmartList.singleton(this.getUniqueId());
	}

	@Override
	public void applyData(XmlTag data) {
		processXml(data);
	}

	@Override
	public XmlTag getData() {
		return this.toRecord(false);
	}


	public DateTime getDtDeleted() {
		return this.dtDeleted;
	}

	public String getCategory() {
		return this.category;
	}

	public String getLatestVersionUid() {
		return this.latestVersionUid;
	}

	@Override
	public boolean hasPendingChanges() {
		// A report has pending changes exactly when its deletion time is set.
		return this.dtDeleted.isSet();
	}

	@Override
	public int getVisibleCount() {
		return 3;
	}
	
	@Override
	public boolean isOnline() {
		return false;
	}
	
	@Override
	public boolean isSynchronised() {
		return true;
	}

	@Override
	public String getStatusText() {
		return "Report";
	}

	@Override
	public CachedDataSummary getQuery() {
		return null;
	}
}
