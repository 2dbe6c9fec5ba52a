/*
 * Represents a pathology report that round-trips its attributes, linked diagnosis ids and optional
 * HTML body through XML. Diagnoses are kept as unique ids and resolved against the owning
 * patient's diagnoses each time getItems() runs, which feeds collectItems and the nested display
 * rows. The list views show the type and title, in red when the indicator is 2. getNestedItems
 * builds a result, action, diagnosis and note breakdown only in the patient app and only when no
 * HTML body exists; refresh displays that HTML body instead. A negative type marks a report whose
 * details have not been retrieved.
 */
package app.clinical;

import java.util.ArrayList;

public final class PathologyReport extends AbstractEventLink implements ItemDetail {

    private String title = null;
    private String comments = null;
    private SmartList<String> diagnosisIds = null;
    private DateTime reportIssued = null;
    private String resultGivenBy = null;
    private DateTime resultGiven = null;
    private String archivedBy = null;
    private DateTime archived = null;
    /**
     * The long codes default to -1, which readFields also stores when the matching attribute is
     * absent.
     */
    private long followUpAction = -1;
    private long indicator = -1;
    private long typeValue = -1;
    private long reviewStatus = -1;
    private DateTime reviewed = null;
    private String reviewedBy = null;
    private String reportHtml = null;

    /**
     * Concatenates the resolved diagnoses of every report in list order, so each report must be
     * able to reach its patient.
     */
    public static SmartList<Diagnosis> collectItems(SmartList<PathologyReport> reports) {
        SmartList<Diagnosis> dest = new SmartList<Diagnosis>();
        for (int i = 0; i < reports.size(); i++) {
            dest.addAll(reports.get(i).getItems());
        }
        return dest;
    }

    /**
     * Only valid diagnoses count. If any of them has a lower or upper bound, the heading includes
     * the normal range; if none has one, it is just the result label. With no valid diagnosis it
     * is empty, which makes the caller leave out that header cell.
     */
    private static String resultHeading(SmartList<Diagnosis> diagnoses) {
        boolean any = false;
        boolean rangeDefined = false;
        for (int j = 0; j < diagnoses.size(); j++) {
            Diagnosis diagnosis = diagnoses.get(j);
            if (diagnosis.isValid()) {
                any = true;
                if (diagnosis.getLowerBound() != null || diagnosis.getUpperBound() != null) {
                    rangeDefined = true;
                }
            }
        }
        if (any && rangeDefined) {
            return Localizer.translateSimple("Result [Normal Range]");
        }
        if (any) {
            return Localizer.translateSimple("Result");
        }

        return "";
    }

    @Override
    public void readFields(XmlTag xml) {
        title = xml.getAttributeValue("Title");
        followUpAction = xml.getLongOr("FollowUpActionValue", -1);
        indicator = xml.getLongOr("IndicatorValue", -1);
        comments = xml.getAttributeValue("Comments");
        typeValue = xml.getLongOr("TypeValue", -1);
        reportIssued = xml.getDateTimeAttrLegacy("DtReportIssued");
        resultGivenBy = xml.getAttributeValue("ResultGivenBy");
        resultGiven = xml.getDateTimeAttrLegacy("DtResultGiven");
        archivedBy = xml.getAttributeValue("ArchivedBy");
        archived = xml.getDateTimeAttrLegacy("DtArchived");
        reviewStatus = xml.getLongOr("ReviewStatus", -1);
        reviewed = xml.getDateTimeAttrLegacy("DtReviewed");
        // Unlike the other string attributes, a missing reviewer falls back to empty text through
        // the explicit default.
        reviewedBy = xml.getAttribute("ReviewedBy", "");

        // The id list is replaced on every read, keeping the order of the PathologyDiagnosis child
        // tags.
        diagnosisIds = new SmartList<String>();
        ArrayList diagnosesXml = xml.getChildrenNamed("PathologyDiagnosis");
        int diagnosedSize = diagnosesXml.size();
        for (int i = 0; i < diagnosedSize; i++) {
            XmlTag diagnosisXml = (XmlTag) diagnosesXml.get(i);
            String diagnosisId = diagnosisXml.getAttributeValue("UniqueId");
            diagnosisIds.add(diagnosisId);
        }
        XmlTag htmlRoot = xml.getSingleChildNamed("ReportHtml");
        // Without a ReportHtml child the field keeps whatever value it already had.
        if (htmlRoot != null) {
            reportHtml = htmlRoot.getValue();
        }
    }

    @Override
    public String getDisplayText(Patient patient) {
        return title;
    }

    @Override
    public SmartList<String> getItems(Patient patient) {
        SmartList<String> items = new SmartList<String>();

        String titleText = getTitleText();

        String type = getTypeDescription();
        // Indicator 2 wraps both the type and the title in red HTML.
        if (this.indicator == 2L) {
            type = "<HTML><FONT COLOR='#FF0000'>" + type + "</FONT></HTML>";
            titleText = "<HTML><FONT COLOR='#FF0000'>" + titleText + "</FONT></HTML>";
        }
        items.add(type);
        items.add(titleText);
        return items;
    }

    @Override
    public void writeFields(XmlTag xml, boolean optimistic) {
        xml.setAttribute("Title", title);
        xml.setLong("FollowUpActionValue", followUpAction);
        xml.setLong("IndicatorValue", indicator);
        xml.setAttribute("Comments", comments);
        xml.setLong("TypeValue", typeValue);
        xml.setDateTimeAttr("DtReportIssued", reportIssued);
        xml.setAttribute("ResultGivenBy", resultGivenBy);
        xml.setDateTimeAttr("DtResultGiven", resultGiven);
        xml.setAttribute("ArchivedBy", archivedBy);
        xml.setDateTimeAttr("DtArchived", archived);
        xml.setLong("ReviewStatus", reviewStatus);
        xml.setDateTimeAttr("DtReviewed", reviewed);
        xml.setAttribute("ReviewedBy", reviewedBy);

        // diagnosisIds starts null and is set only by readFields, so a report has to be read
        // before it can be written.
        int diagnosisCount = diagnosisIds.size();
        for (int i = 0; i < diagnosisCount; i++) {
            String diagnosisId = diagnosisIds.get(i);
            XmlTag diagnosisTag = new XmlTag("PathologyDiagnosis");
            diagnosisTag.setAttribute("UniqueId", diagnosisId);
            xml.addChildTag(diagnosisTag);
        }
        // The ReportHtml child is emitted only when a body exists, matching readFields, which
        // skips the field when the tag is missing.
        if (this.reportHtml != null) {
            new XmlTag("ReportHtml", xml).setValueFlagged(this.reportHtml);
        }
    }

    @Override
    public SmartList<SmartList<String>> getNestedItems(Patient patient) {
        // Nested rows are built only in the patient app and no HTML report exists. In every
        // other case the result is an empty list.
        if (!AppState.isPatientApp()) {
            return new SmartList<SmartList<String>>();
        }
        if (reportHtml != null) {
            return new SmartList<SmartList<String>>();
        }
        SmartList<SmartList<String>> columns = new SmartList<SmartList<String>>();
        // On this path the first two rows always hold the localised result indicator and the
        // required action, each with a bold label.
        columns.add(SmartList.singleton(ConcatUtils.concat("<html><b>", Localizer.translateSimple("Result:"), "</b> ", getIndicatorText(), "</html>")));

        columns.add(SmartList.singleton(ConcatUtils.concat("<html><b>", Localizer.translateSimple("What you need to do:"), "</b> ", getActionText(), "</html>")));
        SmartList<Diagnosis> diagnoses = getItems();
        if (!SmartList.isNullOrEmptyList(diagnoses)) {
            // A non-breaking-space row serves as a spacer, followed by a header with the test
            // label and, when resultHeading is not blank, the result heading.
            columns.add(SmartList.singleton("\u00a0"));
            SmartList<String> header = new SmartList<String>();
            header.add(ConcatUtils.concat("<html><b>", Localizer.translateSimple("Test"), "</b></html>"));

            String resultLabel = resultHeading(diagnoses);

            if (!StringUtils.isBlank(resultLabel)) {
                header.add(ConcatUtils.concat("<html><b>", resultLabel, "</b></html>"));
            }
            columns.add(header);
        }
        // Each diagnosis adds its own row followed by its nested rows, so its details stay
        // directly under it; notes follow the same pattern afterwards.
        for (int i = 0; i < diagnoses.size(); i++) {
            Diagnosis diag = diagnoses.get(i);
            columns.add(diag.getItems(patient));
            SmartList<SmartList<String>> childItems = diag.getNestedItems(patient);
            columns.addAll(childItems);

        }
        ArrayList notes = getNotes();
        for (int i = 0; i < notes.size(); i++) {
            // Note entries are cast to ConsultationNote, so any other element type in the list
            // fails at runtime.
            ConsultationNote n = (ConsultationNote) notes.get(i);
            columns.add(n.getItems(patient));
            SmartList<SmartList<String>> childItems = n.getNestedItems(patient);
            columns.addAll(childItems);
        }
        return columns;
    }

    @Override
    public void refresh() {
        // A viewport tag and table styling are inserted before the closing head tag of the stored
        // HTML before it is shown.
        WebBrowserPage.showHtmlPage("Pathology Report", StringUtils.insertBefore(reportHtml, "</head>", "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><style>body{font-family: sans-serif;}table{border-collapse: collapse;}td{padding: 3px;}tr:nth-child(even){background-color: #f2f2f2;}</style></head>"));

    }

    @Override
    public String getNameFor(Patient patient) {
        if (isFollowUpRequired()) {
            return Localizer.formatObject("{0} (follow up required)", getTypeDescription());
        } else {
            return getTypeDescription();
        }
    }

    @Override
    public short getIcon() {
        // Negative values and 1 both give 28, 2 to 5 map to 24 to 27, and 6 gives 34. Any other
        // value is reported with the report id before falling back to 28.
        long restr = typeValue;
        if (restr < 0) {
            return (short) 28;
        }
        if (restr == 2) {
            return 24;
        }
        if (restr == 3) {
            return 25;
        }
        if (restr == 4) {
            return 26;
        }
        if (restr == 5) {
            return 27;
        }
        if (restr == 1) {
            return 28;
        }
        if (restr == 6) {
            return 34;
        } else {
            AppLogger.reportMessage("Unknown pathology report type " + typeValue + " pathologyReport ID=" + getUniqueId());
            return 28;
        }
    }

    @Override
    public String getTitleIcon() {
        // A title icon appears only for reports with an HTML body, which refresh can display.
        if (this.reportHtml != null) {
            return "phoenix_change_screens";
        } else {
            return null;
        }
    }

    @Override
    public String getTypeDescription() {
        long restr = typeValue;
        // A negative type, as stored when TypeValue is absent, yields a message in place of a type
        // name.
        if (restr < 0) {
            return Localizer.translateSimple("This report cannot be displayed until the patient's record is retrieved while online.");
        }
        return Localizer.formatObjectInContext("{0} report", "pathology", ClinicalLabels.typeLabel(restr));
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new PathologyReport();
    }

    public SmartList<Diagnosis> getItems() {
        SmartList diagnoses = getPatient().getDiagnoses();
        return ClinicalEntity.filterByUniqueIds(diagnosisIds, diagnoses);
    }

    public String getActionText() {
        if (AppState.isPatientApp()) {
            // In the patient app, a note telling the user to contact the organisation is added to
            // the actions.
            return ClinicalLabels.describeActionsWithNote(followUpAction, Localizer.translateSimple("Contact organisation for details"));
        }
        return ClinicalLabels.describeActions(followUpAction);
    }

    public String getIndicatorText() {
        // The indicator is boxed as a Long, so only label entries whose first value is an equal
        // Long match; otherwise the result is null.
        return Pair.findSecond(ClinicalLabels.getResultLabels(), new Long(this.indicator));
    }

    public String getTitleText() {
        return title;
    }

    public boolean isFollowUpRequired() {
        // Any action code other than 0 and 32768, including the -1 default, counts as needing
        // follow-up.
        return followUpAction != 0 && followUpAction != 32768L;
    }

    @Override
    public String getTagName() {
        return "PathReport";
    }

    @Override
    public boolean getShouldBeDisplayed() {
        return true;
    }
}
