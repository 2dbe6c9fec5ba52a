package app.clinical;

import java.util.List;

/**
 * Reports a task's progress, timing, state flags and outcome, and accepts progress updates and a
 * reset from whoever drives the task.
 */
public interface TaskStatusProvider {

   public int      getCount     (        );
   public String   getMessage   (        );
   public DateTime getStartTime (        );
   public DateTime getEndTime   (        );
   public boolean  isComplete   (        );
   public boolean  isStopped    (        );
   public boolean  isRunning    (        );
   public Score    getResult    (        );
   public Reportable    getReportable(     );
   /**
    * The caller chooses the concrete list type through the type parameter.
    */
   public <T extends List<EntityView>> T getSections();

   public void     setProgress  (int value);
   public void     setRatio     (float ratio    );
   public void     setEnabled   (boolean isAllowed );

   public void     reset        (        );
}
