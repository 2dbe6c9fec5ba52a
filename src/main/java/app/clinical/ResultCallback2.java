package app.clinical;

/** Callback receiving a list of record actions and an arbitrary result */
public interface ResultCallback2
{
  /**
   * The result is untyped, so receivers cast it as needed.
   */
  void onResult(SmartList<RecordAction> actions, Object result);
}
