/*
 * Event filter whose matches accepts every event and node unconditionally.
 */
package app.clinical;

public final class AlwaysTrueRule extends ClinicalEventFilter {

   public boolean matches(Timestamped event, TreeNode node) throws ServiceException {
      return true;
   }
}
