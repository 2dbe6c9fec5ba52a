/*
 * Contract for obtaining a RecordSink, either looked up by a string key or produced by factory().
 */
package app.clinical;

public interface ItemFactory {
  RecordSink lookup(String key);

  RecordSink factory();
}
