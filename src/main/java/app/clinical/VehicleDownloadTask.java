/*
 * Download job that first looks up queued vehicle-assignment save jobs and passes them to
 * JobQueue.cancelAll. It returns 1 when that call reports false. Otherwise it sends a vehicle
 * retrieval request and, on a status other than 1 or 3, queues a VisitDownloadTask and returns 0.
 * The job is enabled only when the approval state is 0 and isAirmidEnvironment() is false.
 */
package app.clinical;

public class VehicleDownloadTask extends DownloadTask
{

   private static JobFilter createVehicleFilter()
   {
      // The unique id is computed once and captured by the filter.
      final String jobType = SaveVehicleAssignmentJob.jobUniqueId();
      
      return new JobFilter()
      {
         @Override
         public boolean matches(Job job)
         {
            // A job must have both type 246 and the save job's unique id to match.
            return job.getTypeId() == 246 && 
               job.getUniqueId().equals(jobType);
         }
      };
   }
   
   public static boolean hasVehicleRecords()
   {
      JobFilter vehicleFilter = createVehicleFilter();
      JobQueue jobQueue = JobQueue.getInstance();
      SmartList<Job> matchingJobs = jobQueue.findJobs(vehicleFilter);
      
      return JobQueue.cancelAll(jobQueue, matchingJobs);
   }

   @Override
   public int execute()
   {
      if ( !hasVehicleRecords() )
      {
         return 1;
      }
      
      int result = ApiClient.send(new VehicleRetrievalRequest()).getStatus();

      // Statuses 1 and 3 return 1 with no follow-on job. Any other status queues the visit
      // download.
      if ( result != 1 && result != 3 )
      {
         // Queue up the follow-on download.
         JobQueue jobQueue = JobQueue.getInstance();
         jobQueue.addJob(new VisitDownloadTask());
         
         return 0;
      }
      else
      {
         return 1;
      }
   }

   @Override
   public boolean isEnabled()
   {
      return AppState.getApprovalState() == 0 &&
      !AppState.isAirmidEnvironment();
   }

   @Override
   public String getProgressMessage()
   {
      return Localizer.translateSimple("Downloading vehicles");
   }

   @Override
   public int getTypeId()
   {
      return 245;
   }
}
