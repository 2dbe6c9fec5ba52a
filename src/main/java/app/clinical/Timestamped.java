/*
 * A read-only contract extending ConsultationRecord. It adds creation time and duration as longs,
 * a float score, a Named status, a label, and flags for active, valid, locked and visible.
 */
package app.clinical;

public abstract interface Timestamped
  extends ConsultationRecord
{
  public abstract long getCreatedTime();

  public abstract float getScore();

  public abstract long getDuration();

  public abstract boolean isActive();

  public abstract boolean isValid();

  public abstract Named getStatus();

  public abstract boolean isLocked();

  public abstract boolean isVisible();

  public abstract String getLabel();
}
