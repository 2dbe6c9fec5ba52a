/*
 * Runs the inherited latest-record visit on a copy of the result context populated from this
 * filter. Afterwards it removes the outer context's first current entry when the copy's first
 * result has the same consultation item as the outer context's consultation.
 */
package app.clinical;

public final class ConsultationItemFilter extends LatestRecordFilter {

  @Override
  protected void visitItems(ResultContext context, TreeNode node) throws ServiceException {
    // Working on a copy keeps populate and the inherited visit away from the caller's context.
    // Only the removal at the end changes it.
    ResultContext workingContext = context.copy();
    workingContext.populate(this);

    super.visitItems(workingContext, node);

    CapacityList<? extends EntityNameProvider> currents = workingContext.getCurrentList();
    if (!currents.isEmpty()) {
      Timestamped first = (Timestamped) currents.get(0);
      TreeNode firstItem = first.getConsultationI().getCurrentItem();

      ConsultationRecord contextConsultation = context.getConsultation();
      if (contextConsultation != null) {
        TreeNode contextConsultationItem = contextConsultation.getConsultationI().getCurrentItem();

        // drop the first entry from the outer context when it is the context's own consultation
        if (contextConsultationItem.isSameAs(firstItem)) {
          context.getCurrentList().removeAt(0);
        }
      }
    }
  }
}
