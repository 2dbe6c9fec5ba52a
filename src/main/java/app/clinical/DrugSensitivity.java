/*
 * Represents a patient's drug sensitivity, read from and written to XML and turned into display
 * lines. getItems produces one description line chosen by the sensitivity type, plus an end line
 * when the sensitivity has ended, and records a matching message format. getNestedItems adds the
 * note text as a nested group. isCurrent decides selectability from the ended flag and the end
 * date.
 */
package app.clinical;

public class DrugSensitivity extends BooleanEventField implements ItemDetail, Selectable2, OrgInfoProvider {

    private String sensitivityDesc = "";
    /**
     * Type code from the "Type" attribute; getDescription knows 1, 2 and 3 and returns an empty
     * string for any other value, including the initial -1.
     */
    private int sensitivityType = -1;
    private DateTime endDate = null;
    private boolean ended = false;
    private long groupId = -1;
    private String drugDescId = "";
    private DateTime startDate = null;
    private long fdbAllergenId = -1;

    /**
     * Set as a side effect of getItems and getNestedItems, not when loading.
     */
    private String messageFormat = null;
    private SmartList<String> messageArgs = null;


    @Override
    public void readFields(XmlTag xr) {
        this.sensitivityDesc = xr.getAttribute("SensDesc");
        this.sensitivityType = xr.getInt("Type");
        this.endDate = xr.getDate("DEnd");
        this.ended = xr.getBoolean("Ended");
        this.groupId = xr.getLong("Group");
        this.drugDescId = xr.getAttribute("DrugDescId");
        this.startDate = xr.getDate("DStart");
        this.fdbAllergenId = xr.getLong("FdbAllergen");
    }


    @Override
    public TreeNode getSessionHandle() {
        return this.getStartDate();
    }

    @Override
    public SmartList<String> getItems(Patient patient) {
        // The format gets one "%1" per item, so it is "%1" for a single line and "%1;%1" when the
        // end line is added.
        messageFormat = "%1";

        SmartList<String> items = new SmartList<>();
        final String sensitivityDescription = this.getDescription();
        items.add(sensitivityDescription);
        if (this.ended) {
            // An ended sensitivity with an unset end date still gets a line, which reads "Ended on
            // unknown date".
            String ended =
                    "Ended on " + (
                            !(DateTime.isUnset(endDate)) ? DateTime.toDisplayString(endDate) : "unknown date"
                    );
            items.add(ended);
            messageFormat += ";%1";
        }
        return items;
    }

    @Override
    public void writeFields(XmlTag xw, boolean isLongForm) {
        xw.setAttribute("SensDesc", this.sensitivityDesc);
        xw.setInt("Type", this.sensitivityType);
        // The end date is written only when present, while the start date is always passed to the
        // writer.
        if (null != this.endDate)
            xw.setDateTimeAttr("DEnd", this.endDate);
        xw.setYesFlag("Ended", this.ended);
        xw.setLong("Group", this.groupId);
        xw.setAttribute("DrugDescId", this.drugDescId);
        xw.setDateTimeAttr("DStart", this.startDate);
        xw.setLong("FdbAllergen", this.fdbAllergenId);
    }

    @Override
    public boolean isSelectable() {
        return this.isCurrent();
    }

    @Override
    public SmartList<SmartList<String>> getNestedItems(Patient patient) {
        // messageArgs is replaced on every call and gets one "%1" per nested group, which here is
        // only added for non-empty note text.
        messageArgs = new SmartList<>();
        SmartList<SmartList<String>> ret = new SmartList<>();

        final String text = this.getNoteText();
        if (!StringUtils.isNullOrEmpty(text)) {
            SmartList<String> comment = new SmartList<>();
            comment.add(text);
            ret.add(comment);
            messageArgs.add("%1");
        }

        return ret;
    }

    public boolean isCurrent() {
        // A sensitivity without an end date is open-ended.
        return (!this.ended && (this.endDate == null || this.endDate.isInFuture()));
    }

    @Override
    public TreeNode getPrimaryHandle() {
        return this.getEndDate();
    }

    @Override
    public boolean hasOnlineAccess() {
        // True only for type 3, the type that getDescription shows as a specific formulation.
        return (this.sensitivityType == 3);
    }

    @Override
    public boolean isActive() {
        // The field starts at -1, so this is true only when another value was read.
        return (this.getFdbAllergenId() != -1);
    }

    @Override
    public RootNodeSource getStatus() {
        return this.getDrugDescriptor();
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new DrugSensitivity();
    }

    public DateTime getEndDate() {
        return this.endDate;
    }

    public DateTime getStartDate() {
        return this.startDate;
    }

    @Override
    public long getTimeoutMillis() {
        return this.getGroupId();
    }

    public long getFdbAllergenId() {
        return this.fdbAllergenId;
    }

    public long getGroupId() {
        return this.groupId;
    }

    public MultiLexDrug getDrugDescriptor() {
        // Looks up the drug by its stored descriptor key on every call.
        return MultiLexDrug.fromKey(this.drugDescId);
    }

    public String getSensitivityDesc() {
        return this.sensitivityDesc;
    }

    public String getDescription() {
        // Type 1 names the drug, type 2 an action group and type 3 a specific formulation, each
        // with the stored description filling the placeholder.
        if (this.sensitivityType == 1) return Localizer.formatObjectInContext(
                "Drug sensitivity to {0}", "Showing drug sensitivities/allergies in the patient app", this.getSensitivityDesc());
        else if (this.sensitivityType == 3) return Localizer
                .formatObjectInContext(
                        "Drug sensitivity to specific formulation {0}", "Showing drug sensitivities/allergies in the patient app",
                        this.getSensitivityDesc());
        else if (this.sensitivityType == 2) return Localizer.formatObjectInContext(
                "Drug sensitivity to action group {0}",
                "Showing drug sensitivities/allergies in the patient app", this.getSensitivityDesc());
        return "";
    }

    @Override
    public boolean isSelected() {
        return true;
    }

    @Override
    public short getIcon() {
        return 3;
    }

    @Override
    public Diagnosis getValueSet() {
        return null;
    }

    @Override
    public short getValueType() {
        return 0;
    }

    @Override
    public boolean getShouldBeDisplayed() {
        return true;
    }

    @Override
    public String getTagName() {
        return "Sensitivity";
    }

    @Override
    public String getTypeDescription() {
        return "Drug Sensitivity";
    }
}
