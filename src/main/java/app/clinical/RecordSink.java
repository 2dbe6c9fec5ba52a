/*
 * Receiver for a tree of record summaries: counts, labels, display flags, depth and nested child
 * sinks.
 */
package app.clinical;

public interface RecordSink {
  public void setCount(int count);
  public void setDetails(String title, boolean isInstance, boolean isDeleted, boolean isPreview, int depth);
  public String getLabel();
  public void setLabel(String title);
  public String getSummary();
  public void addChild(RecordSink child);
  public boolean isEmpty();
}
