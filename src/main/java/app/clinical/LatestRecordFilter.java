package app.clinical;

import java.util.Collections;

/**
 * After filtering, the latest record of the current list is set as the consultation
 * and the list is cleared.
 */
public class LatestRecordFilter extends CachedPredicate {

	@Override
	protected void visitItems(ResultContext context, TreeNode source)
	throws ServiceException {
		super.visitItems(context, source);
		CapacityList l = context.getCurrentList();
		// Sorted oldest first, so the last element is the latest. An empty list sets a null
		// consultation.
		Collections.sort(l, ConsultationRecord.BY_CONSULTATION_DATE);
		context.setConsultation(l.isEmpty() ? null : (Timestamped) l.get(l.size() - 1));
		// Cleared only after the latest record has been taken.
		l.retainLast();
	}
}
