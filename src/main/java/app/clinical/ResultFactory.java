/*
 * create turns the criteria's age comparison, cast to int, into one of four ReportBuilder
 * implementations and returns null for any other value; getItems filters over the record's alerts.
 */
package app.clinical;

import java.util.List;

public abstract class ResultFactory extends FilterCriteria<OrgInfoProvider> {

    public static ReportBuilder create(AgeCriteria c) {
        switch ((int)c.getAgeComparison()) {
            case 901:
                return new OnlineAccessRule();
            case 902:
                return new AccessRule();
            case 905:
                return new AlwaysAcceptFilter();
            case 906:
                return new CaseEventValidator();
            default:
                return null;
        }
    }

    @Override
    public List<OrgInfoProvider> getItems(ClinicalRecord record) {
        return record.getAlerts();
    }

}
