/*
 * Represents one method recorded against a goal, read from and written to XML attributes, along
 * with how it ended, the patient's confidence and outcome notes. The ended outcome code drives the
 * status label, the sort rank and isActive and isParked. The patient record supplies the ending
 * consultation and the performance entries. Those entries are filtered once, cached, and sorted in
 * place when the latest one is requested.
 */
package app.clinical;

public class GoalMethod extends AbstractEventLink implements ResultHandler {
    /**
     * The field initialisers only apply to instances that never pass through readFields.
     * readFields replaces them, and a missing EndedOutcome or PatientConfidence becomes -1, not 1
     * or 5.
     */
    private String goalUid = "";
    private String pcMethodUid = "";
    private String consultationEndedUid = "";
    private byte endedOutcome = 1;
    private byte patientConfidence = 5;
    private String outcomeNotes = "";

    /**
     * Keys a goal method by its goal uid, so several methods of one goal share a key.
     */
    public static final KeyExtractor<String, GoalMethod> TEXT_KEY = new KeyExtractor<String, GoalMethod>() {
        @Override
        public String keyOf(final GoalMethod goalMethod) {
            return goalMethod.getGoalUid();
        }
    };
    /**
     * Orders by rank first, with active methods (1) before parked ones (2) and everything else
     * (3), then by note text within each rank.
     */
    public static final SortKeyComparator<GoalMethod> SORT_ORDER = new SortKeyComparator<GoalMethod>() {
        @Override
        public Comparable primaryKey(final GoalMethod goalMethod) {
            return goalMethod.sortRank();
        }

        @Override
        public Comparable secondaryKey(final GoalMethod goalMethod) {
            return goalMethod.getNoteText();
        }
    };
    private SmartList<GoalMethodPerform> cachedEntries = null;


    /**
     * Labels outcome codes 1 to 4. getDisplayText looks up endedOutcome here, so the stored byte
     * must use these same codes.
     */
    public static PairList statusValues() {
        final PairList pairList = new PairList();
        pairList.addLongLabel(1L, "Active");
        pairList.addLongLabel(2L, "Unmet");
        pairList.addLongLabel(3L, "Abandoned");
        pairList.addLongLabel(4L, "Parked");
        return pairList;
    }

    /**
     * Checks isActive before isParked. An outcome of -1 from a missing attribute, like codes 2 and
     * 3, falls into rank 3.
     */
    private int sortRank() {
        int rank;
        if (this.isActive()) {
            rank = 1;
        } else if (this.isParked()) {
            rank = 2;
        } else {
            rank = 3;
        }
        return rank;
    }

    public boolean isParked() {
        return this.endedOutcome == 4;
    }

    @Override
    public void readFields(final XmlTag xmlTag) {
        this.goalUid = xmlTag.getAttribute("GoalUid", "ffffffffffffffff");
        this.pcMethodUid = xmlTag.getAttribute("PcMethodUid", "ffffffffffffffff");
        this.consultationEndedUid = xmlTag.getAttribute("ConsultationEndedUid", "ffffffffffffffff");
        this.endedOutcome = xmlTag.getByteOr("EndedOutcome", (byte)(-1));
        this.patientConfidence = xmlTag.getByteOr("PatientConfidence", (byte)(-1));
        this.outcomeNotes = xmlTag.getAttribute("OutcomeNotes", "");
    }

    @Override
    public void writeFields(final XmlTag xmlTag, final boolean b) {
        // The third argument matches the fallback readFields uses for each uid attribute, so the
        // two methods agree on what an absent uid looks like.
        xmlTag.setAttributeIfChanged("GoalUid", this.goalUid, "ffffffffffffffff");
        xmlTag.setAttributeIfChanged("PcMethodUid", this.pcMethodUid, "ffffffffffffffff");
        xmlTag.setAttributeIfChanged("ConsultationEndedUid", this.consultationEndedUid, "ffffffffffffffff");
        xmlTag.setByte("EndedOutcome", this.endedOutcome);
        xmlTag.setByte("PatientConfidence", this.patientConfidence);
        xmlTag.setAttribute("OutcomeNotes", this.outcomeNotes);
    }

    /**
     * Gives just the status label when no consultation is found. Otherwise it wraps the
     * consultation title in brackets after the label, for example "Parked (title)".
     */
    public String getDisplayText() {
        final String labelFor = statusValues().labelForLong(this.endedOutcome);
        final Event consultation = this.getConsultation();
        String formatTwoObjectsInContext;
        if (consultation != null) {
            formatTwoObjectsInContext = Localizer.formatTwoObjectsInContext("{0} ({1})", "0=parked/achieved/unmet/etc.; 1=date/time and optional organisation or user", labelFor, consultation.getDisplayTitle());
        } else {
            formatTwoObjectsInContext = labelFor;
        }
        return formatTwoObjectsInContext;
    }

    @Override
    public GoalMethod newEmptyInstance() {
        return new GoalMethod();
    }

    /**
     * Builds a new performance record that links the given event to this goal method.
     */
    public GoalMethodPerform getEntryFor(final Event event) {
        return GoalMethodPerform.create(event, this);
    }

    /**
     * Returns the translated text "Never" when there are no entries. Otherwise it returns the
     * display title of the event behind the latest entry.
     */
    public String getLastEventDate() {
        final AbstractEventLink latestEntry = this.getLatestEntry();
        String displayTitle;
        if (latestEntry == null) {
            displayTitle = Localizer.translateSimple("Never");
        } else {
            displayTitle = latestEntry.getEvent().getDisplayTitle();
        }
        return displayTitle;
    }

    public Event getConsultation() {
        return this.getPatient().findEvent(this.consultationEndedUid);
    }

    /**
     * The filtered list is built on the first call and reused afterwards. The field is set only
     * here and only while it is null, so performances added to the patient later do not appear in
     * it.
     */
    public SmartList<GoalMethodPerform> getEntries() {
        if (this.cachedEntries == null) {
            this.cachedEntries = SmartList.filterEquals(this.getPatient().getGoalMethodPerforms(), this.getUniqueId(), GoalMethodPerform.BY_UNIQUE_ID);
        }
        return this.cachedEntries;
    }

    @Override
    public void handleResult(final EntityReferenceScanner entityReferenceScanner) {
        // Registers the PC method uid as a key the reference scanner should ignore.
        entityReferenceScanner.addIgnoredKey(this.pcMethodUid);
    }

    public String getGoalUid() {
        return this.goalUid;
    }

    public GoalMethodPerform getLatestEntry() {
        final SmartList<GoalMethodPerform> entries = this.getEntries();
        if (entries.isEmpty()) {
            return null;
        }
        // Sorts the cached list itself, so every later caller of getEntries sees it in COMPARATOR
        // order. The last element after sorting is taken as the latest.
        entries.sortBy(GoalMethodPerform.COMPARATOR);
        return entries.peekLast();
    }

    public boolean isActive() {
        return this.endedOutcome == 1;
    }

    @Override
    public String getTagName() {
        return "GoalMethod";
    }
}
