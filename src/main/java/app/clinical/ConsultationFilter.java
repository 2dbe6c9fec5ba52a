package app.clinical;

import java.util.List;

public final class ConsultationFilter extends SectionHandler
{
   /**
    * Runs the usual filter on a copy of the context, then passes the items of the current list
    * that are outside the consultation of the first accepted result back to that list.
    */
   @Override
   protected void visitItems(ResultContext filterContext, TreeNode root) throws ServiceException
   {
      // Runs the filter on a copy so the caller's context changes only through the final
      // addAllFrom.
      ResultContext scratch = filterContext.copy();
      
      scratch.populate(this);
      super.visitItems(scratch, root);

      List thisConsultationList = scratch.getCurrentList();
      // With no accepted result there is no consultation to exclude, and filterContext is left
      // untouched.
      if(thisConsultationList.isEmpty())
      {
         return;
      }

      TreeNode consultationFilter = ((Timestamped)thisConsultationList.get(0)).getConsultationI().getTreeNode();

      CapacityList<? extends EntityNameProvider> smartList = filterContext.getCurrentList();
      int withThisConsultationListSize = smartList.size();
      List withoutThisConsultation = filterContext.newResultListWithCapacity(withThisConsultationListSize);
      for(int j = 0; j < withThisConsultationListSize; j++ )
      {
         Timestamped item = (Timestamped)smartList.get(j);
         // Skips items in the same consultation as the first accepted result.
         if( item.getConsultationI().getTreeNode().isSameAs(consultationFilter) )
         {
            continue;
         }

         withoutThisConsultation.add(item);
      }

      smartList.addAllFrom(withoutThisConsultation);
   }

   public ConsultationFilter(){}
}
