/*
 * Singleton report evaluator that checks a report can be evaluated and then delegates to
 * ReportEvaluator. Constructing the instance installs a PatientListBuilder as the accessor's
 * database. isReportSupported walks the report's filters and joined records recursively. An
 * unsupported report is logged and gets a full result context without evaluation. The overrides
 * fix the evaluator's behaviour: fallback, secondary and tertiary definitions with fixed where ids
 * and parameters, no early stopping, and instance checks that pass their input through.
 */
package app.clinical;

import java.util.List;

public class ReportService extends ReportEvaluator {
    private static final ReportService instance = new ReportService();

    /**
     * Runs once, when the static instance is created, so the database is set before any report can
     * run.
     */
    private ReportService() {
        DatabaseAccessor.getInstance().setDatabase(new PatientListBuilder());
    }

    public static ResultContext runReport(Patient who, Report report, DateSelection asAt, boolean ignoreCompletionStep, boolean onlyKnown) {
        // An unsupported report is never evaluated; the full context from createFull is returned
        // instead.
        if (!getInstance().isReportSupported(report)) {
            Logger.log("Report: " + report.getUniqueId() + " contains elements that are not supported.");
            return ResultContext.createFull(who, report);
        }
        return ReportEvaluator.runReport(getInstance(), who, report, asAt, ignoreCompletionStep, onlyKnown);
    }

    public static ReportService getInstance() {
        return instance;
    }

    @Override
    protected void onResult(ResultContext context) {
        // Results are collected in SmartList, and maps use MultiValueMap.
        context.setResultClass(SmartList.class);
        context.setMapClass(MultiValueMap.class);
    }

    @Override
    public AgeCriteria findFallbackDefinition(EntityListSource source) {
        ReportDefinition definition = new ReportDefinition();

        definition.setWhereId(1422L);
        definition.addParameter(2);
        return definition;
    }

    @Override
    protected AgeCriteria findSecondaryDefinition(EntityListSource source) {
        ReportDefinition definition = new ReportDefinition();

        definition.setWhereId(1709L);
        definition.addParameter(1);

        return definition;
    }

    /**
     * Every filter entity must load through ReportBuilder. Every record must not be a stopping
     * join, and its place must itself pass this check recursively. Returns false at the first
     * failure, and true when both lists are empty.
     */
    public boolean isReportSupported(UniqueIdentified item) {
        EntityListSource source = item.getSource();

        List entities = source.getEntities();
        for (int i = 0; i < entities.size(); i++) {
            AgeCriteria filter = (AgeCriteria) entities.get(i);
            if (ReportBuilder.load(filter) == null) {
                return false;
            }
        }

        List records = source.getRecords();
        for (int i = 0; i < records.size(); i++) {
            UniqueEntity record = (UniqueEntity) records.get(i);

            if (ReportEvaluator.isStoppingJoin(record)) {
                return false;
            }

            if (!isReportSupported(record.getPlace())) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected AgeCriteria findTertiaryDefinition(EntityListSource source) {
        ReportDefinition definition = new ReportDefinition();

        definition.setWhereId(1704L);
        definition.addParameter(17);


        return definition;
    }

    @Override
    protected boolean usesStopEarly() {
        return false;
    }

    @Override
    public boolean isKeyTableMatch(Long id) {
        return true;
    }

    @Override
    public boolean isConsultationMatch(Long id) {
        return false;
    }

    @Override
    public boolean hasDefinitionFallback(EntityListSource source) {
        return true;
    }

    @Override
    protected boolean isFallbackEnabled() {
        return false;
    }

    @Override
    protected boolean checkInstanceFirst(UniqueIdentified item, boolean accept) {
        return accept;
    }

    @Override
    protected boolean checkInstanceSecond(UniqueIdentified item, boolean accept) {
        return accept;
    }

    /**
     * Every item passes this check.
     */
    @Override
    protected boolean checkInstance(ClinicalRecord query, UniqueIdentified item, ResultContext context) {
        return true;
    }

    @Override
    protected boolean isEarlyStopMode() {
        return false;
    }
}
