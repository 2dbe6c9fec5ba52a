/*
 * Wraps a Callable as a named background task: runInBackground ignores its arguments and returns
 * whatever the stored action's run() yields.
 */
package app.clinical;

public final class ActionFunction extends BackgroundTask2
{
  private Callable action = null;

  public ActionFunction(final String displayName, Callable action)
  {
    super(displayName);
    this.action = action;
  }

  @Override
  public Object runInBackground(Object[] args)
  {
    return action.run();
  }
}
