/*
 * Filter base that builds a concrete rule from an age criterion's comparison code and reads a
 * consultation from each diagnosis-list item.
 */
package app.clinical;

import java.util.List;

public abstract class ConsultationEntity
  extends FilterCriteria {
  public static ReportBuilder create(AgeCriteria child) {
    // Maps the comparison code to a rule class; any code other than the four listed returns null,
    // so callers must handle null.
    switch ((int) child.getAgeComparison()) {
      case 1401:
        return new ConsultationFilterRule();
      case 1404:
        return new ValidationRule();
      case 1407:
        return new LocationValueFilter();
      case 1422:
        return new EnteredByFilter();
    }
    return null;
  }

  public List getItems(ClinicalRecord dataSource) {
    return dataSource.getDiagnoses();
  }

  /**
   * Items that aren't ConsultationDetails are cast to ConsultationRecord, so any other type throws
   * ClassCastException.
   */
  protected AnnouncementSource getConsultation(Object item) {
    if (item instanceof ConsultationDetails) {
      return ((ConsultationDetails) (item)).getConsultationI();
    }
    return ((ConsultationRecord) (item)).getConsultationI();
  }
}
