/*
 * Maps an age comparison code to a ReportBuilder, and supplies the clinical record's reports as
 * the items to filter.
 */
package app.clinical;

import java.util.List;

public abstract class MessageFactory extends FilterCriteria<Timestamped> {
    public MessageFactory() {
    }

    public static ReportBuilder create(AgeCriteria ageCriteria) {
        ReportBuilder report = null;
        // Any code other than 1101, 1102, 1103, 1105 and 1110 leaves report null, so callers get
        // null back and must check for it.
        switch((int)ageCriteria.getAgeComparison()) {
        case 1101:
            report = new EventFlagFilter();
            break;
        case 1102:
            report = new CachedPredicate();
            break;
        case 1103:
            report = new LatestRecordFilter();
            break;
        case 1104:
        case 1106:
        case 1107:
        case 1108:
        case 1109:
        default:
            break;
        case 1105:
            report = new ConsultationItemFilter();
            break;
        case 1110:
            report = new NegatedPredicate();
        }

        return report;
    }

    @Override
    public List<Timestamped> getItems(ClinicalRecord clinRec) {
        return clinRec.getReports();
    }
}
