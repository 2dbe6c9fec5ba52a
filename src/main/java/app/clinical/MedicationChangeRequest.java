/*
 * Tracks a request to change a medication. It holds an outcome code, the drug or drug template
 * concerned, and the request header, details, collection and prescription texts, all stored as
 * XmlTag attributes. A request is either built from a PrescriptionRequestWrapper and its header,
 * starting pending, or read back by readFields. findMedication resolves the referenced medication
 * inside a MedicationRequestBundle, and describeOutcome and appendRefusalReason produce the
 * request's display text.
 */
package app.clinical;

public class MedicationChangeRequest extends ClinicalEntry {
    /**
     * Attribute names shared by readFields and writeFields for the outcome and the two medication
     * ids.
     */
    private static String DRUG_TEMPLATE_ID_KEY = "DrugTemplId";
    private static String DRUG_ID_KEY = "DrugId";
    private static String REQ_OUTCOME_KEY = "ReqOutcome";

    /**
     * Outcome code: -1 until set, 0 while pending clinician approval, and 1, 3, 4 and 5 as named
     * in describeOutcome.
     */
    private long outcome = -1;
    /**
     * Both ids are null until read or built, and writeFields skips an id while it is null. A
     * wrapper-built request holds an id in exactly one of them and an empty string in the other.
     */
    private String drugId = null;
    private String drugTemplateId = null;
    private short requestedFrom = -1;
    private String requestHeaderId = "";
    private String requestDetails = "";
    private String collectionDetails = "";
    private String prescriptionId = "";

    public MedicationChangeRequest() {
        super();
    }

    /**
     * Keys a request by its request header id.
     */
    public static final Mapper<String, MedicationChangeRequest> requestNameExtractor = new Mapper<String, MedicationChangeRequest>() {
        @Override
        public String keyOf(MedicationChangeRequest obj) {
            return obj.getRequestHeaderId();
        }
    };

    @Override
    public void readFields(XmlTag data) {
        this.outcome = data.getLong(REQ_OUTCOME_KEY);
        this.drugTemplateId = data.getAttributeOrEmpty(DRUG_TEMPLATE_ID_KEY);
        this.drugId = data.getAttributeOrEmpty(DRUG_ID_KEY);
        // RequestedFrom reads as 0 when absent, while a new object starts at -1 and a
        // wrapper-built one at 1; the text attributes read as empty strings when absent.
        this.requestedFrom = data.getShortOrDefault("RequestedFrom", (short) 0);
        this.requestHeaderId = data.getAttribute("PrescriptionRequestHeaderId", "");
        this.requestDetails = data.getAttribute("PrescriptionRequestDetails", "");
        this.collectionDetails = data.getAttribute("CollectionDetails", "");
        this.prescriptionId = data.getAttribute("PrescriptionId", "");
    }

    @Override
    public void writeFields(XmlTag child, boolean byReference) {
        child.setLong(REQ_OUTCOME_KEY, this.outcome);
        child.setStringIfNotNull(DRUG_TEMPLATE_ID_KEY, this.drugTemplateId);
        child.setStringIfNotNull(DRUG_ID_KEY, this.drugId);
        child.setShort("RequestedFrom", this.requestedFrom);
        child.setAttribute("PrescriptionRequestHeaderId", this.requestHeaderId);
        child.setAttribute("PrescriptionRequestDetails", this.requestDetails);
        child.setAttribute("CollectionDetails", this.collectionDetails);
        child.setAttribute("PrescriptionId", this.prescriptionId);
    }

    public String describeOutcome() {

        // The long outcome is cast to int before matching. Code 2, the unset -1 and any other
        // unlisted value log a warning and return an empty string.
        switch((int) outcome){
            case 0:
                return Localizer.translateSimple("Waiting for clinician approval");
            case 1:
                return Localizer.translateSimple("Prescribed");
            case 3:
                return Localizer.translateSimple("Refused");
            case 4:
                return Localizer.translateSimple("Superceeded");
            case 5:
                return Localizer.translateSimple("Cancelled");
            default:
                Logger.logWarning("Unexpected outcome: " + this.outcome);
                return "";
        }

    }

    @Override
    public ClinicalEntity newInstance() {
        return new MedicationChangeRequest();
    }

    /**
     * Appends 'Refused.' and then, if the note text is not blank, ' Reason - ' and the
     * HTML-encoded note. For example, the note 'Out of stock' gives 'Refused. Reason - Out of
     * stock'.
     */
    public void appendRefusalReason(StringBuilder buffer) {
        buffer.append("Refused.");
        String outcomeNoteText = this.getNoteText();
        if (!StringUtils.isNullOrBlank(outcomeNoteText)) {
            buffer.append(" Reason - ");
            buffer.append(HtmlEntities.encodeHtml(outcomeNoteText));
        }
    }

    public MedicationBase findMedication(MedicationRequestBundle requestBundle) {
        // A null or empty template id means the request concerns a drug, so drugId is searched in
        // the bundle's drugs; otherwise drugTemplateId is searched in its drug templates.
        if (StringUtils.isNullOrEmpty(this.drugTemplateId)) {
            // Find Drug
            SmartList pendingList = requestBundle.getDrugs();
            MedicationBase found = (MedicationBase) ClinicalEntity.findByUniqueId(this.drugId,
                                                                               pendingList);
            return found;
        } else {
            // Find Template
            SmartList templatesList = requestBundle.getDrugTemplates();
            MedicationBase found = (MedicationBase) ClinicalEntity.findByUniqueId(
                    this.drugTemplateId, templatesList);
            return found;
        }
    }

    public String getCollectionDetails() {
        return this.collectionDetails;
    }

    public String getRequestDetails() {
        return this.requestDetails;
    }

    public String getDrugTemplateId() {
        return drugTemplateId;
    }

    public long getOutcome() {
        return this.outcome;
    }

    public String getPrescriptionId() {
        return this.prescriptionId;
    }

    public String getRequestHeaderId() {
        return this.requestHeaderId;
    }

    public boolean isPending(){
        return this.outcome == 0L;
    }

    /**
     * Marks the request new and pending, with outcome 0. A temporary medication is referenced
     * through drugTemplateId and any other through drugId; the unused id is set empty rather than
     * null, so writeFields still writes it. requestedFrom becomes 1, and the collection details
     * and prescription id stay empty.
     */
    public MedicationChangeRequest(
            PrescriptionRequestWrapper requidwrapper,
            PrescriptionRequestHeader header) {
        this.markNew();
        this.outcome = 0L;
        MedicationBase abstractMed = requidwrapper.getAbstractMedication();
        if (abstractMed.isTemporary()) {
            this.drugTemplateId = abstractMed.getUniqueId();
            this.drugId = "";
        } else {
            this.drugTemplateId = "";
            this.drugId = abstractMed.getUniqueId();
        }
        this.requestedFrom = 1;
        this.requestHeaderId = header.getUniqueId();
        this.requestDetails = requidwrapper.getNotes();
    }

    @Override
    public String getTagName() {
        return "MedicationChangeRequest";
    }
}
