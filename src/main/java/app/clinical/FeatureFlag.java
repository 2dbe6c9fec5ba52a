/*
 * Holds named configuration defaults, each stored as a string whatever type it was declared with.
 * Each constant passes a string, a whole number or a boolean, and the three constructors reduce
 * all of them to the one text value read through getValue. Booleans pass through the numeric
 * constructor, so flags declared true or false read as "1" or "0", and numbers read as their
 * decimal text. Callers that want a boolean or a number must parse the string themselves.
 */
package app.clinical;

/**
 * Feature flag definitions.
 */

public enum FeatureFlag {
    AIRMID_OCR_MODE(0),
    AIRMID_ALI_OCR_ENDPOINT(""),
    AIRMID_ALI_OCR_ACCESS_KEY(""),
    AIRMID_ALI_OCR_OSS_ENDPOINT(""),
    AIRMID_ALI_OCR_OSS_BUCKET_NAME(""),
    AIRMID_ALI_OCR_PRIVACY_POLICY_URL("https://terms.aliyun.com/legal-agreement/terms/suit_bu1_ali_cloud/suit_bu1_ali_cloud201902141711_54837.html"),

    AIRMID_ALLOW_REGISTRATION_WITH_CODE(false),
    AIRMID_ALLOW_REGISTRATION_WITHOUT_CODE(false),
    BRIGID_USE_SINGLE_ESCALATION_FOR_SCORING_GROUP_OUTCOME(false),
    BRIGID_ORGS_USING_OLD_ESCALATION_FUNCTIONALITY(""),

    AIRMID_BRIGID_JOURNAL_INFINITE_SCROLL_BATCH_SIZE(10),
    AIRMID_USE_EXTERNALIZED_XML(false),
    BRIGID_USE_EXTERNALIZED_XML(false),
    MOBILE_WORKING_USE_EXTERNALIZED_XML(false),

    CLINICAL_INTERFACE_WRITE_DATES_AS_LONGS(false),
    CLINICAL_INTERFACE_DOWNLOAD_TASKS_BATCH_SIZE(30),
    CLINICAL_INTERFACE_DOWNLOAD_TEMPLATES_BATCH_SIZE(10),

    BRIGID_SAVE_FULL_PATIENT_NOT_PENDING_VACC(true),

    IOS_CLIENT_MONITOR_ENABLED(true),

    STACKTRACE_IF_TOO_MANY_LINKED_PATIENTS_NON_AIRMID(false),
    STACKTRACE_IF_TOO_MANY_LINKED_PATIENTS_AIRMID(false),
    DO_UNLINK_PATIENT_SANITY_CHECK(false),
    FIX_MISSING_UNLINK_PATIENT_NON_AIRMID(true),
    FIX_MISSING_UNLINK_PATIENT_AIRMID(false),

    USE_CORE_ESCALATION_OUTCOME_SCREEN(true),

    USE_WEAK_PATIENT_REFERENCE_IN_TASK(false),
    USE_WEAK_PATIENT_REFERENCE_IN_EVENT(false),
    USE_WEAK_PATIENT_REFERENCE_IN_NOTE(false),
    USE_WEAK_TARGET_ENTITY_REFERENCE_IN_NOTE(false),
    USE_WEAK_PATIENT_REFERENCE_IN_CARE_PLAN_NOTE(false),
    USE_WEAK_PATIENT_REFERENCE_IN_CARE_PLAN_PERFORMANCE(false),
    USE_WEAK_PATIENT_REFERENCE_IN_CARE_PLAN_INSTRUCTION_PERFORMANCE(false),
    USE_WEAK_MEDICATION_REFERENCE_IN_HOSPITAL_MED_SCHEDULE(false),
    USE_WEAK_PROBLEM_ITEM_REFERENCES_IN_ABSTRACT_EVENT_LINK_ENTITY(false),

    GtinToVaccPart(""),
    SEARCH_PATIENT_NEW_WAY(false),
    UseRefreshableVitalObservations(false),

    IOS_TEXT_FIELD_LAYOUT_FIXES(false),
    IOS_LINEAR_LAYOUT_HIDDEN_FIXES(false),
    IOS_VIEW_CONTROLLER_RELAYOUT_AFTER_ROTATE(false),
    SEND_KEY_PRESSES_WITH_LOGS(true),
    REFRESH_OBS_PATIENT_LIST_MORE_FREQUENTLY(false);

    /**
     * Every constructor path ends in the string constructor, which overwrites this initial empty
     * string, so a constant reads as empty only when declared with an empty string.
     */
    private String value = "";

    public String getValue() {
        return value;
    }

    FeatureFlag(String value) {
        this.value = value;
    }

    /**
     * Whole-number defaults such as 30 become "30"; integer arguments widen to long to reach this
     * constructor.
     */
    FeatureFlag(long value) {
        this(String.valueOf(value));
    }

    /**
     * The ternary yields an int, which selects the long constructor, so true becomes "1" and false
     * becomes "0".
     */
    FeatureFlag(boolean value) {
        this(value ? 1 : 0);
    }
}
