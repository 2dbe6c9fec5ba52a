/*
 * Diagnosis filter that adds two optional criteria, a status and a severity, loaded from and saved
 * to XML. matchesRecord requires, in order, the base filter's match, a severity on the problem,
 * the severity criterion and the status criterion. A null criterion accepts every problem. Unknown
 * codes are logged and also accept everything.
 */
package app.clinical;

public class ProblemsSection extends EventFilter<Diagnosis>
{
   /**
    * Both criteria are null when not configured, which hasCustomFilter and the match methods treat
    * as no filter.
    */
   private Long status = null;
   private Long severity = null;
   
   private boolean matchesSeverity(Diagnosis problem)   
   {
      if ( severity == null )
      {
         return true;
      }
      
      long problemSeverity = problem.getSeverity();
      
      // Code 0 accepts all problems, 1 accepts the TWELVE or TWO flags, and 2 accepts the ELEVEN
      // or ONE flags. Any other code is logged and accepted.
      if ( severity.longValue() == 0 )
      {
         // This is the 'all' case.
         return true;
      }
      else if ( severity.longValue() == 1 )
      {
         return problemSeverity == Diagnosis.TWELVE_FLAG || problemSeverity == Diagnosis.TWO_FLAG;
      }
      else if ( severity.longValue() == 2 )
      {
         return problemSeverity == Diagnosis.ELEVEN_FLAG || problemSeverity == Diagnosis.ONE_FLAG;
      }
      else
      {
         AppLogger.reportMessage("Unexpected severity " + severity);
         // Can't identify the severity range, so ignore it.
         return true;
      }
   }
   
   private boolean matchesStatus(Diagnosis problem)
   {
      if ( status == null )
      {
         return true;
      }
      
      // A problem counts as resolved when its problem end date is set. Code 0 keeps resolved
      // problems and code 1 keeps the rest.
      boolean resolved = DateTime.isSet(problem.getProblemEnd());
      
      if ( status.longValue() == 0 )
      {
         // 0, resolved.
         return resolved;
      }
      else if ( status.longValue() == 1 )
      {
         // 1, active.
         return !resolved;
      }
      else
      {
         // Can't identify the status, so ignore it.
         AppLogger.reportMessage("Unexpected status " + status);
         return true;
      }
   }
   
	@Override
	public void loadFields(XmlTag tag)
	{
		super.loadFields(tag);
      status = tag.getLongObject("Status");
      severity = tag.getLongObject("Severity");
	}
	
	@Override
	public void saveFields(XmlTag tag)
	{
		super.saveFields(tag);
      tag.setLongIfPresent("Status", status);
      tag.setLongIfPresent("Severity", severity);
	}

	@Override
	public boolean hasCustomFilter()
	{
		return status != null || severity != null;
	}
   
   @Override
   protected boolean matchesRecord(Diagnosis problem,Patient context)
   {
      if ( super.matchesRecord(problem,context) == false )
      {
         return false;
      }
      
      // Problems with no severity are excluded even when no severity criterion is set.
      if ( problem.hasSeverity() == false)
      {
         return false;
      }
      
      if ( matchesSeverity(problem) == false )
      {
         return false;
      }
      
      if ( matchesStatus(problem) == false )
      {
         return false;
      }
      
      return true;
   }
   
   @Override
   public String getTagName()
   {
	  return "Problems";
   }
}
