package app.clinical;

/** A supplier that is able to throw {@link Exception}s. */
public abstract class ThrowingSupplier<E, T extends Exception>
{
  /**
   * Runs the given runnable, if there is one.
   *
   * @param runnable the runnable to run. Can be null.
   */
  public static void runIfPresent(Runnable runnable)
  {
    // A null runnable is skipped silently.
    if (runnable != null)
    {
      runnable.run();
    }
  }

  /**
   * Function that can throw an Exception.
   *
   * @return a value.
   * @throws T any type of exception.
   */
  abstract public E compute()
    throws T;
}
