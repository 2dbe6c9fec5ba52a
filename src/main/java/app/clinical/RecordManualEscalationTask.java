/*
 * A record action named Record Manual Escalation, with action type 67, that calls
 * ObservationUtil.openEscalation and is available only when observations are enabled.
 */
package app.clinical;

public final class RecordManualEscalationTask extends RecordAction
{
  public RecordManualEscalationTask()
  {
    setName("Record Manual Escalation");
  }

  @Override
  protected void performActionImpl()
  {
    ObservationUtil.openEscalation();
  }

  @Override
  public boolean isAvailable()
  {
    return ObsMode.isObsEnabled();
  }

  @Override
  public int getActionType() { return 67; }
}
