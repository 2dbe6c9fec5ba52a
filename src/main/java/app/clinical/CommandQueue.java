/*
 * Runs queued ChartIndex commands one at a time. The head command picks a FlowNode for a response
 * code, and checkState applies that node only once the session is valid. A command that yields no
 * node is dropped and the next one starts. When the queue is empty, checkState validates the
 * session and clears it.
 */
package app.clinical;

/**
 * Coordinates the execution of queued commands, in order. Not thread safe.
 */
public class CommandQueue
{
  private FlowNode handler = null;
  private SmartList<ChartIndex> tasks = new SmartList<>();
  private Validatable session = null;
  private Runnable onFinished = null;

  public CommandQueue(Runnable task)
  {
    onFinished = task;
  }

  public void enqueue(ChartIndex command)
  {
    tasks.add(command);

    // Only the first command starts at once; later ones wait behind it.
    if (tasks.size() == 1)
    {
      startNext();
    }
  }

  public boolean isEmpty()
  {
    return tasks.isEmpty();
  }

  public void checkState()
  {
    if (session == null)
    {
      return;
    }

    if (isEmpty())
    {
      session.validate();
      session = null;
      return;
    }

    if ((handler != null) && session.isValid())
    {
      FlowNode toApply = handler;
      handler = null;
      toApply.apply(this);
    }
  }

  public void runCallback()
  {
    if (onFinished != null)
    {
      onFinished.run();
    }
  }

  public void startNext()
  {
    startTask(0);
  }

  public void startTask(int responseCode)
  {
    if (tasks.isEmpty())
    {
      return;
    }

    ChartIndex task = tasks.get(0);
    // A null handler means this command has nothing left to run, so it is removed and the next one
    // starts with response code 0.
    handler = task.selectByPosition(responseCode);

    if (handler == null)
    {
      tasks.remove(task);
      startNext();
    }
  }

  public void setSession(Validatable session)
  {
    this.session = session;
  }
}
