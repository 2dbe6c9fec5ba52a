/*
 * Base unchecked exception whose fixed message says it is to be rethrown and caught at the top of
 * its thread, not logged.
 */
package app.clinical;

public abstract class RethrowOnlyException
  extends RuntimeException
{
  public RethrowOnlyException()
  {
    super("This exception SHOULD NOT be logged. It should be re-thrown and caught at the highest point (ie. the AWT Thread or whichever thread it's running in)");
  }
}
