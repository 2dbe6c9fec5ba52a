package app.clinical;

public class SectionHandler extends ClinicalEventFilter {
 /**
  * Order matters: retainMatching runs on the list before retainLast, and retainMatchingChecked runs
  * after it.
  */
 protected void visitItems(ResultContext context, TreeNode node) throws ServiceException {
  final CapacityList list = context.getCurrentList();
  retainMatching(list, context);
  list.retainLast();
  retainMatchingChecked(list, context);
 }
 
 /**
  * Not meant to be called. It logs the call and always returns false.
  */
 public boolean matches(Timestamped item, TreeNode node) throws ServiceException {
  Logger.logInvalidMethod();
  return false;
 }
}
