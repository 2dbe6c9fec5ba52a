/*
 * Static helpers for tasks: localising the four known status names, taking the numeric task id out
 * of an instance id, and sorting integer status codes into in-progress or paused.
 */
package app.clinical;

import com.google.j2objc.annotations.AutoreleasePool;

public class TaskStatusUtils {
   public static String getStatusDisplayName(String aStatus) {
       return translateStatus(aStatus, null);
   }
   
    public static String translateStatus(String aStatus, String contextNotes){
       // Unknown statuses are returned unchanged, and a null status throws on the equals call.
       if (aStatus.equals("Not Started")) {
           return Localizer.translateWithNote("Not Started", "Task status", contextNotes);
       }
       else if (aStatus.equals("Started")) {
           return Localizer.translateWithNote("Started", "A status of an item - Started", contextNotes);
       }
       else if (aStatus.equals("Completed")) {
           return Localizer.translateWithNote("Completed", "Task status", contextNotes);
       }
       else if (aStatus.equals("Deleted")) {
           return Localizer.translateWithNote("Deleted", "Task status", contextNotes);
       }

       return aStatus;	
    }
    
	@AutoreleasePool
	public static long parseTaskId(String instanceId) {
		// Example: TaskDesc_123_4 becomes 123_4, and the part before the first underscore then
		// gives 123.
		String id = StringUtils.replace(instanceId, "TaskDesc_", "");

		int underscorePos = id.indexOf('_');

		if (underscorePos != -1) { //the task id is the part before the first underscore
		    id = id.substring(0, underscorePos);
		}
		
		// Throws NumberFormatException when the remaining text is not a plain long.
		return Long.parseLong(id);
	}
    
    public static boolean isInProgressStatus(int status){
	   return ((status == 1) || (status == 4) || (status == 5)); 
   }
	public static boolean isPausedStatus(int status){
		   return ((status == 10) || (status == 11));
	}
}
