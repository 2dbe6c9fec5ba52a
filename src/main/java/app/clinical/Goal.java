/*
 * Represents a patient goal stored as XmlTag attributes and turns it into display text.
 * describeGoal chooses one of three phrasings: a manual trigger when there is no target read code,
 * a numeric target when the comparator is 0-2, and otherwise a recording of the code. describeFull
 * adds the creation event and, for goals that are not active, a status line naming the ending
 * consultation. Outcome and comparator are byte codes whose labels come from getOutcomeOptions and
 * getComparatorOptions. The patient's goal methods linked to this goal are cached by
 * getPatientGoals until clearPatientGoals is called.
 */
package app.clinical;

public class Goal extends ClinicalEntry implements ResultHandler {

    /**
     * Keys a goal by isActive, so only goals whose endedOutcome is 1 map to true and every other
     * outcome maps to false.
     */
    public static final Mapper<Boolean, Goal> ACHIEVED_ENDED_CHECK = new Mapper<Boolean, Goal>() {
        @Override
        public Boolean keyOf(Goal obj) {
            return obj.isActive();
        }
    };

    /**
     * Keys a goal by isParked: true only for endedOutcome 4.
     */
    public static final Mapper<Boolean, Goal> PARKED_CHECK = new Mapper<Boolean, Goal>() {
        @Override
        public Boolean keyOf(Goal obj) {
            return obj.isParked();
        }
    };
    /**
     * A new Goal is an improvement goal, but readFields sets false when ImprovementGoal is absent.
     */
    private boolean improvementGoal = true;
    private String pcGoalCategoryUid = "";
    /**
     * Starts as a missing code, which makes describeGoal use the manual trigger phrasing.
     */
    private ReadCode targetReadCode = ReadCode.createMissing("");
    private float targetValue = -1.0F;
    /**
     * Comparator code: 0 is '=', 1 '<=' and 2 '>=', as in getComparatorOptions. describeRecording
     * adds '(or child code)' for 4, and any value outside 0-2 makes describeGoal describe a
     * recording instead of a target.
     */
    private byte targetComparator = 1;
    private byte priority = 5;
    private String consultationEndedUid = "";
    /**
     * Codes follow getOutcomeOptions; isActive tests 1 and isParked tests 4.
     */
    private byte endedOutcome = 1; // Active until we determine otherwise
    private DateTime dtTarget = DateTime.createEmpty();
    private DateTime dtReview = DateTime.createEmpty();
    private byte performance = 1;
    /**
     * Null until getPatientGoals first fills it, and null again after clearPatientGoals.
     */
    private SmartList<GoalMethod> cachedGoalEntries = null;

    public Goal() {
        super();
    }

    /**
     * Used when a target code exists but the comparator is outside 0-2. With comparator 4 and a
     * target date, the text reads 'Recording of <term> (or child code) by <date>'; with an empty
     * target date the 'by' part is left off.
     */
    private String describeRecording() {
        String desc = Localizer.formatObjectInContext("Recording of {0}", "Recording of <code>", getTargetReadTerm());
        if (getComparatorValue() == 4) {
            desc += Localizer.translateSimple(" (or child code)");
        }
        DateTime dtRecording = getTargetDate();
        if (!dtRecording.isEmpty()) {
            desc += Localizer.formatObjectInContext(" by {0}", "(Recording of code) by <date>", dtRecording.toDisplayString());
        }
        return desc;
    }

    private String describeTarget() {

        // Joins term, comparator label and formatted value with spaces: term HbA1c with comparator
        // 1 gives 'HbA1c <= ' followed by describeTargetValue's text.
        String target = StringUtils.join(" ",
                getTargetReadTerm(), describeComparator(), describeTargetValue());

        String desc;
        // An improvement goal is phrased 'Reach … by <date>' and any other goal 'Maintain … until
        // <date>'; when dtTarget is empty, the date part is dropped from both.
        if (!this.dtTarget.isEmpty()) {
            String formattedTargetDate = dtTarget.toDisplayString();
            if (isImprovementGoal()) {
                desc = Localizer.formatTwoObjectsInContext("Reach {0} by {1}",
                        "Reach <numeric> by <date>", target, formattedTargetDate);
            }
            else {
                desc = Localizer.formatTwoObjectsInContext("Maintain {0} until {1}",
                        "Maintain <numeric> until <date>", target, formattedTargetDate);
            }
        } else {
            if (isImprovementGoal()) {
                desc = Localizer.formatObjectInContext("Reach {0}", "Reach <numeric>", target);
            }
            else {
               desc = Localizer.formatObjectInContext("Maintain {0}", "Maintain <numeric>", target);
            }
        }
        return desc;

        }

        /**
         * Used when no target code is set: names the target date if there is one, else returns a
         * fixed 'No trigger' text.
         */
        private String describeManualTrigger() {
        DateTime manualTriggerDate = getTargetDate();
        if (!manualTriggerDate.isEmpty()) {
            return Localizer.formatObjectInContext("Manual trigger by {0}", "Manual trigger by <date>", manualTriggerDate.toDisplayString());
        }
        else {
            return Localizer.translateInContext("No trigger", "No trigger for a goal target");
        }
    }

    /**
     * Builds a fresh list on each call; these are the codes hasValidComparator accepts.
     */
    public static PairList  getComparatorOptions() {
        PairList options = new PairList();
        options.addLongLabel(0L, "=");
        options.addLongLabel(1L, "<=");
        options.addLongLabel(2L, ">=");
        return options;
    }

    /**
     * Codes are not in numeric order: 5 (Partially Achieved) comes after 2 and before 3.
     * describeStatus takes endedOutcome's label from this list.
     */
    public static PairList getOutcomeOptions() {
        PairList options = new PairList();
        options.addLongLabel(1L, "Active");
        options.addLongLabel(2L, "Achieved");
        options.addLongLabel(5L, "Partially Achieved");
        options.addLongLabel(3L, "Abandoned");
        options.addLongLabel(4L, "Parked");
        return options;
    }

    /**
     * Checks run in a fixed order. A null or missing target code comes before everything, then a
     * valid comparator gives a numeric target. Anything else gives the recording text, for example
     * comparator -1 after reading a record with no TargetComparator.
     */
    public String describeGoal() {
        if (ReadCode.isNullOrMissing(targetReadCode)) {
            return describeManualTrigger();
        }
        if (hasValidComparator()) {
            return describeTarget();
        }
        return describeRecording();
    }

    @Override
    public void readFields(XmlTag data) {
        // Absent numeric attributes read as -1 rather than the field defaults. A record with no
        // EndedOutcome therefore leaves isActive and isParked both false, and one with no
        // TargetComparator fails hasValidComparator.
        this.improvementGoal = data.getBooleanOr("ImprovementGoal", false);
        // The same all-f string is the fallback here and the default passed to
        // setAttributeIfChanged in writeFields, for both uid attributes.
        this.pcGoalCategoryUid = data.getAttribute("PcGoalCategoryUid", "ffffffffffffffff");
        this.targetReadCode = ReadCode.readFromXml(data, "TargetReadCode");
        this.targetValue = data.getFloatOr("TargetValue", -1.0F);
        this.targetComparator = data.getByteOr("TargetComparator", (byte) -1);
        this.priority = data.getByteOr("Priority", (byte) -1);
        this.consultationEndedUid = data.getAttribute("ConsultationEndedUid", "ffffffffffffffff");
        this.endedOutcome = data.getByteOr("EndedOutcome", (byte) -1);
        // An unset target or review date is the empty date, as the fields start and as writeFields writes.
        this.dtTarget = data.getDateTimeOrDefault("DtTarget", DateTime.createEmpty());
        this.dtReview = data.getDateTimeOrAttr("DtReview", DateTime.createEmpty());
        this.performance = data.getByteOr("Performance", (byte) -1);
    }

    public ReadCode getTargetReadCode() {
        return targetReadCode;
    }

    public String getTargetReadTerm() {
        return targetReadCode.getDescriptionText();
    }

    /**
     * When the read code has no validator the float is printed raw, so the unset value -1.0F shows
     * as '-1.0'.
     */
    public String describeTargetValue() {
        NumberValidator validator = targetReadCode.getReadCodeObject();
        if (validator == null) {
            return String.valueOf(targetValue);
        }
        return validator.formatValue(targetValue);
    }

    public boolean isActive() {
        return endedOutcome == 1;
    }

    /**
     * Only 0, 1 and 2 pass; the 4 handled by describeRecording and the -1 read default both fail.
     */
    public boolean hasValidComparator() {
        return (this.targetComparator == 0 ||
                this.targetComparator == 1 ||
                this.targetComparator == 2);
    }

    public boolean isParked() {
        return this.endedOutcome == 4;
    }

    @Override
    public void writeFields(XmlTag data, boolean embedded) {
        // Writes each field that readFields reads. The target read code is written as its code
        // alone.
        data.setYesNo("ImprovementGoal", this.improvementGoal);
        data.setAttributeIfChanged("PcGoalCategoryUid", this.pcGoalCategoryUid, "ffffffffffffffff");
        data.setAttribute("TargetReadCode",this.targetReadCode.getCode());
        data.setFloat("TargetValue", this.targetValue);
        data.setByte("TargetComparator", this.targetComparator);
        data.setByte("Priority", this.priority);
        data.setAttributeIfChanged("ConsultationEndedUid", this.consultationEndedUid, "ffffffffffffffff");
        data.setByte("EndedOutcome", this.endedOutcome);
        data.setDateTimeAttr("DtTarget", this.dtTarget);
        data.setDateTimeAttr("DtReview", this.dtReview);
        data.setByte("Performance", this.performance);
    }


    /**
     * Labels endedOutcome from getOutcomeOptions. When consultationEndedUid resolves to one of the
     * patient's events, that event's title is appended in brackets.
     */
    public String describeStatus() {
        String status = getOutcomeOptions().labelForLong(this.endedOutcome);
        Event consultation = getConsultation();
        if (consultation != null) {
            status = Localizer.formatTwoObjectsInContext("{0} ({1})",
                    "0=parked/achieved/unmet/etc.; 1=date/time and optional organisation or user",
                    status, consultation.getDisplayTitle());
        }
        return status;
    }

    @Override
    public Goal newInstance() {
        return new Goal();
    }

    public String describeComparator() {
        return getComparatorOptions().labelForLong(this.targetComparator);
    }

    /**
     * Adds the goal description and the creation event's title, then the status line. The builder
     * comes from StringBuilders and is wiped as its text is returned.
     */
    public String describeFull() {
        StringBuilder sb = StringBuilders.newBuilder();
        StringUtils.appendLine(sb, describeGoal());
        StringUtils.appendLine(sb, Localizer.formatObjectInContext("Created {0}", "creation date and organsiation or user", getEvent().getDisplayTitle()));
        // The status line is left out whenever isActive is true.
        if (!isActive()) {
            StringUtils.appendLine(sb, describeStatus());
        }
        return StringBuilders.toStringAndWipe(sb);
    }

    /**
     * Returns the patient's diagnoses whose code equals this goal's target code.
     */
    public SmartList<Diagnosis> getMatchingAlerts() {
        return SmartList.filterEquals(getPatient().getDiagnoses(),
                getTargetReadCode().getCode(), Diagnosis.codeKeyExtractor);
    }

    public DateTime getTargetDate() {
        return this.dtTarget;
    }

    @Override
    public void handleResult(EntityReferenceScanner ers) {
        // Registers the goal category uid as a key for the scanner to ignore.
        ers.addIgnoredKey(this.pcGoalCategoryUid);
    }

    public Event getConsultation() {
        // Finds the consultation that ended the goal among the patient's events.
        return getPatient().findEvent(this.consultationEndedUid);
    }

    public SmartList<GoalMethod> getPatientGoals () {
        // Keeps the patient's goal methods whose TEXT_KEY equals this goal's unique id, sorted by
        // SORT_ORDER. Later changes to the patient's goal methods appear only after
        // clearPatientGoals.
        if (this.cachedGoalEntries == null) {
            this.cachedGoalEntries = SmartList.filterEquals(
                    getPatient().getGoalMethods(),
                    getUniqueId(), GoalMethod.TEXT_KEY);
            this.cachedGoalEntries.sortBy(GoalMethod.SORT_ORDER);
        }
        return cachedGoalEntries;
    }

    /**
     * The next getPatientGoals filters the patient's goal methods again.
     */
    public void clearPatientGoals() {
        this.cachedGoalEntries = null;
    }

    public boolean isImprovementGoal() {
        return this.improvementGoal;
    }

    public byte getComparatorValue() {
        return this.targetComparator;
    }

    @Override
    public String getTagName() {
        return "Goal";
    }
}
