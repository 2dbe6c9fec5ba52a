/*
 * Holds the state of one download: a list of diagnostic reports, a busy flag, thread-safe counters
 * keyed by string, a pending count and a cancel flag. The getters return the live objects, so
 * callers change them in place rather than through setters.
 */
package app.clinical;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadState {
  
  private ErrorCallback source = null;
  private SmartList<DiagnosticReport> items = new SmartList<DiagnosticReport>(20);
  private boolean busy = false;
  private ConcurrentHashMap<String, AtomicInteger> counters = new ConcurrentHashMap<>();
  private AtomicInteger pendingCount = new AtomicInteger(0);
  private AtomicBoolean cancelled = new AtomicBoolean(false);

  public SmartList<DiagnosticReport> getItems() {
    return items;
  }

  public boolean isInitialised() {
    return initialised;
  }

  public void setInitialised(final boolean initialised) {
    // initialised is static, so setting it through any instance changes the value that every
    // DownloadState reports.
    DownloadState.initialised = initialised;
  }

  private static boolean initialised = false;

  public AtomicBoolean getCancelled() {
    return cancelled;
  }

  public ConcurrentHashMap<String, AtomicInteger> getCounters() {
    return counters;
  }

  public AtomicInteger getPendingCount() {
    return pendingCount;
  }

  public ErrorCallback getSource() {
    return source;
  }

  public boolean isBusy() {
    return busy;
  }

  public void setBusy(boolean busy) {
    this.busy = busy;
  }  

}
